// Stand-in for ExoPlayer 2 (which can't be had here): it draws and decodes nothing, it only checks that the stream answers and reports through the listeners.
package com.google.android.exoplayer2.upstream;

/** Bandwidth meter; nothing is measured by the stand-in. */
public final class DefaultBandwidthMeter {
}
