// Stand-in for ExoPlayer 2 (which can't be had here): it draws and decodes nothing, it only checks that the stream answers and reports through the listeners.
package com.google.android.exoplayer2.source.hls;

/** HLS extractor settings; nothing is extracted by the stand-in. */
public final class DefaultHlsExtractorFactory {
}
