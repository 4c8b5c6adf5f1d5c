/*
 * Plays a list of favorite channels full screen. onCreate reads the starting channel and its list
 * index from the intent extras, fills a list dialog from ChannelManager's favorites and starts
 * playback through IjkVideoView. D-pad up and down step through the list and the OK keys open the
 * dialog; every path ends in playChannel. Channels that need a temporary link are resolved on a
 * worker thread by AsyncTuneRunnable, which hands the URL to asyncTune on the UI thread, and
 * tuningChannel keeps a late answer for an older request from being played. Short EPG comes from a
 * cache under five minutes old or from FetchShortEpgRunnable and is shown by updateShortEPG, while
 * main-thread timers hide the info overlay and the dialog after inactivity.
 */
package com.zalvetec.stalkercurve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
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

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class FavoriteChannelsActivity extends Activity {
    final String TAG = "FavoriteChannelsAct";
    ListView chanList;
    /**
     * Backing list of the dialog adapter; getCategoryChannels refills this same Vector in place,
     * so the adapter and playingChannelIndex both refer to it.
     */
    Vector<Channel> currentChannels = new Vector<Channel>();
    /**
     * Static, so shared by every instance; written only through setConnecting in this class.
     */
    static boolean isConnecting;
    static boolean isConnectRead;
    Channel playingChannel;
    Channel selectedChannel;
    IjkVideoView videoView;
    /**
     * Position of the playing channel in currentChannels, -1 until onCreate copies
     * currentChannelIndex into it; playNextChannel, playPrevChannel and the dialog selection all
     * use it.
     */
    int playingChannelIndex = -1;
    int currentChannelIndex;
    TextView channelFullText, channelFullNumber, channelFullProgram, channelFullEPG;
    TextView numberView;
    ImageView channelFullLogo;
    Dialog episodeDialog;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the instance being
     * destroyed, so an older instance closing does not clear a newer one.
     */
    static FavoriteChannelsActivity currentInstance;
    TextView selectedChannelEpgTV;
    TextView categoryListNameIs;
    boolean gettingMovieList;
    boolean tabletSize = false;
    int clickedChannelIndex = 0;
    CustomFavoriteListviewAdapter customFavoriteListviewAdapter;
    /**
     * Static, holding the rounded screen size from onCreate that getScreenWidth and
     * getScreenHeight return; both stay 0 until an onCreate has run.
     */
    static int displayWidth;
    static int displayHeight;
    /**
     * Created with the activity on the main thread, so replayRunnable always runs there; it is the
     * only handler that ever holds replayRunnable, which lets removeCallbacks cancel it.
     */
    Handler reconnectHandler = new Handler();

    /**
     * Replays playingChannel. It is posted 20 seconds after buffering starts, cancelled when
     * rendering starts or buffering ends, run directly on completion without an error, and removed
     * in onPause.
     */
    Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(playingChannel);
        }
    };
    /** The channel last asked for; asyncTune plays only its link. */
    Channel tuningChannel;
    DisplayMetrics metrics;
    /**
     * Stop flag for the channelInfoTimer chain; cleared whenever the overlay is shown again and
     * set once the overlay is hidden.
     */
    boolean dismissChannelInfoLayout = false;
    View channelInfo;
    /**
     * Read from the intent extras in onCreate, as is listItemPostion.
     */
    long listItemRowId;
    /**
     * Time of the last dialog activity; dialogTimer closes the dialog once 6000 ms pass without
     * this being refreshed.
     */
    long saveLastShowing;
    /**
     * Polls once a second and hides the info overlay when more than 5000 ms have passed since
     * lastShowing. Example: shown at uptime 10000, the checks at 11000 to 15000 repost (15000
     * minus 10000 is not above 5000), and the check at 16000 hides it. Refreshing lastShowing
     * while visible pushes the hide back without starting a second chain.
     */
    Runnable channelInfoTimer = new Runnable() {
        @Override
        public void run() {
            try {
                // When time has not run out but the flag is already set, neither branch runs, so
                // the chain simply ends.
                if (SystemClock.uptimeMillis() - lastShowing > 5000) {
                    dismissChannelInfoLayout = true;
                    if (channelInfo != null) {
                        Animation bottomDown = AnimationUtils.loadAnimation(FavoriteChannelsActivity.this,
                                R.anim.bottom_down);
                        channelInfo.startAnimation(bottomDown);
                        channelInfo.setVisibility(View.GONE);

                    }
                } else if (!dismissChannelInfoLayout) {
                    Handler currTimer = new Handler();
                    currTimer.postDelayed(channelInfoTimer, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Time the overlay was last shown or refreshed, read by channelInfoTimer.
     */
    long lastShowing;
    boolean stopDialogTimer = false;
    /**
     * Same polling pattern as channelInfoTimer, but with a 6000 ms limit against saveLastShowing;
     * on timeout it dismisses the channel dialog and, from Lollipop on, hides the action bar
     * again.
     */
    Runnable dialogTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - saveLastShowing > 6000) {
                    stopDialogTimer = true;
                    if (episodeDialog != null) {
                        if (episodeDialog.isShowing()) {
                            episodeDialog.dismiss();
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        HomeActivity.hideActionBar(FavoriteChannelsActivity.this);
                    }

                } else if (!stopDialogTimer) {
                    Handler currTimer = new Handler();
                    currTimer.postDelayed(dialogTimer, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Set first thing in onDestroy so that an asyncTune arriving after the screen closes returns
     * without touching the player.
     */
    boolean destroying;
    /**
     * Rebuilt from scratch on every updateShortEPG call.
     */
    String epgText = "";
    int listItemPostion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from a resource value.
        tabletSize = getResources().getBoolean(R.bool.isTablet);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "onCreate: " + metrics.densityDpi + " " + metrics.density + " " + metrics.widthPixels
                + " " + metrics.heightPixels);
        UiModeManager uiModeManager = (UiModeManager) this.getSystemService(Context.UI_MODE_SERVICE);
        // HomeActivity.isItSmartTv decides between the two layouts; the same test picks the dialog
        // layout and the list row layout later.
        if (HomeActivity.isItSmartTv(uiModeManager, metrics.densityDpi)) {
            setContentView(R.layout.activity_favorite_channels);
        } else {
            setContentView(R.layout.activity_box_favorite_channels);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().getDecorView().setSystemUiVisibility(8);
        // The action bar is hidden here, and again through HomeActivity.hideActionBar on Lollipop
        // and later.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HomeActivity.hideActionBar(this);
        }

        clickedChannelIndex = 0;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "metrics density: " + metrics.density);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Heights just off a standard size are snapped to it: 1200 becomes 1080 and 768 becomes
        // 720, while values outside both open ranges, such as 1440 or 1000, stay as measured.
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + displayHeight);
        if (displayHeight > 1000 && displayHeight < 1400) {
            displayHeight = 1080;
        } else if (displayHeight > 650 && displayHeight < 800) {
            displayHeight = 720;
        }
        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);

        // Widths are snapped the same way: 1900 becomes 1920 and 1300 becomes 1280; 2000 or 1350
        // fall outside the open ranges and stay unchanged.
        if (displayWidth > 1850 && displayWidth < 2000) {
            displayWidth = 1920;
        } else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }

        // One dialog is built here and reused for every OK press; its ListView is chanList, so all
        // list work goes through this dialog's views.
        episodeDialog = new Dialog(this);
        episodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (HomeActivity.isItSmartTv(uiModeManager, metrics.densityDpi)) {
            episodeDialog.setContentView(R.layout.channel_list_dialog);
        } else {
            episodeDialog.setContentView(R.layout.channel_box_list_dialog);
        }

        chanList = episodeDialog.findViewById(R.id.vodpluslis1);
        categoryListNameIs = episodeDialog.findViewById(R.id.category_list_name);
        selectedChannelEpgTV = episodeDialog.findViewById(R.id.channel_full_epg1);
        ImageView leftArrow = episodeDialog.findViewById(R.id.leftarrow);
        ImageView rightArrow = episodeDialog.findViewById(R.id.rightarrow);
        leftArrow.setVisibility(View.INVISIBLE);
        rightArrow.setVisibility(View.INVISIBLE);
        // Clicking a row plays that position directly and records it as playingChannelIndex.
        // channelInfo is looked up later in onCreate, but no click can arrive before onCreate
        // returns, so it is set by then.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    // Counts as dialog activity, so dialogTimer keeps the dialog open.
                    saveLastShowing = SystemClock.uptimeMillis();

                    Channel channel = currentChannels.get(position);
                    playingChannelIndex = position;
                    // Showing the overlay follows one rule throughout the class: if already
                    // visible, only refresh lastShowing; if hidden, clear the stop flag, start a
                    // new timer chain and slide the overlay in.
                    if (channelInfo.getVisibility() == View.VISIBLE) {
                        lastShowing = SystemClock.uptimeMillis();
                    } else {
                        dismissChannelInfoLayout = false;
                        Handler ht = new Handler();
                        ht.postDelayed(channelInfoTimer, 1000);
                        lastShowing = SystemClock.uptimeMillis();
                        Animation bottomUp = AnimationUtils.loadAnimation(FavoriteChannelsActivity.this,
                                R.anim.bottom_up);

                        channelInfo.startAnimation(bottomUp);
                        channelInfo.setVisibility(View.VISIBLE);
                    }

                    playChannel(channel);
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
        // The overlay is shown for the first channel with the same show-or-refresh rule used after
        // clicks and channel steps.
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            Handler ht = new Handler();
            ht.postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation bottomUp = AnimationUtils.loadAnimation(FavoriteChannelsActivity.this,
                    R.anim.bottom_up);

            channelInfo.startAnimation(bottomUp);
            channelInfo.setVisibility(View.VISIBLE);
        }
        // Keeps the video view from holding focus.
        videoView.clearFocus();
        videoView.setFocusable(false);

        // The info listener is attached to each newly prepared player, so the buffering watch
        // applies to every stream played, not only the first.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer player) {
                player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

                    @Override
                    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                        // Rendering start and buffering end cancel a pending replay; buffering
                        // start schedules one 20 s later. Example: buffering starts at t and ends
                        // at t plus 5 s, so nothing happens; if it has not ended by t plus 20 s,
                        // playChannel(playingChannel) restarts the stream. Both go through
                        // runOnUiThread so reconnectHandler is only used from the main thread.
                        switch (what) {
                            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reconnectHandler.removeCallbacks(replayRunnable);
                                    }
                                });
                                break;
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                                // restart the stream if buffering does not end in time
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reconnectHandler.postDelayed(replayRunnable, 20000);
                                    }
                                });
                                break;
                        }
                        Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + extra);
                        return false;
                    }
                });
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                // Marks the error so onCompletion does not replay; playChannel clears the flag on
                // the next channel.
                isErrorOccured = true;
                Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        // Hides the action bar again 3 seconds after the error.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeActivity.hideActionBar(FavoriteChannelsActivity.this);
                            }
                        }, 3000);
                    }
                });

                return false;
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer imp) {
                //don't restart after a playback error
                Log.d("CHANNEL", "\n\n========= onCompletion");
                if (!isErrorOccured) {
                    runOnUiThread(replayRunnable);
                }
            }
        });

        // getExtras() must not be null here; a missing int or long extra reads as 0.
        currentChannelIndex = this.getIntent().getExtras().getInt("currentChannelIndex");
        listItemRowId = this.getIntent().getExtras().getLong("listItemRowId");
        listItemPostion = this.getIntent().getExtras().getInt("listItemPosition");
        Channel channel = (Channel) this.getIntent().getExtras().getSerializable("currentChannelObj");
        Log.d(TAG, "onCreate: " + listItemPostion);
        // The favorite list must be loaded before playingChannelIndex is set, since that index
        // points into currentChannels.
        getCategoryChannels();
        playingChannelIndex = currentChannelIndex;

        if (channel != null) {
            if (playingChannel != null) {
                if ((playingChannel.channelNumber() != null && playingChannel.channelNumber()
                        .equalsIgnoreCase(channel.channelNumber())) || playingChannel.channelName()
                        .equalsIgnoreCase(channel.channelName())) {
                    videoView.start();
                }
            }
        }
        Log.d(TAG, "onCreate: " + channel.getArchiveDuration());
        // Starts the channel passed in the extras; playChannel does nothing when it is null.
        playChannel(channel);

        destroying = false;
        // From here on getInstance returns this activity.
        currentInstance = this;
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 ||
                        (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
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
     * Copies the favorites into currentChannels and builds a new adapter over that list for
     * chanList. It relies on metrics and chanList, so onCreate must have set both first. On an
     * exception the trace is printed and the list may be left empty or partly filled.
     */
    private void getCategoryChannels() {
        try {
            //To show currently favorite list we are clearing the variable's data and adding the new list
            currentChannels.clear();
            currentChannels.addAll(ChannelManager.getfavoriteChannels());

            UiModeManager uiModeManager = (UiModeManager) this.getSystemService(Context.UI_MODE_SERVICE);
            if (HomeActivity.isItSmartTv(uiModeManager, metrics.densityDpi)) {
                customFavoriteListviewAdapter = new CustomFavoriteListviewAdapter(FavoriteChannelsActivity.this, R.layout.channel_dialog_item, currentChannels);
                customFavoriteListviewAdapter.notifyDataSetChanged();
                chanList.setAdapter(customFavoriteListviewAdapter);
            } else {
                customFavoriteListviewAdapter = new CustomFavoriteListviewAdapter(FavoriteChannelsActivity.this, R.layout.channel_box_dialog_item, currentChannels);
                customFavoriteListviewAdapter.notifyDataSetChanged();
                chanList.setAdapter(customFavoriteListviewAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void playChannel(Channel channel) {
        // A null channel is ignored.
        if (channel != null) {
            Log.d("Bala", "inside play channel ");
            isErrorOccured = false;
            // Recorded before anything else so that asyncTune drops a temporary link still pending
            // for a channel requested earlier.
            tuningChannel = channel;
            String uri = channel.streamUrl();

            int idx = uri.indexOf(" ");
            if (idx > 0) {
                uri = uri.substring(idx + 1);
            }

            // Temporary-link channels return here; AsyncTuneRunnable resolves the link, and
            // asyncTune later starts playback and updates playingChannel and the overlay. The EPG
            // step below is not reached on this path.
            if (channel.useTmpLink()) {
                Log.d("Bala", "Use temp link ");
                new Thread(new AsyncTuneRunnable(FavoriteChannelsActivity.this, uri, channel)).start();
                return;
            }

            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            // The same two headers are sent by asyncTune, so direct and temporary links are
            // requested alike.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent",
                    "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
            headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

            videoView.setVideoURI(Uri.parse(uri), headers);
            videoView.start();
            Log.d("Bala", "ijkVideoView Actually Starts ");

            // playingChannel changes only once playback has been started, and the overlay below is
            // filled from it.
            playingChannel = channel;

            channelFullText.setText(playingChannel.channelName());
            channelFullNumber.setText(playingChannel.channelNumber());
            channelFullProgram.setText(playingChannel.getCurPlaying());

            try {
                // A null or empty logo URL shows the placeholder drawable; a failing load falls
                // back to the same drawable.
                if (((playingChannel.logoUrl() == null) || (playingChannel.logoUrl().isEmpty()))) {
                    Picasso.with(this).load(R.drawable.placefinal).into(channelFullLogo);
                } else {
                    Picasso.with(this).load(playingChannel.logoUrl())
                            .placeholder(R.drawable.placefinal)
                            .error(R.drawable.placefinal)
                            .into(channelFullLogo);
                }
            } catch (Exception e) {

            }

            //fetch short epg here, cached epg is reused for 5 minutes
            if (channel.epg != null && System.currentTimeMillis() - channel.epg.getCreated().getTime() <= 300000L) {
                updateShortEPG(channel.epg);
            } else {
                // channelId() plus an empty string passes the id as the string cmd; the worker
                // stores the result in channel.epg, so the next play inside five minutes reuses
                // it.
                Thread fetchEpgThread = new Thread(new FetchShortEpgRunnable(FavoriteChannelsActivity.this, channel.channelId() + "", channel));
                fetchEpgThread.start();
            }
        }
    }

    /**
     * Steps forward in currentChannels; at the last entry it replays the current channel instead
     * of wrapping. Example: with 3 channels and index 2, 2 plus 1 is not below 3, so
     * playingChannel is played again.
     */
    void playNextChannel() {
        if (playingChannelIndex + 1 < currentChannels.size()) {
            playingChannelIndex++;
            videoView.stopPlayback();
            playChannel(currentChannels.get(playingChannelIndex));
        } else {
            playChannel(playingChannel);
        }

        // The overlay is shown or refreshed after each step so the new channel's details stay on
        // screen.
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            Handler ht = new Handler();
            ht.postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation bottomUp = AnimationUtils.loadAnimation(
                    FavoriteChannelsActivity.this, R.anim.bottom_up);

            channelInfo.startAnimation(bottomUp);
            channelInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Steps back in currentChannels; at index 0 it replays the current channel instead of wrapping
     * to the end.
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
            Handler ht = new Handler();
            ht.postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation bottomUp = AnimationUtils.loadAnimation(
                    FavoriteChannelsActivity.this, R.anim.bottom_up);

            channelInfo.startAnimation(bottomUp);
            channelInfo.setVisibility(View.VISIBLE);
        }

    }

    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode);

        // Request code 7 replays playingChannel; other results are only logged.
        if (requestCode == 7) {
            playChannel(playingChannel);
        }
    }

    /**
     * Sets the shared static flag and resets isConnectRead to false.
     */
    public void setConnecting(boolean isConnecting) {
        FavoriteChannelsActivity.isConnecting = isConnecting;
        isConnectRead = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK and HOME finish the activity, UP plays the next entry and DOWN the previous one,
        // and the OK keys open the channel dialog. Every key still goes on to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            playPrevChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == Constants.OKButtonKey
                || keyCode == Constants.OKBtnKey) {

            // Starts a dialogTimer chain that will close the dialog 6000 ms after the last
            // activity.
            stopDialogTimer = false;
            Handler ht = new Handler();
            ht.postDelayed(dialogTimer, 1000);
            saveLastShowing = SystemClock.uptimeMillis();
            try {
                if (currentChannels != null) {
                    categoryListNameIs.setText("FAVORITE");
                    // Replaced on every OK press. Moving the highlight keeps the dialog alive and
                    // shows that channel's EPG in the dialog, from the five-minute cache or a
                    // fresh fetch.
                    chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                   long id) {
                            saveLastShowing = SystemClock.uptimeMillis();

                            try {
                                Channel channel = currentChannels.get(position);
                                if (channel != null) {
                                    if (channel.epg != null && System.currentTimeMillis() - channel.epg.getCreated().getTime() <= 300000L) {
                                        updateShortEPG(channel.epg);
                                    } else {
                                        Thread fetchEpgThread = new Thread(new FetchShortEpgRunnable(FavoriteChannelsActivity.this, channel.channelId() + "", channel));
                                        fetchEpgThread.start();
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });


                    Log.d(TAG, "onKeyDown: selection is " + playingChannelIndex);
                    // Opens the list with the playing channel highlighted.
                    chanList.setSelection(playingChannelIndex);
                    WindowManager.LayoutParams wmlp = episodeDialog.getWindow()
                            .getAttributes();

                    // Places the dialog at the top-left corner, 35 pixels down, over a transparent
                    // window background.
                    wmlp.gravity = Gravity.TOP | Gravity.LEFT;
                    wmlp.x = 0; //x position
                    wmlp.y = 35; //y position

                    episodeDialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    episodeDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * Null before the first onCreate and after the current instance is destroyed.
     */
    public static FavoriteChannelsActivity getInstance() {
        return currentInstance;
    }

    @Override
    public void onDestroy() {
        // Set before playback stops so that any asyncTune still queued returns at once.
        destroying = true;
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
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

    /**
     * Set by onPause and cleared by onResume, so only a resume that follows a pause replays the
     * channel.
     */
    boolean stoppedOnPause;

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Stops playback whenever the activity leaves the foreground; a failure is only
            // logged.
            if (videoView != null)
                this.videoView.stopPlayback();
        } catch (Exception e) {
            Log.d("Bala", "Exception of ChannelList bsmart");
        }
        // A replay pending now would play in the background; onResume plays again instead.
        reconnectHandler.removeCallbacks(replayRunnable);
        stoppedOnPause = true;
        Log.d("Bala", "onPause of ChannelList bsmart");
    }

    public Channel getPlayingChannel() {
        return playingChannel;
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Set by onError, cleared by playChannel; while set, onCompletion does not replay.
     */
    boolean isErrorOccured;

    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    /**
     * Called on the UI thread by AsyncTuneRunnable. The channel test compares references: if A is
     * requested and then B before A's link arrives, tuningChannel is B and A's link is dropped.
     */
    public void asyncTune(Channel channel, String streamUrl) {
        // A link resolved after the screen closed, or for a channel since left, is not played.
        if (destroying || channel != tuningChannel) {
            return;
        }
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        // A nonzero last protocol error shows an alert instead of playing; playback was already
        // stopped above, and playingChannel and the overlay keep the earlier channel.
        if (StalkerProtocol.getLastError() != 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(FavoriteChannelsActivity.this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Please try later");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        HomeActivity.hideActionBar(FavoriteChannelsActivity.this);
                    }
                }
            });
            try {
                // A failure to show the alert is ignored.
                alertDialog.show();
            } catch (Exception e) {

            }
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent",
                "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

        // Uses streamUrl as given, without the space stripping that playChannel applies to direct
        // links.
        videoView.setVideoURI(Uri.parse(streamUrl), headers);
        videoView.start();

        playingChannel = channel;
        channelFullText.setText(playingChannel.channelName());
        channelFullNumber.setText(playingChannel.channelNumber());
        channelFullProgram.setText(playingChannel.getCurPlaying());

        try {
            if (((playingChannel.logoUrl() == null) || (playingChannel.logoUrl().isEmpty()))) {
                Picasso.with(this).load(R.drawable.placefinal).into(channelFullLogo);
            } else {
                Picasso.with(this).load(playingChannel.logoUrl())
                        .placeholder(R.drawable.placefinal)
                        .error(R.drawable.placefinal)
                        .into(channelFullLogo);
            }
        } catch (Exception e) {

        }

        // Stores the played channel's name as the last played channel.
        ServerDatabase serverDatabase = ServerDatabase.getInstance();
        serverDatabase.setLastPlayedChannel(channel.channelName());
    }

    /**
     * Runs on a worker thread; cmd is the stream string after playChannel's space stripping, and
     * the result always goes back through asyncTune.
     */
    class AsyncTuneRunnable implements Runnable {
        FavoriteChannelsActivity context;
        String cmd;
        Channel ch;
        String streamUrl;

        public AsyncTuneRunnable(FavoriteChannelsActivity fullScreenPlayer,
                                 String cmd, Channel ch) {
            this.context = fullScreenPlayer;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {
            streamUrl = "";
            int attempt = 0;
            int reauthorization = 0;
            // The first pass reuses an existing auth token. Otherwise a new bearer token is
            // fetched and stored, and the profile check decides: 0 goes on, 2 with credentials
            // tries doAuth and checks again, and any other result breaks out with streamUrl still
            // empty. That empty string is still handed to asyncTune.
            do {
                if (attempt == 0 && StalkerThread.getAuth() != null) {
                    //do nothing
                } else {
                    String token = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(token);

                    int hasAuthorizedProfile = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                    if (hasAuthorizedProfile == 2) {
                        if (StalkerThread.getActiveServer().isCredetialUsed()) {
                            //if does not have authorized profile.
                            //have to authorize profile here first
                            boolean isAuthorize = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), token, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                            if (isAuthorize) {
                                hasAuthorizedProfile = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                                if (hasAuthorizedProfile != 0) {
                                    break;
                                }
                            } else {
                                //authorization failed
                                break;
                            }
                        } else {
                            //credentials are not used, so the profile cannot be authorized here
                            break;
                        }
                    } else if (hasAuthorizedProfile != 0) {
                        break;
                    }
                }

                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(),
                        StalkerThread.getHost(), StalkerThread.getAuth(), cmd);

                // A 403 from createTmpUrl allows one re-authorization: reauthorization becomes 1,
                // attempt becomes 1 and continue jumps to the loop test, which repeats the body on
                // the token path. A second 403 makes reauthorization 2 and breaks, so createTmpUrl
                // runs at most twice.
                if (StalkerProtocol.getLastError() == 403) {
                    reauthorization++;
                    if (reauthorization < 2) {
                        attempt = 1;
                        continue;
                    }
                }
                break;
            } while (attempt == 1);

            // asyncTune changes views and the player, so it is posted to the UI thread.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }
            });
        }
    }

    /**
     * Treats the first program as the one now playing and returns its name, or null when the list
     * is empty. It writes the dialog text, and the overlay when epg is the playing channel's, so
     * it must run on the UI thread.
     */
    String updateShortEPG(ChannelEPG epg) {
        Iterator<ChannelEPG.Program> it = epg.getPrograms().iterator();
        // Each program adds a line "t_time - name". Example: programs 10:00 News and 11:00 Film
        // give "10:00 - News\n11:00 - Film\n" and return "News".
        epgText = "";
        String curPlaying = null;
        for (int idx = 0; it.hasNext(); idx++) {
            ChannelEPG.Program p = it.next();
            epgText += p.t_time + " - " + p.name + "\n";
            if (idx == 0) {
                curPlaying = p.name;
            }
        }

        // Reference comparison, so only the EPG object stored on the playing channel updates the
        // overlay; a preview for another highlighted channel changes only the dialog text.
        if (playingChannel != null && epg == playingChannel.epg) {
            channelFullEPG.setText(epgText);
            channelFullProgram.setText(curPlaying);
        }
        selectedChannelEpgTV.setText(epgText);
        return curPlaying;
    }

    /**
     * Fetches a short EPG on a worker thread. A null result changes nothing, so ch.epg and the
     * screen keep their old values.
     */
    class FetchShortEpgRunnable implements Runnable {
        FavoriteChannelsActivity context;
        String cmd;
        Channel ch;
        ChannelEPG epg;

        public FetchShortEpgRunnable(FavoriteChannelsActivity context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(),
                    StalkerThread.getHost(), StalkerThread.getAuth(), cmd);

            if (epg == null) {
                return;
            }

            // Stored before the UI post so that updateShortEPG's check against playingChannel.epg
            // matches when ch is the channel playing.
            ch.epg = epg;
            context.runOnUiThread(new Runnable() {
                public void run() {
                    String epgProg = updateShortEPG(epg);
                    // Sets the program name again only when a name was found.
                    if (ch == playingChannel) {
                        if (epgProg != null) {
                            channelFullProgram.setText(epgProg);
                        }
                    }

                }
            });
        }
    }

    /**
     * Holds a category with a start and end position. equals treats two items with null categories
     * as equal whatever their ranges; otherwise both categories must be present, their ids must
     * match ignoring case, and start and end must match. Example: ids "A" and "a", both 0 to 10,
     * are equal, while an item with a null category never equals one with a category.
     */
    class DownloadItem {
        public Category cat;
        public int start;
        public int end;

        public DownloadItem(Category cat, int start, int end) {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                DownloadItem item = (DownloadItem) o;
                if (item.cat == null && this.cat == null) {
                    return true;
                }
                if (item.cat != null && this.cat != null && item.cat.getId().equalsIgnoreCase(this.cat.getId())
                        && item.start == start && item.end == end) {
                    return true;
                }
            }
            return false;
        }
    }

}
