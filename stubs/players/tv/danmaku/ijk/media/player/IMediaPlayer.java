/*
 * Stand-in for ijkplayer's IMediaPlayer, which can't be had here. Together with the
 * stand-in IjkVideoView it plays nothing and draws nothing; it only checks that the
 * stream answers and reports that through the listeners.
 */
package tv.danmaku.ijk.media.player;

/** The player handed to listeners by the stand-in IjkVideoView. */
public interface IMediaPlayer {

    /** The first video frame was rendered. */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    /** Playback paused to buffer more data. */
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    /** Playback resumed after buffering. */
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    /** The first audio frame was rendered. */
    public static final int MEDIA_INFO_AUDIO_RENDERING_START = 10002;

    /** Sets the listener for info events such as rendering start and buffering. */
    void setOnInfoListener(OnInfoListener listener);

    /** Called when the stream is ready to play. */
    interface OnPreparedListener {
        /** The stream answered and playback can start. */
        void onPrepared(IMediaPlayer mp);
    }

    /** Called for info events. */
    interface OnInfoListener {
        /** Reports an info event; returns true if it was handled. */
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    /** Called when the stream fails. */
    interface OnErrorListener {
        /** Reports an error; returns true if it was handled. */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    /** Called when playback reaches the end. */
    interface OnCompletionListener {
        /** Playback finished. */
        void onCompletion(IMediaPlayer mp);
    }
}
