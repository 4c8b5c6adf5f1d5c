// Stand-in for ExoPlayer 2 (which can't be had here): it draws and decodes nothing, it only checks that the stream answers and reports through the listeners.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The player. Once both prepare(source) and setPlayWhenReady(true) have happened it GETs the
 * source's Uri on a worker thread and reads only the status and headers. A 2xx answer makes it
 * STATE_READY and is reported to the listeners; anything else is reported as onPlayerError and
 * the state goes back to STATE_IDLE. Reports come on the main thread; call it from there too.
 */
public class SimpleExoPlayer implements Player {

    /** Video events. */
    public interface VideoListener {

        default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio) {}
        default void onRenderedFirstFrame() {}
    }

    /** The fixed renderer list: video, audio, text. */
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    /** Prepared but not opened yet. */
    private BaseMediaSource pendingSource;
    /** Bumped by prepare, stop and release; an answer for an older generation is dropped. */
    private int generation;
    private boolean released;
    private Format videoFormat;
    private int videoScalingMode;
    private SurfaceView surfaceView;

    SimpleExoPlayer() {
        }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void setVideoScalingMode(int videoScalingMode) {
        this.videoScalingMode = videoScalingMode;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** The video size from the stream's answer once ready, else null. */
    public Format getVideoFormat() {
        return videoFormat;
    }

    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    public void prepare(BaseMediaSource mediaSource) {
        if (released)
            return;
        generation++;
        videoFormat = null;
        playbackState = STATE_BUFFERING;
        pendingSource = mediaSource;
        maybeOpen();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        maybeOpen();
    }

    /** Drops any pending answer and goes back to STATE_IDLE. */
    public void stop() {
        generation++;
        pendingSource = null;
        videoFormat = null;
        playbackState = STATE_IDLE;
    }

    /** Like stop; afterwards nothing is reported any more. */
    public void release() {
        stop();
        released = true;
        listeners.clear();
        videoListeners.clear();
    }

    private void maybeOpen() {
        if (released || !playWhenReady || pendingSource == null)
            return;
        final int gen = generation;
        final String url = pendingSource.getUri().toString();
        final OkHttpDataSourceFactory http = pendingSource.getDataSourceFactory().getBaseDataSourceFactory();
        pendingSource = null;
        new Thread(() -> {
            try {
                Request request = new Request.Builder().url(url).header("User-Agent", http.getUserAgent()).build();
                try (Response response = http.getClient().newCall(request).execute()) {
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    Format format = parseVideoSize(response.header("X-Video-Size"));
                    mainHandler.post(() -> onReady(gen, format));
                }
            } catch (Exception e) {
                mainHandler.post(() -> onError(gen, e));
            }
        }, "ExoPlayerStandIn").start();
    }

    /**
     * The stream server declares its video size as "X-Video-Size: <width>x<height>" (the
     * project's stub stream server sends it). Null when missing or malformed.
     */
    private static Format parseVideoSize(String value) {
        if (value == null)
            return null;
        String[] parts = value.trim().split("[xX]");
        try {
            return new Format(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), -1, null, null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private boolean isCurrent(int gen) {
        return !released && gen == generation;
    }

    private void onReady(int gen, Format format) {
        if (!isCurrent(gen))
            return;
        videoFormat = format;
        playbackState = STATE_READY;
        for (Player.EventListener listener : listeners) {
            if (isCurrent(gen))
                listener.onPlayerStateChanged(playWhenReady, STATE_READY);
        }
        for (VideoListener listener : videoListeners) {
            if (isCurrent(gen) && format != null)
                listener.onVideoSizeChanged(format.width, format.height, 0, 1f);
        }
        for (VideoListener listener : videoListeners) {
            if (isCurrent(gen))
                listener.onRenderedFirstFrame();
        }
    }

    private void onError(int gen, Exception cause) {
        if (!isCurrent(gen))
            return;
        playbackState = STATE_IDLE;
        ExoPlaybackException error = new ExoPlaybackException(cause);
        for (Player.EventListener listener : listeners) {
            if (isCurrent(gen))
                listener.onPlayerError(error);
        }
    }
}
