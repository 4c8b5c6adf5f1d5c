/*
 * Reads the extras in onCreate, drops any prefix up to the first space from the url and hands the
 * rest to play. play builds a SimpleExoPlayer on the surface view and picks a media source for the
 * url. The status text reads Loading until the player reports ready, and either the player's error
 * callback or a setup exception routes to cannotPlay. onDestroy stops and releases the player.
 */
package com.zalvetec.stalkercurve;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

/**
 * Plays a movie, an episode or an archived programme: the String extras url, name, description
 * (the actors of a movie) and logo. It shows the name, the description and the logo, says so when
 * the stream can't be played, and closes on back.
 */
public class ExoMoviesPlayerActivity extends Activity {

    /**
     * Created in play and released in onDestroy; null after release.
     */
    SimpleExoPlayer player;
    TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen hides the status bar, and keep-screen-on stops the display from sleeping
        // during long playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_exo_movies_player);
        statusText = findViewById(R.id.movie_status);
        ((TextView) findViewById(R.id.movie_name)).setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.movie_description)).setText(getIntent().getStringExtra("description"));
        String logo = getIntent().getStringExtra("logo");
        ImageView logoView = findViewById(R.id.movie_logo);
        // A missing or empty logo extra loads the placeholder drawable itself; otherwise the
        // placeholder shows until the logo arrives.
        if (logo == null || logo.isEmpty())
            Picasso.with(this).load(R.drawable.movies_pholder).into(logoView);
        else
            Picasso.with(this).load(logo).placeholder(R.drawable.movies_pholder).into(logoView);

        String url = getIntent().getStringExtra("url");
        // A url that still carries the portal's solution, such as "ffmpeg http://..", plays from
        // after its first space.
        int space = url == null ? -1 : url.indexOf(' ');
        play(space < 0 ? url : url.substring(space + 1));
    }

    /** Plays url as HLS, DASH or progressive, by its last path segment. */
    void play(String url) {
        statusText.setText("Loading...");
        // The renderers factory prefers extension renderers over the platform's where both exist,
        // and the adaptive track selector can switch HLS or DASH variants by measured bandwidth.
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER),
                new DefaultTrackSelector(new AdaptiveTrackSelection.Factory()), new DefaultLoadControl());
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        player.setVideoSurfaceView((SurfaceView) findViewById(R.id.movie_surface));
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only the ready state hides the status; later buffering doesn't show it again.
                if (playbackState == Player.STATE_READY)
                    statusText.setVisibility(View.GONE);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                cannotPlay();
            }
        });
        // Any exception while the source is built, such as a url whose last path segment is null,
        // goes to cannotPlay rather than closing the screen.
        try {
            // Network reads go through OkHttp with a user agent built from the package name, and
            // the bandwidth meter listens to those transfers.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, new DefaultBandwidthMeter(),
                    new OkHttpDataSourceFactory(new OkHttpClient(), Util.getUserAgent(this, "com.zalvetec.stalkercurve")));
            Uri uri = Uri.parse(url);
            String lastPathSegment = uri.getLastPathSegment().toLowerCase();
            BaseMediaSource mediaSource;
            // The type comes from the lower-cased last segment, with m3u tested before mpd:
            // index.m3u8 plays as HLS, manifest.mpd as DASH and film.mkv as progressive.
            if (lastPathSegment.contains("m3u")) {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(new DefaultHlsExtractorFactory()).createMediaSource(uri);
            } else if (lastPathSegment.contains("mpd")) {
                mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            } else {
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            }
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            cannotPlay();
        }
    }

    /**
     * Called from the player's error callback or from the setup catch; it makes the status visible
     * again, since STATE_READY may have hidden it, and adds a toast.
     */
    void cannotPlay() {
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("This stream can't be played at this time.");
        Toast.makeText(this, "Cannot Play at this time. please try later.", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Releasing frees the player's codecs and surface so that the next player can take them.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
