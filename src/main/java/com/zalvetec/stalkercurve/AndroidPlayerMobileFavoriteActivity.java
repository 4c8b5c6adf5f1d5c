/*
 * Plays the favourite channels full screen: onCreate loads ChannelManager's favourites into a list
 * dialog, wires the video view's listeners and plays the Channel passed in the starting Intent.
 * playChannel is the single entry point for tuning. It either sets the stream URL directly or, for
 * channels needing a temporary link, starts AsyncTuneRunnable on a background thread, which
 * resolves the link through StalkerProtocol and hands it to asyncTune on the UI thread. The
 * next/prev buttons, D-pad keys and list-dialog clicks all go through playChannel and show the
 * bottom info card, which channelInfoTimer hides again. Buffering stalls, errors and stream
 * completion post replayRunnable to restart playingChannel, while onPause and onResume stop and
 * restart playback; EPG text comes from a cached copy under five minutes old or from
 * FetchShortEpgRunnable, and updateShortEPG writes it.
 */
package com.zalvetec.stalkercurve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class AndroidPlayerMobileFavoriteActivity extends Activity {
    final String TAG = "FavoriteChannelsAct";
    //=Favourite
    IjkVideoView videoView;
    /**
     * Favourite channels in list order. The same Vector is handed to the list adapter, so
     * getCategoryChannels refills it in place instead of replacing it. playingChannelIndex and
     * list positions index into it directly.
     */
    Vector<Channel> currentChannels = new Vector<Channel>();
    ListView chanList;
    /**
     * Position of the playing channel in currentChannels, used by next/previous. onCreate
     * overwrites the -1 with the currentChannelIndex extra, and list clicks set it to the clicked
     * row.
     */
    int playingChannelIndex = -1;
    int clickedChannelIndex = 0;
    Dialog episodeDialog;
    int listItemPostion;
    long listItemRowId;
    int currentChannelIndex;
    /**
     * Last EPG text built by updateShortEPG, one "time - name" line per program.
     */
    String epgText = "";
    //=====================>ChannelDialog
    TextView categoryListNameIs, selectedChannelEpgTV;

    //=====================>ChannelFullDialoginfo
    View channelInfo;
    ImageView channelFullLogo, next, prev;
    TextView channelFullText;
    TextView channelFullProgram;
    TextView channelFullEPG;
    TextView channelFullNumber;
    TextView numberView;
    /**
     * Channel whose stream was last actually started, either directly in playChannel or in
     * asyncTune. Replays, onResume and onActivityResult restart this one.
     */
    Channel playingChannel;
    CustomFavoriteListviewAdapter customFavoriteListviewAdapter;


    Handler reconnectHandler = new Handler();
    /**
     * Restarts playingChannel. It is posted 10 s after a buffering start, 4 s after an error and
     * 200 ms after completion. playChannel and onPause remove any pending copy, so a stale restart
     * does not fire later.
     */
    Runnable replayRunnable = new Runnable() {
        public void run() {
            playChannel(playingChannel);
        }
    };
    /** The channel last asked for; asyncTune plays only its link. */
    Channel tuningChannel;

    Animation animationFadeOut = null;
    Animation animationFadeIn = null;
    Handler handler = null;

    /**
     * Fades out and hides the overlay buttons. The button and touch handlers keep reposting it 5 s
     * ahead, so the buttons vanish after 5 s without interaction.
     */
    private Runnable hideButtons = new Runnable() {

        @Override
        public void run() {
            Log.d("LEE", "here");
            next.startAnimation(animationFadeOut);
            prev.startAnimation(animationFadeOut);
            next.setVisibility(View.GONE);
            prev.setVisibility(View.GONE);
        }
    };
    /**
     * Set by the error listener, so onCompletion does not add its own 200 ms replay on top of the
     * 4 s one already queued. playChannel clears it for each new tune.
     */
    boolean isErrorOccured;

    boolean tabletSize = false;
    Channel selectedChannel;
    /**
     * Static handle returned by getInstance. onDestroy clears it only while it still points at
     * this instance, so an older instance's destroy cannot clear a newer one.
     */
    static AndroidPlayerMobileFavoriteActivity currentInstance = null;
    static boolean isConnecting = false;
    static boolean isConnectRead = false;

    /**
     * Rounded screen size computed in onCreate and read through the static getters.
     */
    static int displayWidth = 0, displayHeight = 0;

    /**
     * Set in onDestroy so that asyncTune drops a temporary link resolved afterwards.
     */
    boolean destroying;
    boolean gettingMovieList;

    //===============>seeking
    long lastShowing;
    /**
     * lastShowing is refreshed whenever the info card is shown again. dismissChannelInfoLayout
     * ends the polling loop below once the card has been hidden.
     */
    boolean dismissChannelInfoLayout = false;
    /**
     * Polls once a second. When more than 5000 ms have passed since lastShowing, it slides the
     * info card down, hides it and stops; otherwise it reposts itself. Example: with the card
     * shown at t=0, the checks at 1 s to 5 s see at most 5000 ms, and the check at about 6 s hides
     * the card.
     */
    Runnable channelInfoTimer = new Runnable() {
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastShowing > 5000) {
                    dismissChannelInfoLayout = true;
                    if (channelInfo != null) {
                        Animation animSlideDown = AnimationUtils.loadAnimation(AndroidPlayerMobileFavoriteActivity.this, R.anim.bottom_down);
                        channelInfo.startAnimation(animSlideDown);
                        channelInfo.setVisibility(View.GONE);
                    }
                } else {
                    if (!dismissChannelInfoLayout) {
                        new Handler().postDelayed(channelInfoTimer, 1000);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    long saveLastShowing;
    boolean stopDialogTimer = false;
    /**
     * Same polling scheme for the channel list dialog, with a 6000 ms limit measured from
     * saveLastShowing. The OK key, list selection and list clicks refresh that time. On expiry it
     * dismisses the dialog and, on Lollipop and later, hides the action bar.
     */
    Runnable dialogTimer = new Runnable() {
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - saveLastShowing > 6000) {
                    stopDialogTimer = true;
                    if (episodeDialog != null && episodeDialog.isShowing()) {
                        episodeDialog.dismiss();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        hideActionBar();
                    }


                } else {
                    if (!stopDialogTimer) {
                        new Handler().postDelayed(dialogTimer, 1000);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_player_mobile_favorite);
        // The isTablet resource picks the window mode. Tablets go full screen in low-profile mode
        // with the action bar hidden; other devices go full screen and keep the screen on.
        tabletSize = getResources().getBoolean(R.bool.isTablet);
        if (tabletSize == true) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                hideActionBar();
            }
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        clickedChannelIndex = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.d(TAG, "metrics density: " + metrics.density);

        WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        displayHeight = w.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + displayHeight);

        // Snaps a measured height to a common panel height: 1200 becomes 1080 and 700 becomes 720.
        // Heights outside both open ranges are kept as measured.
        if (displayHeight > 1000 && displayHeight < 1400) {
            displayHeight = 1080;
        } else if (displayHeight > 650 && displayHeight < 800) {
            displayHeight = 720;
        }

        displayWidth = w.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);

        // Same snapping for width: 1900 becomes 1920 and 1300 becomes 1280. Other widths are kept.
        if (displayWidth > 1850 && displayWidth < 2000) {
            displayWidth = 1920;
        } else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }


        //====================================> ChannelList
        episodeDialog = new Dialog(this);
        // The channel list lives in a title-less dialog built once here and shown by the OK key.
        // Its views are therefore looked up through the dialog, not the activity.
        episodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        episodeDialog.setContentView(R.layout.channel_list_dialog);
        chanList = episodeDialog.findViewById(R.id.vodpluslis1);
        categoryListNameIs = episodeDialog.findViewById(R.id.category_list_name);
        selectedChannelEpgTV = episodeDialog.findViewById(R.id.channel_full_epg1);

        //======> Hide arrows
        ImageView leftArr = episodeDialog.findViewById(R.id.leftarrow);
        ImageView rightArr = episodeDialog.findViewById(R.id.rightarrow);
        leftArr.setVisibility(View.INVISIBLE);
        rightArr.setVisibility(View.INVISIBLE);

        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                try {
                    // A click counts as dialog activity, keeping the list open for another 6 s.
                    saveLastShowing = SystemClock.uptimeMillis();
                    // Position indexes currentChannels directly, matching the adapter's order. The
                    // info card is shown, or its timer refreshed, before tuning starts.
                    Channel chan = currentChannels.get(position);
                    playingChannelIndex = position;
                    if (channelInfo.getVisibility() == View.VISIBLE) {
                        lastShowing = SystemClock.uptimeMillis();
                    } else {
                        dismissChannelInfoLayout = false;
                        new Handler().postDelayed(channelInfoTimer, 1000);
                        lastShowing = SystemClock.uptimeMillis();
                        Animation animSlideUp = AnimationUtils.loadAnimation(AndroidPlayerMobileFavoriteActivity.this, R.anim.bottom_up);
                        channelInfo.startAnimation(animSlideUp);
                        channelInfo.setVisibility(View.VISIBLE);
                    }
                    playChannel(chan);

                } catch (Exception e) {
                    Log.d(TAG, "channelsplayer: exception while clicking channel list dialog");
                    e.printStackTrace();
                }

            }
        });

        videoView = findViewById(R.id.video_window);
        channelInfo = findViewById(R.id.channels_info_cardview);
        channelFullLogo = findViewById(R.id.channel_full_logo);
        channelFullText = findViewById(R.id.channel_full_name);
        channelFullProgram = findViewById(R.id.channel_full_program);
        channelFullNumber = findViewById(R.id.channel_full_num);
        numberView = findViewById(R.id.numberviewsurface);
        channelFullEPG = findViewById(R.id.channel_full_epg);
        next = findViewById(R.id.next);
        prev = findViewById(R.id.prev);

        //==================> AlphaAnimations for next & prev buttons
        animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        handler = new Handler();

        //======> ON-CLICK CALLBACK TO NEXT BUTTON
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Removing before reposting keeps a single pending hide, so the 5 s count restarts
                // on each press.
                handler.removeCallbacks(hideButtons);
                handler.postDelayed(hideButtons, 5000);

                playNextChannel();

            }
        });

        //======> ON-CLICK CALLBACK TO PREV BUTTON
        prev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                handler.removeCallbacks(hideButtons);
                handler.postDelayed(hideButtons, 5000);

                playPrevChannel();

            }
        });

        //======> TOUCH EVENT CALLBACK TO THE MEDIA CONTROLLER
        videoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A touch while the buttons are showing only extends their 5 s life. Otherwise it
                // fades them in and schedules the hide. Returning true consumes the touch.
                if (next.isShown()) {
                    Log.d("LEE", "it is visible");
                    handler.removeCallbacks(hideButtons);
                    handler.postDelayed(hideButtons, 5000);
                } else {
                    next.startAnimation(animationFadeIn);
                    prev.startAnimation(animationFadeIn);
                    next.setVisibility(View.VISIBLE);
                    prev.setVisibility(View.VISIBLE);

                    handler.postDelayed(hideButtons, 5000);
                }

                return true;
            }
        });


        // Shows the info card for the starting channel and starts its 5 s hide timer, or refreshes
        // the timer if the card is already visible.
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation animSlideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            channelInfo.startAnimation(animSlideUp);
            channelInfo.setVisibility(View.VISIBLE);
        }


        videoView.clearFocus();
        videoView.setFocusable(false);
        //=======> Media Player for video playing
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            public void onPrepared(final IMediaPlayer mp) {

                // Buffering watchdog: a buffering start schedules a replay 10 s later. The first
                // video or audio frame, or the end of buffering, cancels it, so only a stall
                // longer than 10 s restarts the channel.
                mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(IMediaPlayer mp, int what,
                                          int extra) {
                        switch (what) {
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        reconnectHandler.postDelayed(
                                                replayRunnable, 10000);
                                    }
                                });
                                break;
                            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        reconnectHandler.removeCallbacks(replayRunnable);
                                    }
                                });
                                break;
                        }
                        Log.d("CHANNEL", "\n\n========= onInfo what=" + what
                                + " extra=" + extra);

                        return false;
                    }
                });
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mpx, int what, int extra) {
                // On any error the flag blocks the completion replay, and a replay is queued 4 s
                // later. If the info card is hidden, it is flashed for 2 s.
                isErrorOccured = true;
                reconnectHandler.postDelayed(replayRunnable, 4000);
                if (channelInfo.getVisibility() == View.GONE) {
                    channelInfo.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            channelInfo.setVisibility(View.GONE);

                        }
                    }, 2000);
                }
                Log.d("CHANNEL",
                        "\n\n========= onError what=" + what + " extra=" + extra);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // After 3 s the action bar is hidden again; hideActionBar acts only in
                        // tablet mode.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                hideActionBar();

                            }
                        }, 3000);

                    }
                });
                return false;
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                Log.d("CHANNEL",
                        "\n\n========= onCompletion");
                // A stream end with no error before it is restarted after 200 ms. After an error,
                // the 4 s replay already queued handles the restart.
                if (isErrorOccured) {
                    return;
                } else {
                    reconnectHandler.postDelayed(
                            replayRunnable, 200);
                }
            }
        });

        // getExtras() must be non-null. The starting Intent carries the list position, the row id
        // and the serialized Channel to play.
        currentChannelIndex = getIntent().getExtras().getInt("currentChannelIndex");
        listItemRowId = getIntent().getExtras().getLong("listItemRowId");
        listItemPostion = getIntent().getExtras().getInt("listItemPosition");
        Channel favChannel = (Channel) getIntent().getExtras().getSerializable("currentChannelObj");

        Log.d(TAG, "onCreate: " + listItemPostion);

        //=====================> FETCH CURRENT CHANNELS
        getCategoryChannels();
        // The caller's currentChannelIndex must refer to the same favourites order that
        // getCategoryChannels has just loaded, or next/prev will step from the wrong row.
        playingChannelIndex = currentChannelIndex;

        if (favChannel != null) {
            if ((playingChannel != null) && ( ( (playingChannel.channelNumber() != null) && (playingChannel.channelNumber().equalsIgnoreCase(favChannel.channelNumber())) ) || ( playingChannel.channelName().equalsIgnoreCase(favChannel.channelName()) ) ) ) {
                videoView.start();
            }
        }

        Log.d(TAG, "onCreate: " + favChannel.getArchiveDuration());

        // Starts the requested channel. With a temporary link this returns at once, and the stream
        // starts later in asyncTune.
        playChannel(favChannel);

        destroying = false;
        // Published for getInstance callers only after the first tune has been started.
        currentInstance = this;
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(final int flags) {
                if (((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 || (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * Delegates to HomeActivity only in tablet mode; on phones this does nothing.
     */
    private void hideActionBar() {
        if (tabletSize) {
            HomeActivity.hideActionBar(this);
        }
    }


    /**
     * Refills currentChannels from ChannelManager's favourites and attaches a new adapter over
     * them. An exception is only printed, leaving the list as far as it got.
     */
    private void getCategoryChannels() {
        try {
            currentChannels.clear();
            currentChannels.addAll(ChannelManager.getfavoriteChannels());

            customFavoriteListviewAdapter = new CustomFavoriteListviewAdapter(this, R.layout.channel_dialog_item, currentChannels);
            customFavoriteListviewAdapter.notifyDataSetChanged();
            chanList.setAdapter(customFavoriteListviewAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null is ignored. Pending replays are cancelled, and tuningChannel is recorded so that a late
     * temporary link for a different channel is discarded.
     */
    void playChannel(Channel chan) {
        if (chan != null) {
            reconnectHandler.removeCallbacks(replayRunnable);
            Log.d("Bala", "inside play channel ");

            isErrorOccured = false;
            tuningChannel = chan;
            String urn;
            String urnF = chan.streamUrl();
            // keep only the part after the first space
            int idx = urnF.indexOf(" ");
            // An index of 0 (leading space) or -1 (no space) keeps the whole string; "a b c"
            // becomes "b c".
            if (idx > 0) {
                urnF = urnF.substring(idx + 1);
            }

            urn = urnF;

            // Channels needing a temporary link return here without touching playingChannel or the
            // info card. asyncTune fills both in once the link comes back.
            if (chan.useTmpLink()){
                // we need a tmp url
                Log.d("Bala", "Use temp link ");

                Thread asyncTuner = new Thread(new AsyncTuneRunnable(this, urn, chan));
                asyncTuner.start();
                // asyncTuner will call asyncTune()
                return;
            }

            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            // Set-top-box style User-Agent and X-User-Agent headers go with the stream request;
            // asyncTune sends the same pair.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
            videoView.setVideoURI(Uri.parse(urn), headers);

            videoView.start();
            Log.d("Bala", "ijkVideoView Actually Starts ");

            // playingChannel is set only after playback starts, and the info card texts are taken
            // from it.
            playingChannel = chan;

            channelFullText.setText(playingChannel.channelName());
            channelFullNumber.setText(playingChannel.channelNumber());
            channelFullProgram.setText(playingChannel.getCurPlaying());

            try {
                // A null or empty logo URL shows the bundled placeholder, and a failing load falls
                // back to it too. Exceptions here are swallowed so tuning still completes.
                if (chan.logoUrl() == null || chan.logoUrl().isEmpty()) {
                    Glide.with(this)
                            .load(R.drawable.placefinal)
                            .into(channelFullLogo);

                } else {
                    Glide.with(this)
                            .load(chan.logoUrl())
                            .placeholder(R.drawable.placefinal)
                            .error(R.drawable.placefinal)
                            .into(channelFullLogo);
                }
            } catch (Exception e) {
            }

            // Can we use existing EPG?
            if (chan.epg == null || (System.currentTimeMillis() - chan.epg.getCreated().getTime()) > 1000 * 60 * 5) {
                // fetch program epg
                Thread fetchShortEpg = new Thread(new FetchShortEpgRunnable(this, chan.channelId() + "", chan));
                // An EPG that is absent or older than 1000*60*5 = 300000 ms (five minutes) is
                // fetched on a background thread, keyed by the channel id as text. A fresher
                // cached copy is shown straight away through updateShortEPG.
                fetchShortEpg.start();
            } else {
                // we already have the epg
                updateShortEPG(chan.epg);
            }
        }
    }

    /**
     * Steps forward in currentChannels; at the last entry it replays the current channel instead
     * of wrapping. Example: with 3 channels at index 2, 3 < 3 is false, so channel 2 restarts.
     * Either way the info card is shown or its timer refreshed.
     */
    void playNextChannel() {
        if (playingChannelIndex + 1 < currentChannels.size()) {
            playingChannelIndex++;
            videoView.stopPlayback();
            playChannel(currentChannels.get(playingChannelIndex));
        } else {
            playChannel(playingChannel);

        }
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation animSlideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            channelInfo.startAnimation(animSlideUp);
            channelInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of playNextChannel: at index 0 it replays the current channel instead of wrapping to
     * the end.
     */
    void playPrevChannel() {
        if (playingChannelIndex - 1 >= 0) {
            playingChannelIndex--;
            videoView.stopPlayback();
            playChannel(currentChannels.get(playingChannelIndex));
        } else {
            playChannel(playingChannel);
        }


        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation animSlideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            channelInfo.startAnimation(animSlideUp);
            channelInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, so other classes can read the rounded size without an instance. Both values are 0
     * until some instance's onCreate has run.
     */
    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res="
                + resultCode);
        // Request code 7 replays the playing channel when that child activity returns, whatever
        // its result code.
        if (requestCode == 7) {
            playChannel(playingChannel);
        }
    }

    /**
     * Writes the static flag shared by all instances and resets isConnectRead to false along with
     * it.
     */
    public void setConnecting(boolean isConnecting) {
        AndroidPlayerMobileFavoriteActivity.isConnecting = isConnecting;
        isConnectRead = false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home finish the activity. D-pad up goes to the next favourite and down to the
        // previous one. Every key still reaches super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            playPrevChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == Constants.OKButtonKey || keyCode == Constants.OKBtnKey) {

            // OK or D-pad centre opens the list dialog and starts its 6 s auto-dismiss timer.
            stopDialogTimer = false;
            new Handler().postDelayed(dialogTimer, 1000);
            saveLastShowing = SystemClock.uptimeMillis();

            //=========> Show Channel List <=============
            try {

                if (currentChannels != null) {

                    categoryListNameIs.setText("FAVORITE");

                    // Moving the selection only loads that channel's EPG into the dialog's panel;
                    // playing needs a click. The listener is replaced on each OK press.
                    chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(
                                AdapterView<?> parent, View v, int position,
                                long id) {
                            // Moving the selection counts as activity and keeps the dialog open
                            // for another 6 s.
                            saveLastShowing = SystemClock.uptimeMillis();
                            try {

                                Channel chan = currentChannels.get(position);
                                if (chan != null) {
                                    // Same five-minute (300000 ms) freshness rule as playChannel.
                                    // A fetch started here updates the dialog's EPG panel when it
                                    // finishes.
                                    if (chan.epg == null || (System.currentTimeMillis() - chan.epg.getCreated().getTime()) > 1000 * 60 * 5) {
                                        // fetch program epg
                                        Thread fetchShortEpg = new Thread(new FetchShortEpgRunnable(AndroidPlayerMobileFavoriteActivity.this, chan.channelId() + "", chan));
                                        fetchShortEpg.start();

                                    } else {
                                        // we already have the epg
                                        updateShortEPG(chan.epg);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(
                                AdapterView<?> parent) {
                        }
                    });

                    Log.d(TAG, "onKeyDown: selection is " + playingChannelIndex);
                    // set the list to the current playing ch
                    chanList.setSelection(playingChannelIndex);

                    WindowManager.LayoutParams wmlp = episodeDialog.getWindow()
                            .getAttributes();
                    // Pins the dialog to the top-left corner with a transparent window background,
                    // so the video shows around the list.
                    wmlp.gravity = Gravity.TOP | Gravity.LEFT;
                    wmlp.x = 0; // x position
                    wmlp.y = 1;
                    episodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    episodeDialog.show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onDestroy() {
        // destroying is set first, so any asyncTune still queued ignores its link.
        destroying = true;
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        // Only the button-hide timer is removed here; onPause has already removed pending replays.
        handler.removeCallbacks(hideButtons);
        if (currentInstance == this) {
            currentInstance = null;
        }

        super.onDestroy();
    }

    /**
     * Plays again what onPause stopped. The first resume follows onCreate, which has just started
     * the channel.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (stoppedOnPause) {
            stoppedOnPause = false;
            playChannel(playingChannel);
        }
    }

    boolean stoppedOnPause;

    @Override
    protected void onPause() {

        super.onPause();
        try {
            if (videoView != null) {
                // Stopping on pause releases the stream; onResume then restarts playingChannel
                // from the beginning.
                videoView.stopPlayback();
            }
        } catch (Exception e) {
            Log.d("Bala", "Exception of ChannelList bsmart");

        }
        // A replay pending now would play in the background; onResume plays again instead.
        reconnectHandler.removeCallbacks(replayRunnable);
        stoppedOnPause = true;
        Log.d("Bala", "onPause of ChannelList bsmart");
    }

    public boolean isGettingMovieList() {
        return gettingMovieList;
    }


    public void asyncTune(Channel ch, String url) {
        // A link resolved after the screen closed, or for a channel since left, is not played.
        if (destroying || ch != tuningChannel) {
            return;
        }
        // Any current stream is stopped before the result is checked, so the error path also
        // leaves the screen without video.
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        // A non-zero last protocol error shows an error dialog instead of playing. Dismissing the
        // dialog hides the action bar again on tablets, and a failing show() is ignored.
        if (StalkerProtocol.getLastError() != 0) {
            // show the player screen with error text
            AlertDialog alertDialog = new AlertDialog.Builder(
                    AndroidPlayerMobileFavoriteActivity.this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Please try later");

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    });
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        hideActionBar();
                    }
                }
            });

            try{
                alertDialog.show();
            } catch ( Exception e){


            }
        } else {
            // On success the resolved URL plays with the same headers as playChannel, and the info
            // card is filled. The channel name is then stored as the last played channel in
            // ServerDatabase.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
            videoView.setVideoURI(Uri.parse(url), headers);

            videoView.start();
            playingChannel = ch;

            channelFullText.setText(playingChannel.channelName());
            channelFullNumber.setText(playingChannel.channelNumber());
            channelFullProgram.setText(playingChannel.getCurPlaying());

            try {
                if (ch.logoUrl() == null || ch.logoUrl().isEmpty()) {
                    Glide.with(this)
                            .load(R.drawable.placefinal)
                            .into(channelFullLogo);

                } else {
                    Glide.with(this)
                            .load(ch.logoUrl())
                            .placeholder(R.drawable.placefinal)
                            .error(R.drawable.placefinal)
                            .into(channelFullLogo);
                }
            } catch (Exception e) {
            }

            ServerDatabase.getInstance().setLastPlayedChannel(ch.channelName());
        }

    }

    /**
     * Returns null before any instance is created and after the current one is destroyed.
     */
    public static AndroidPlayerMobileFavoriteActivity getInstance() {
        return currentInstance;
    }

    public Channel getPlayingChannel() {
        return playingChannel;
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Background fetch of one channel's short EPG. cmd is the channel id text, passed to
     * StalkerProtocol.getShortEpg with StalkerThread's MAC, host and auth token.
     */
    class FetchShortEpgRunnable implements Runnable {
        ChannelEPG epg;
        AndroidPlayerMobileFavoriteActivity context;
        String cmd;
        Channel ch;

        public FetchShortEpgRunnable(AndroidPlayerMobileFavoriteActivity ctxt, String cmd,
                                     Channel ch) {
            context = ctxt;
            this.cmd = cmd;
            this.ch = ch;
        }

        public void run() {
            this.epg = StalkerProtocol.getShortEpg(
                    StalkerThread.getMac(),
                    StalkerThread.getHost(),
                    StalkerThread.getAuth(),
                    cmd);
            // A null result leaves ch.epg and the screen as they were.
            if (epg == null) {
                return;
            }

            // Storing the EPG on the channel first lets updateShortEPG recognise it as the playing
            // channel's EPG. It also lets later tunes reuse it for five minutes.
            ch.epg = epg;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String currentProgram = updateShortEPG(epg);
                    // check if this is the playing ch
                    if (ch == playingChannel && currentProgram != null) {
                        channelFullProgram.setText(currentProgram);
                    }
                }
            });
        }
    }

    /**
     * Builds one "time - name" line per program and writes them to the list dialog's EPG panel. It
     * returns the first program's name as the current one, or null for an empty list. Example:
     * programs (10:00, News) and (11:00, Film) give "10:00 - News" and "11:00 - Film" on separate
     * lines and return "News".
     */
    String updateShortEPG(ChannelEPG epg) {
        Vector<ChannelEPG.Program> programs = epg.getPrograms();
        int idx = 0;

        epgText = "";
        String cnt = null;
        for (ChannelEPG.Program program : programs) {

            epgText = epgText + program.time + " - " + program.name + "\n";
            // idx++ == 0 holds only on the first pass, so cnt keeps the first program's name.
            if (idx++ == 0) {
                cnt = program.name;
            }
        }

        // The list dialog shows any channel's EPG; the info card only the playing channel's.
        if (playingChannel != null && epg == playingChannel.epg) {
            channelFullEPG.setText(epgText);
            channelFullProgram.setText(cnt);
        }
        selectedChannelEpgTV.setText(epgText);

        return cnt;
    }

    /**
     * Pairs a Category with start and end numbers. Equality compares the category id ignoring
     * case, then start and end.
     */
    class DownloadItem {
        public Category cat;
        public int start;
        public int end;

        public DownloadItem(Category c, int s, int e) {
            cat = c;
            start = s;
            end = e;
        }

        @Override
        public boolean equals(Object other) {

            if (other instanceof DownloadItem) {
                DownloadItem item = (DownloadItem) other;
                // Two items with null categories are equal whatever their ranges. A null category
                // on only one side makes them unequal.
                if ((item.cat == null) && (this.cat == null)) {
                    return true;
                } else if ((item.cat != null) && (this.cat != null)) {
                    return (item.cat.getId().equalsIgnoreCase(this.cat.getId()) &&
                            item.start == start &&
                            item.end == end);
                }
            }
            return false;
        }
    }

    /**
     * Resolves a temporary stream link off the UI thread, authenticating again when there is no
     * token or after a 403. It then hands the result to asyncTune on the UI thread.
     */
    class AsyncTuneRunnable implements Runnable {
        String cmd;
        String streamUrl;
        Channel ch;
        AndroidPlayerMobileFavoriteActivity context;

        public AsyncTuneRunnable(AndroidPlayerMobileFavoriteActivity ctxt, String cmd, Channel ch) {
            context = ctxt;
            this.cmd = cmd;
            this.ch = ch;
        }

        public void run() {
            streamUrl = "";

            int status = 0; // 0 -> OK, 1 -> retry
            int num_tries = 0;
            // status 1 means retry. A 403 from createTmpUrl retries once: num_tries goes 0 to 1
            // (below 2, so retry with fresh auth). A second 403 makes it 2, and the loop ends with
            // whatever URL came back.
            do {
                // on retry, or without a token, authenticate again
                if (status != 0 || StalkerThread.getAuth() == null) {
                    String bearer = StalkerProtocol.getBearer(
                            StalkerThread.getMac(),
                            StalkerThread.getHost());
                    StalkerThread.setAuth(bearer);

                    // get portal capabilities
                    int profileStatus = StalkerProtocol.getProfiles(
                            StalkerThread.getMac(),
                            StalkerThread.getHost(),
                            bearer,
                            context);

                    // did the user supply credentials???
                    if (profileStatus == 2
                            && StalkerThread.getActiveServer().isCredetialUsed()) {
                        // try to authenticate with the stored username and password
                        boolean b = StalkerProtocol.doAuth(
                                StalkerThread.getMac(),
                                StalkerThread.getHost(),
                                bearer,
                                StalkerThread.getActiveServer().getUsername(),
                                StalkerThread.getActiveServer().getPassword());

                        if (b == true) {
                            // run this again only to get the profile
                            profileStatus = StalkerProtocol.getProfiles(
                                    StalkerThread.getMac(),
                                    StalkerThread.getHost(),
                                    bearer,
                                    context);
                        } else {
                            // A failed login, or a non-zero profile status below, leaves the loop
                            // with streamUrl still empty. asyncTune is still called and decides by
                            // StalkerProtocol.getLastError.
                            break;
                        }
                    }

                    if (profileStatus != 0) {
                        break;
                    }
                }

                streamUrl = StalkerProtocol.createTmpUrl(
                        StalkerThread.getMac(),
                        StalkerThread.getHost(),
                        StalkerThread.getAuth(),
                        cmd);

                int error = StalkerProtocol.getLastError();
                status = 0;
                if (error == 403) {
                    if (++num_tries < 2) {
                        status = 1;
                    }
                }
            } while (status != 0);

            // update ui in UI thread
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // asyncTune runs on the UI thread. It drops the link if the activity is being
                    // destroyed or a different channel has been tuned in the meantime.
                    context.asyncTune(ch, streamUrl);
                }
            });
        }
    }

}
