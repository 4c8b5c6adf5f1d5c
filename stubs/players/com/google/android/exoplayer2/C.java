// Stand-in for ExoPlayer 2 (which can't be had here): it draws and decodes nothing, it only checks that the stream answers and reports through the listeners.
package com.google.android.exoplayer2;

/** Constants, with the values of the real ExoPlayer. */
public final class C {

    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    private C() {
    }
}
