// Stand-in for ExoPlayer 2 (which can't be had here): it draws and decodes nothing, it only checks that the stream answers and reports through the listeners.
package com.google.android.exoplayer2.ext.okhttp;

import okhttp3.OkHttpClient;

/** Keeps the client and the User-Agent the player opens streams with. */
public final class OkHttpDataSourceFactory {

    private final OkHttpClient client;
    private final String userAgent;

    public OkHttpDataSourceFactory(OkHttpClient client, String userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
