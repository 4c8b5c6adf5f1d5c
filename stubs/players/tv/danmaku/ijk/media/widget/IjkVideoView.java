/*
 * Stand-in for the ijkplayer sample app's IjkVideoView, which can't be had here.
 * It plays nothing and draws nothing; it only checks that the stream answers
 * and reports that through the listeners.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/** A video view that checks the stream answers instead of playing it. */
public class IjkVideoView extends FrameLayout {

    private static final int TIMEOUT_MS = 10000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StubPlayer player = new StubPlayer();
    private Uri uri;
    private Map<String, String> headers;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private volatile int generation;
    private volatile boolean playing;
    private int position;

    /** Creates the view in code. */
    public IjkVideoView(Context context) {
        super(context);
    }

    /** Creates the view from XML. */
    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Creates the view from XML with a default style. */
    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the stream to open and the request headers to send with it. */
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
    }

    /** Opens the stream on a worker thread and reports whether it answers. */
    public void start() {
        final Uri target = uri;
        if (target == null) {
            return;
        }
        final Map<String, String> requestHeaders = headers;
        final int gen = ++generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                try {
                    HttpURLConnection conn =
                            (HttpURLConnection) new URL(target.toString()).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    if (requestHeaders != null) {
                        for (Map.Entry<String, String> e : requestHeaders.entrySet()) {
                            conn.setRequestProperty(e.getKey(), e.getValue());
                        }
                    }
                    try {
                        status = conn.getResponseCode();
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    status = 0;
                }
                final int code = status;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        report(gen, code);
                    }
                });
            }
        }, "IjkVideoView-probe").start();
    }

    private void report(int gen, int status) {
        if (gen != generation) {
            return;
        }
        if (status >= 200 && status < 300) {
            playing = true;
            if (preparedListener != null) {
                preparedListener.onPrepared(player);
            }
            IMediaPlayer.OnInfoListener info = player.infoListener;
            if (gen == generation && info != null) {
                info.onInfo(player, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        } else {
            playing = false;
            if (errorListener != null) {
                errorListener.onError(player, 1, status);
            }
        }
    }

    /** Stops playback; an answer still pending from an earlier start() is dropped. */
    public void stopPlayback() {
        generation++;
        playing = false;
    }

    /** Returns true once the stream has answered and until playback stops. */
    public boolean isPlaying() {
        return playing;
    }

    /** Stores the playback position in milliseconds. */
    public void seekTo(int ms) {
        position = ms;
    }

    /** Returns the stored playback position in milliseconds. */
    public int getCurrentPosition() {
        return position;
    }

    /** Sets the listener told when the stream answers. */
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    /** Sets the listener told when the stream does not answer. */
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    /** Sets the completion listener; a live stand-in never completes. */
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    /** The player handed to listeners; it only holds the info listener. */
    private static final class StubPlayer implements IMediaPlayer {
        private OnInfoListener infoListener;

        @Override
        public void setOnInfoListener(OnInfoListener listener) {
            infoListener = listener;
        }
    }
}
