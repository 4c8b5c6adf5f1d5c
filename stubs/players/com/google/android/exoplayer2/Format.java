// Stand-in for ExoPlayer 2 (which can't be had here): it draws and decodes nothing, it only checks that the stream answers and reports through the listeners.
package com.google.android.exoplayer2;

/** A track format. Unknown values are -1 (numbers) or null. */
public final class Format {

    public final int width;
    public final int height;
    public final int bitrate;
    public final String language;
    public final String sampleMimeType;

    public Format(int width, int height, int bitrate, String language, String sampleMimeType) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.language = language;
        this.sampleMimeType = sampleMimeType;
    }
}
