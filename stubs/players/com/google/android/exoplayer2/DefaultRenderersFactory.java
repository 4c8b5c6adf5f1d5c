// Stand-in for ExoPlayer 2 (which can't be had here): it draws and decodes nothing, it only checks that the stream answers and reports through the listeners.
package com.google.android.exoplayer2;

import android.content.Context;

/** Renderer factory; the stand-in has a fixed renderer list (see SimpleExoPlayer.getRendererType). */
public class DefaultRenderersFactory {

    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    public DefaultRenderersFactory(Context context, int extensionRendererMode) {
    }
}
