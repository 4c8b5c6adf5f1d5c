// Stand-in for ExoPlayer 2 (which can't be had here): it draws and decodes nothing, it only checks that the stream answers and reports through the listeners.
package com.google.android.exoplayer2.trackselection;

/** Holds the track selection factory handed to DefaultTrackSelector. */
public final class AdaptiveTrackSelection {

    public static final class Factory {
    }
}
