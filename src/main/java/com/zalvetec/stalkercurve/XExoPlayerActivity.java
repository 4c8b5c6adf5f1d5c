/*
 * Runs the live-TV screen: it loads channel categories and pages of channels from the server
 * through a one-at-a-time download queue, lists them, plays the chosen channel with ExoPlayer in a
 * small window or full screen, and shows short EPG text and program progress. Downloads flow from
 * downloadMovieList through DownloadMovieList to onMoviesListUpdate and onMovieListDownloaded,
 * which fill the lists, start the next queued page and start a chain of per-channel EPG fetches.
 * Tuning goes through playChannel, either straight to playStream or through AsyncTuneRunnable and
 * asyncTune when the server must first issue a temporary URL; tuningChannel lets only the latest
 * request play. Self-posting Handler runnables drive the clock, the progress bars, the debounced
 * category switch and the hiding of the info panel, and the destroying flag stops the first two.
 * The shared static stores in ChannelManager and Channel are cleared on creation and on each
 * category switch.
 */
package com.zalvetec.stalkercurve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class XExoPlayerActivity extends Activity {

    final String TAG = "StalkerProtocol";
    SurfaceView surfaceView;
    private Utilities utils;
    /**
     * Position of the playing channel in whichever list is showing, either the loaded category
     * channels or curFavChannels; it stays -1 until a channel is clicked or auto-played. Next and
     * previous zapping step from it, and exitFullscreen reselects that row, so the value only
     * means something against the list that was showing when it was set.
     */
    int playingChannelIndex = -1;
    int clickedChannelIndex = 0;

    /**
     * Intent extra key under which the highlighted channel is handed to TvGuideActivity.
     */
    static final String CURRENT_CHANNEL = "currentChannelObj";
    /**
     * Channel whose stream was last handed to the player. It is set only after playStream is
     * called, directly in playChannel or later in asyncTune, so while a temporary link is being
     * resolved it still names the previous channel. Replays, error retries, the progress bars and
     * the full-screen EPG all read it.
     */
    Channel playingChannel;
    // The channel last asked for; a temp link resolved for an earlier one is dropped.
    Channel tuningChannel;
    /**
     * Row highlighted in the channel list, set by the list's selection listener.
     * FetchShortEpgRunnable compares against it so that only the EPG of the row that is still
     * highlighted is applied, and D-pad right sends it to the guide screen.
     */
    Channel selectedChannel;
    /**
     * Set at destroy; each instance has its own, so a new screen doesn't revive an old one's timers.
     */
    boolean destroying;
    /**
     * Static flags written together by setConnecting; because they are static, every instance of
     * this screen shares them.
     */
    static boolean isConnecting;
    static boolean isConnectRead;
    /**
     * Handler used only for replayRunnable. playChannel removes any pending replay before it
     * tunes, so a queued replay can't override a newer choice.
     */
    Handler reconnectHandler = new Handler();
    Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(playingChannel);
        }
    };

    /**
     * False until the category list's first selection callback, which fires when the list is first
     * filled. That first call is skipped so the initial load doesn't start a category switch.
     */
    boolean execOncePlease;
    /**
     * When true, exitFullscreen leaves the channel-list selection where it is instead of moving it
     * to the playing row. Each exit resets it to false.
     */
    private boolean goTofullScreenByKeyPad = false;
    /**
     * Category last given to the adapter through MovieAdapter.setCategory. playNextChannel reads
     * its page size and total to decide when to queue the next page.
     */
    Category currentCategory;
    /*Layout UI Elements*/
    private boolean mTracksReady;
    LinearLayout channelInfo;
    RelativeLayout chanListLayout;
    RelativeLayout catListLayout;
    RelativeLayout mainBackLayout;
    ListView catsList;
    ListView chanList;
    ListView shortEPG;
    TextView selChannelText;
    TextView currentChannelProgram;
    TextView currentChannelDesc;
    ArrayAdapter<String> epgAdapter;
    ImageView timeShiftLogo;
    TextView channelResolutionTv;
    TextView curProgramDuration;
    /**
     * Length of the current program in milliseconds: the EPG duration in seconds times 1000, shown
     * as whole minutes.
     */
    long curProgramDurationIs;
    /**
     * Text "width x height" of the playing video, filled in when the player reaches the ready
     * state.
     */
    String videoResolutionIs;

    /**
     * Queue of page requests waiting for DownloadMovieList. The head is the request now running
     * and is removed only when it finishes, duplicates are dropped on insert by
     * DownloadItem.equals, and only one task runs at a time.
     */
    List<DownloadItem> downloads = new ArrayList<>();
    /**
     * Task running the queue head. dequeueDownload flags the previous task through Cancel before
     * replacing it, and onDestroy cancels it.
     */
    DownloadMovieList currentDownloadTask;


    /**
     * Display height, snapped in onCreate to 720 or 1080 when it is close to those values. It is
     * static so getScreenHeight can serve it without an instance, and it holds the value from the
     * latest onCreate.
     */
    static int displayHeight;
    static int displayWidth;
    protected boolean isFullscreen;
    Thread currentDownloadThread;
    /**
     * True from the moment dequeueDownload starts a task until onMovieListDownloaded handles its
     * result. While it is true no second download starts, and onMoviesListUpdate only refreshes an
     * existing adapter.
     */
    boolean gettingMovieList;
    /**
     * True until the first onMoviesListUpdate fills the category list; after that the same
     * callback refreshes the channel list instead.
     */
    boolean catsListEmpty = true;
    /**
     * Local favourites store. The first onCreate creates it, and because the field is static,
     * later instances reuse it.
     */
    static FavouriteDB fav;
    /**
     * Name and id text of the channel a long-press dialog is about. The "Number" field holds
     * channelId(), and that id is what gets added to or removed from the favourites store.
     */
    String selectedChannelName = "";
    String selectedChannelNumber;
    /**
     * True while a long-press favourites dialog is open. onItemClick does nothing while it is set,
     * which stops the click that follows a long press from tuning. The dialog buttons and the
     * refusal for locked channels clear it.
     */
    boolean onLongClick = false;
    /**
     * True while the favourites list is showing; position lookups then go to curFavChannels
     * instead of the adapter's category.
     */
    boolean favoriteClicked=false;
    /**
     * Whether this screen is in the foreground. playStream prepares and starts the player only
     * when it is true, and onPause clears it.
     */
    private boolean isInFront;

    MovieAdapter adapter;

    /**
     * Reset at the start of each tune.
     */
    boolean isErrorOccured;

    /* Exo Player required variables*/
    private SimpleExoPlayer mExoPlayer;
    /**
     * Request to switch to full screen once the next tune reaches playStream. Every tune attempt
     * clears it at its end or on failure, so it applies to one tune only.
     */
    boolean playInFullscreen;
    /**
     * When true, the black cover videoViewRL is shown on each tune and hidden on the ready state
     * or the first frame, so the old picture doesn't linger during a switch.
     */
    boolean isZappingBlack;
    /*Hold the track classes*/
    private ArrayList<ExoTrackClass> exoAudioTrackClasses;
    private ArrayList<ExoTrackClass> exoVideoTrackClasses;
    private ArrayList<ExoTrackClass> exoSubtitleTrackClasses;
    /*Hold the indexes of renderers*/
    private int subtitleRenderIndex;
    private int audioRenderIndex;
    private int videoRenderIndex;
    /**
     * Cover layout over the video. enterFullscreen and exitFullscreen resize it together with the
     * surface, and it is hidden once playback is ready.
     */
    RelativeLayout videoViewRL;
    /**
     * Lets onMovieListDownloaded auto-play the first channel of the first category, on the first
     * completed initial download only.
     */
    boolean executeIfOnlyOnce = true;
    private DefaultTrackSelector mTrackSelector;
    /**
     * Count of consecutive player errors for the playing channel. onPlayerError replays the
     * channel when the count is 0 and gives up at 1; the first rendered frame resets it.
     */
    int retryPlayer;
    /**
     * Counters for the empty-result retry loops in AsyncTuneRunnable and DownloadMovieList; each
     * loop resets its own counter before it retries.
     */
    int urlRetry =1;
    int channelsRetry =1;
    int catChannelsRetry =1;
    Channel selCh = null;
    /**
     * Debounce state for category switching. lastCatShowing is the uptime of the latest category
     * highlight, and once dismissCatInfoLayout is true, catInfoTimer stops posting itself again.
     */
    boolean dismissCatInfoLayout;
    long lastCatShowing;
    /**
     * Uptime of the last time the full-screen info panel was shown or extended; channelInfoTimer
     * hides the panel once more than 5 seconds have passed since then.
     */
    long lastShowing;
    /**
     * Category-list position last highlighted. 0 is the first category, 1 is favourites, and any
     * higher position p maps to category p - 1, so position 3 loads category index 2.
     */
    int indexIs;
    /**
     * Denominator of the "(n/total)" counter. It is set from the category's total, from the
     * favourites count, or by the download task from its background thread.
     */
    int totalCategoryItems;
    /**
     * Favourites as returned by the server. getAllFavChannelsTask replaces the whole vector, and
     * lookups in favourites mode index into it by list position.
     */
    Vector<Channel> curFavChannels = new Vector<>();

    /**
     * 1-based position of the highlighted channel, used as the numerator of the counter.
     */
    int selChannelPos = 0;
    /**
     * Debounced category switch. Each highlight bumps lastCatShowing; this runnable re-posts
     * itself every 100 ms and loads the highlighted category only after more than 500 ms pass with
     * no new highlight. With highlights at 0 and 300 ms, the checks from 400 to 800 ms see 100 to
     * 500 ms and wait, and the check near 900 ms sees 600 ms and loads the category of the second
     * highlight.
     */
    Runnable catInfoTimer = new Runnable() {
        @Override
        public void run() {

            try {
                if (SystemClock.uptimeMillis() - lastCatShowing > 500) {
                    dismissCatInfoLayout = true;
                    // The sample image stands in for the list while the user is still scrolling,
                    // and it is hidden as the load starts.
                    sampleImg.setVisibility(View.GONE);
                    try {
                        // First category: clear its loaded channels and the shared channel and EPG
                        // queues, then point the adapter at it and request page 0.
                        if (indexIs == 0) {
                            favoriteClicked = false;
                            Category c = ChannelManager.getCategories().get(0);
                            c.getChannels().clear();
                            Channel.clear();
                            ChannelManager.tvEpgChannels.clear();
                            // Only uncensored categories load directly. A censored one goes
                            // through the PIN dialog, which repeats these steps when the PIN is
                            // correct.
                            if (c.getCensored() == 0) {
                                if (adapter == null)
                                    adapter = new MovieAdapter(
                                            XExoPlayerActivity.this);
                                adapter.setCategory(c);
                                // A page is requested when the server total is unknown (0) or
                                // fewer than one page is loaded. Because the channels were just
                                // cleared, this holds whenever the page size is above zero.
                                if (c.getTotalItems() == 0 || c.getChannels().size() < c.getMaxPageItems()) {
                                    downloadMovieList(c, 0, 1);
                                }
                                adapter.notifyDataSetChanged();
                                chanList.setAdapter(adapter);
                                if (channelsCountTv != null && c != null) {
                                    totalCategoryItems = c.getTotalItems();
                                    // The counter restarts at the first row, with the category's
                                    // total.
                                    channelsCountTv.setText("(" + 1 + "/" + totalCategoryItems + ")");
                                }
                            } else {
                                showLockDialog(c);
                            }
                        }
                        // Favourites: detach the list, clear the shared state and cached
                        // favourites, then fetch them again; getAllFavChannelsTask installs the
                        // favourites adapter when it finishes.
                        if (indexIs == 1) {

                            try {
                                favoriteClicked = true;
                                chanList.setAdapter(null);
                                Channel.clear();
                                ChannelManager.tvEpgChannels.clear();
                                ChannelManager.favoriteChannels.clear();
                                curFavChannels.clear();
                                new getAllFavChannelsTask().execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Positions above 1 are shifted by one because position 1 is favourites.
                        if (indexIs > 1) {
                            favoriteClicked = false;
                            Category c = ChannelManager.getCategories().get(indexIs - 1);
                            c.getChannels().clear();
                            Channel.clear();
                            ChannelManager.tvEpgChannels.clear();
                            if (c.getCensored() == 0) {
                                if (adapter == null)
                                    adapter = new MovieAdapter(
                                            XExoPlayerActivity.this);
                                adapter.setCategory(c);
                                if (c.getTotalItems() == 0 || c.getChannels().size() < c.getMaxPageItems()) {
                                    downloadMovieList(c, 0, 1);
                                }
                                adapter.notifyDataSetChanged();
                                chanList.setAdapter(adapter);
                                if (channelsCountTv != null && c != null) {
                                    totalCategoryItems = c.getTotalItems();
                                    channelsCountTv.setText("(" + 1 + "/" + totalCategoryItems + ")");
                                }
                            } else {
                                showLockDialog(c);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Polling continues only while this debounce chain is live. onItemSelected
                    // starts a new chain only when the sample image is hidden, so one chain runs
                    // at a time.
                    if (!dismissCatInfoLayout) {
                        new Handler().postDelayed(catInfoTimer, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Asks for the parental PIN before opening a censored category. The entry is compared with
     * StalkerProtocol.getParentPassword(). A match loads the category the same way catInfoTimer
     * does and closes the dialog; an empty or wrong PIN shows a toast and leaves the dialog open
     * for another try.
     */
    public void showLockDialog(Category cat) {

        try {
            final Dialog seriesEpDialog = new Dialog(this);
            LayoutInflater li = getLayoutInflater();
            View dialogView = li.inflate(R.layout.lock_dialog, null);

            final EditText reqET = dialogView.findViewById(R.id.lock_et);
            final Button okButton = dialogView.findViewById(R.id.lock_ok_button);
            final Button cancelButton = dialogView.findViewById(R.id.lock_cancel_button);
            seriesEpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            seriesEpDialog.setContentView(dialogView);
            try {
                seriesEpDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();

            }

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Both tests reject only an empty entry; whitespace counts as input.
                    if (!reqET.getText().toString().equals("") && !reqET.getText().toString().isEmpty()) {
                        if (StalkerProtocol.getParentPassword().equals(reqET.getText().toString())) {
                            if (adapter == null)
                                adapter = new MovieAdapter(
                                        XExoPlayerActivity.this);
                            adapter.setCategory(cat);
                            if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems()) {
                                downloadMovieList(cat, 0, 1);
                            }
                            adapter.notifyDataSetChanged();
                            chanList.setAdapter(adapter);
                            if(channelsCountTv != null && cat != null) {
                                totalCategoryItems = cat.getTotalItems();
                                channelsCountTv.setText("("+1+"/"+totalCategoryItems+")");
                            }
                            if (seriesEpDialog.isShowing())
                                seriesEpDialog.dismiss();

                        } else {
                            Toast.makeText(XExoPlayerActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(XExoPlayerActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (seriesEpDialog.isShowing())
                        seriesEpDialog.dismiss();
                }
            });

            seriesEpDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the active network reports that it is connected; no active network gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Width and height as snapped in onCreate, or 0 if no onCreate has run.
     */
    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    TextView curProgDateTime;
    TextView channelNextFullProgram;
    TextView nextProgDateTime;

    /**
     * Builds the screen: background, window flags, display size, listeners and timers. It then
     * clears the shared channel stores and queues the initial download of the categories and the
     * first page. The 1 s progress timer, the 20 s clock and the 1 s surface reveal are all posted
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_x_exo_player);
        try{
            mainBackLayout = findViewById(R.id.top_relative_layout);
            // The background is loaded through Glide into a custom target so it can be set on a
            // layout; a solid settings colour shows while it loads or if it fails.
            Glide.with(this).load(R.drawable.channel_list_background1).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBackLayout.setBackground(resource);
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBackLayout.setBackgroundColor(ContextCompat.getColor(XExoPlayerActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    mainBackLayout.setBackgroundColor(ContextCompat.getColor(XExoPlayerActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }catch (Exception e){
            mainBackLayout.setBackgroundColor(ContextCompat.getColor(XExoPlayerActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        // Keep the screen on, and hide the status bar and action bar for TV use.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();
        HomeActivity.hideActionBar(this);
        execOncePlease = false;
        goTofullScreenByKeyPad = false;
        clickedChannelIndex = 0;
        isInFront = true;
        // Created only once per process, because the field is static.
        if (fav == null)
            fav = new FavouriteDB(this);
        favoriteClicked = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "metrics density: " + metrics.density);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The raw height is snapped to a standard value: anything from 1001 to 1399 becomes 1080
        // and anything from 651 to 799 becomes 720, so a 1032-pixel display reports 1080. Other
        // heights stay as measured.
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + displayHeight);
        if (displayHeight > 1000 && displayHeight < 1400) {
            displayHeight = 1080;
        } else if (displayHeight > 650 && displayHeight < 800) {
            displayHeight = 720;
        }

        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);
        // Width is snapped the same way: 1851 to 1999 becomes 1920 and 1201 to 1349 becomes 1280,
        // and other widths stay as measured.
        if (displayWidth > 1850 && displayWidth < 2000) {
            displayWidth = 1920;
        } else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }
        // Starts the full-screen progress timer, which re-posts itself every 5 s until destroying
        // is set.
        new Handler().postDelayed(timerNumber, 1000);
        // Both bars run from 0 to 100 and are fed percentage values.
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar2 = findViewById(R.id.progressBar2);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);
        utils = new Utilities();
        timeDateFormatHour = new SimpleDateFormat("yyyy-mm-dd hh:mm:ss");
        /* Initialises the view and views */
        videoViewRL = findViewById(R.id.video_view_rl);
        // Any stored value other than "nozapping" turns the black cover on.
        SharedPreferences playerZappingPreferences = getSharedPreferences("ZappingPreferences", 0);
        String playerZapping = playerZappingPreferences.getString("playerzapping", "nozapping");
        if (playerZapping.equals("nozapping"))
            isZappingBlack = false;
        else
            isZappingBlack = true;
        surfaceView = findViewById(R.id.surfaceView);
        Log.d(TAG, "onCreate: " + displayWidth * 9 / 16);
        surfaceView.clearFocus();
        surfaceView.setFocusable(false);
        // Tapping the video toggles between the small window and full screen.
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFullscreen)
                    enterFullscreen();
                else {
                    exitFullscreen();
                }
            }
        });

        // Clock and date header, refreshed every 20 s by setDateTime; if the view is missing, the
        // exception is only logged.
        try {
        vodDateTv = findViewById(R.id.vod_date_time);
        Calendar time = Calendar.getInstance();
        SimpleDateFormat time_format = new SimpleDateFormat("HH:mm");
        SimpleDateFormat currentDate = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
        vodDateTv.setText(time_format.format(time.getTime()) + " | " + currentDate.format(time.getTime()));
        new Handler().postDelayed(setDateTime, 20000);
        }catch (Exception e){
           e.printStackTrace();
        }

        sampleImg = findViewById(R.id.sample_img);

        catsList = findViewById(R.id.cat_list);
        chanList = findViewById(R.id.chan_list);
        shortEPG = findViewById(R.id.short_epg);
        catListLayout = findViewById(R.id.cat_list_layout);
        chanListLayout = findViewById(R.id.chan_list_layout);
        chanCategory = findViewById(R.id.channels_category);
        chanFullCategory = findViewById(R.id.channels_full_category);
        channelsQuality = findViewById(R.id.channels_quality);
        // D-pad right on the category list closes the category panel and moves focus to the first
        // channel. Returning false still lets the list handle the key.
        catsList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            Log.d(TAG, "onKey: calls");

                            chanList.setSelection(0);
                            chanList.requestFocus();
                            catListLayout.setVisibility(View.GONE);
                            Animation movingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                            chanListLayout.startAnimation(movingAnimation);
                            Animation movingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                            catListLayout.startAnimation(movingAnim);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }
        });
        // D-pad right on the channel list opens the guide for the highlighted channel under
        // request code 7. onActivityResult answers that code by replaying the playing channel.
        chanList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            Log.d(TAG, "onKey: calls");
                            if (selectedChannel != null) {
                                Intent i = new Intent(XExoPlayerActivity.this, TvGuideActivity.class);
                                i.putExtra(CURRENT_CHANNEL, selectedChannel);
                                startActivityForResult(i, 7);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }
        });
        // Preview EPG list. It holds at most the current and next program lines and takes no
        // focus.
        epgAdapter = new ArrayAdapter<String>(this, R.layout.text_item1);
        shortEPG.setAdapter(epgAdapter);
        shortEPG.setFocusable(false);
        selChannelText = findViewById(R.id.viewing_channel_text);
        currentChannelProgram = findViewById(R.id.viewing_channel_program);
        currentChannelDesc = findViewById(R.id.viewing_channel_desc);
        channelInfo = findViewById(R.id.channel_info_layout);

        channelFullLogo = findViewById(R.id.channel_full_logo);
        channelFullText = findViewById(R.id.channel_full_name);
        channelFullProgram = findViewById(R.id.channel_full_program);
        curProgDateTime = findViewById(R.id.current_program_date_time);
        channelNextFullProgram = findViewById(R.id.channel_next_full_program);
        nextProgDateTime = findViewById(R.id.next_program_date_time);
        timeShiftLogo = findViewById(R.id.timeshift_logo);
        channelResolutionTv = findViewById(R.id.channel_resolution);
        curProgramDuration = findViewById(R.id.cur_prog_duration);
        channelsCountTv = findViewById(R.id.channels_count);
        timeShiftLogoImg = findViewById(R.id.timeshift_clock_img);
        // The shared static channel stores are emptied so this screen starts from nothing and the
        // initial download refills them.
        ChannelManager.categories.clear();
        Category.clear();
        Channel.clear();
        ChannelManager.censoredMap.clear();
        ChannelManager.tvEpgChannels.clear();
        // Highlighting a category updates both group headers at once; the first row is shown
        // without the separator. After the first call, it starts or extends the catInfoTimer
        // debounce instead of loading at once.
        catsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    TextView textView = view.findViewById(R.id.cat_name);
                    if (textView != null && chanCategory != null && chanFullCategory !=null) {
                        if (position == 0) {
                            chanCategory.setText("Group " + textView.getText().toString());
                            chanFullCategory.setText("Group " + textView.getText().toString());
                        } else {
                            chanCategory.setText("Group" + "  |  " + textView.getText().toString());
                            chanFullCategory.setText("Group" + "  |  " + textView.getText().toString());
                        }
                    }

                    if(execOncePlease == true) {
                        indexIs = position;
                        // While the sample image shows, a debounce chain is already running, so
                        // only its timestamp is bumped; otherwise a new chain is started.
                        if (sampleImg.getVisibility() == View.VISIBLE) {
                            lastCatShowing = SystemClock.uptimeMillis();
                        } else {
                            dismissCatInfoLayout = false;
                            new Handler().postDelayed(catInfoTimer, 100);
                            lastCatShowing = SystemClock.uptimeMillis();
                            sampleImg.setVisibility(View.VISIBLE);
                        }
                    }

                    execOncePlease = true;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        // Clicking a row: in full screen it returns to the window, and during a long press it does
        // nothing. Clicking the channel that is already playing goes full screen once the player
        // is ready; any other channel is tuned.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (isFullscreen) {
                        exitFullscreen();
                    } else {
                        if(onLongClick){

                        }else {
                            if (favoriteClicked) {
                                {
                                    Channel c = curFavChannels.get(position);
                                    playingChannelIndex = position;
                                    // Matching the playing channel: && binds tighter than ||, so
                                    // names that are equal ignoring case match on their own.
                                    // Otherwise the numbers must match and the playing name must
                                    // contain the clicked one; playing "News HD" no. 5 matches a
                                    // clicked "News" no. 5.
                                    if (c!=null && playingChannel!=null && (playingChannel.channelNumber() != null && playingChannel.channelNumber().equalsIgnoreCase(c.channelNumber()) && playingChannel.channelName().toLowerCase().contains(c.channelName().toLowerCase()) || playingChannel.channelName().equalsIgnoreCase(c.channelName()))) {
                                        // A matching channel that is still buffering is left alone
                                        // rather than tuned again.
                                        if (mExoPlayer.getPlaybackState() == Player.STATE_READY) {
                                            enterFullscreen();
                                        } else {
                                            Log.d(TAG, "onItemClick: in else");
                                        }
                                    } else {
                                        Log.d(TAG, "ijkVideoView Fav Starts ");
                                        playChannel(c);
                                    }

                                }
                            } else {
                                // Category mode indexes the adapter's loaded channels. A row past
                                // them is a blank placeholder, and clicking it ends in the catch
                                // below without tuning.
                                Channel c = adapter.getCategory().getChannels().get(position);
                                playingChannelIndex = position;
                                if (c!=null && playingChannel!=null && (playingChannel.channelNumber() != null && playingChannel.channelNumber().equalsIgnoreCase(c.channelNumber()) && playingChannel.channelName().toLowerCase().contains(c.channelName().toLowerCase()) || playingChannel.channelName().equalsIgnoreCase(c.channelName()))) {
                                    if (mExoPlayer.getPlaybackState() == Player.STATE_READY) {
                                        enterFullscreen();
                                    } else {
                                        Log.d(TAG, "onItemClick: in else");
                                    }


                                } else {
                                    Log.d(TAG, "ijkVideoView Starts ");
                                    playChannel(c);
                                }
                            }

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // A long press offers to add the channel to favourites, or to remove it while the
        // favourites list shows; locked channels are refused. Returning false leaves the event
        // unconsumed, and onLongClick, set here, keeps the click that follows from tuning.
        chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onLongClick = true;
                Channel channelObject;
                if(favoriteClicked){
                    channelObject = curFavChannels.get(position);
                }else {
                    channelObject = adapter.getCategory().getChannels().get(position);
                }

                if(channelObject != null) {
                    if (channelObject.isCensored()) {
                        onLongClick = false;
                        Toast.makeText(XExoPlayerActivity.this, "Cannot add lock channel to favorites.", Toast.LENGTH_SHORT).show();
                        return false;
                    } else {

                        selectedChannelName = channelObject.channelName();
                        // The favourites store is keyed by channel id text, not by channel number.
                        selectedChannelNumber = String.valueOf(channelObject.channelId());
                        Log.d(TAG, "onItemLongClick: "+channelObject.channelId());
                        final Dialog favDialog = new Dialog(XExoPlayerActivity.this);
                        LayoutInflater li = getLayoutInflater();
                        View favDialogView = li.inflate(R.layout.app_fav_dialog, null);
                        favDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        favDialog.setContentView(favDialogView);
                        try {
                            favDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final TextView favText = favDialogView.findViewById(R.id.fav_text);
                        final Button okButton = favDialogView.findViewById(R.id.dialog_okay);
                        final Button cancelButton = favDialogView.findViewById(R.id.dialog_cancel);
                        // In favourites mode the dialog removes the channel; in any category it
                        // adds it.
                        if (favoriteClicked) {

                            okButton.setText("Remove");
                            favText.setText("Do you want to remove channel " + selectedChannelName + " from Favorite?");
                            favDialog.setCancelable(false);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // After a removal, the whole store is joined with commas
                                        // and sent to the server, then favourites are fetched
                                        // again to redraw the list. With ids 5 and 9 left the
                                        // string is "5,9"; with none left, an empty string is
                                        // sent.
                                        fav.removeChannel(selectedChannelNumber);
                                        String fav_channels = "";
                                        for (String s : fav.allChannels()) {
                                            fav_channels = fav_channels + s + ",";
                                        }
                                        if (fav_channels.isEmpty()) {
                                            new sendFavChannelsInfoTask().execute("");
                                            new getAllFavChannelsTask().execute();
                                        } else {
                                            // The trailing comma is cut off before sending.
                                            Log.d(TAG, "onClick: " + fav_channels.substring(0, fav_channels.length() - 1));
                                            new sendFavChannelsInfoTask().execute(fav_channels.substring(0, fav_channels.length() - 1));

                                            new getAllFavChannelsTask().execute();
                                        }
                                        onLongClick = false;
                                        if (favDialog.isShowing())
                                            favDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        onLongClick = false;
                                        if (favDialog.isShowing())
                                            favDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            favDialog.show();
                        } else {
                            okButton.setText("Add");
                            favText.setText("Do you want to add channel " + selectedChannelName + " to Favourite?");
                            favDialog.setCancelable(false);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // An id already in the store only shows a toast, and
                                        // nothing is sent.
                                        if (fav.allChannels().contains(selectedChannelNumber)) {
                                            Toast.makeText(getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
                                        } else {
                                            fav.addChannel(selectedChannelNumber);
                                            String fav_channels = "";
                                            for (String s : fav.allChannels()) {
                                                fav_channels = fav_channels + s + ",";
                                            }
                                            Log.d(TAG, "onClick: " + fav_channels.substring(0, fav_channels.length() - 1));
                                            new sendFavChannelsInfoTask().execute(fav_channels.substring(0, fav_channels.length() - 1));
                                        }
                                        onLongClick = false;
                                        if (favDialog.isShowing())
                                            favDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        onLongClick = false;
                                        if (favDialog.isShowing())
                                            favDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            favDialog.show();

                        }
                    }
                }



                return false;
            }
        });

        // Highlighting a row records it as selectedChannel with its 1-based position and starts a
        // background short-EPG fetch for the preview. It also updates the preview name, the
        // counter and the timeshift icon.
        chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Log.d(TAG, "onItemSelected: called");
                    if (favoriteClicked) {
                        selCh = curFavChannels.get(position);
                    } else {
                        Category category = adapter.getCategory();
                        selCh = category.getChannels().get(position);
                    }
                    selectedChannel = selCh;
                    selChannelPos = position + 1;
                    // The fetch runs on its own thread; its result is shown only if this row is
                    // still highlighted when it returns.
                    new Thread(new FetchShortEpgRunnable(XExoPlayerActivity.this, "" + selCh.channelId(), selCh)).start();
                    try {
                        selChannelText.setText(selCh.channelName());
                        if (channelsCountTv != null) {
                            channelsCountTv.setText("(" + selChannelPos + "/" + totalCategoryItems + ")");
                        }
                        if (timeShiftLogoImg != null) {
                            // Any archive value other than "0" shows the timeshift icon.
                            if (!selectedChannel.getArchive().equals("0"))
                                timeShiftLogoImg.setVisibility(View.VISIBLE);
                            else
                                timeShiftLogoImg.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The video surface appears one second after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                surfaceView.setVisibility(View.VISIBLE);
            }
        }, 1000);
        // A null category asks for the genre list and the first page of the first category.
        downloadMovieList(null, 0, 1);
        // Cleared after setup; onDestroy sets it to stop the self-posting timers and to drop late
        // download results.
        destroying = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Whenever the status or navigation bar comes back, it is hidden again two seconds later.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                        || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.hideActionBar(XExoPlayerActivity.this);

                        }
                    }, 2000);


                }
            }
        });

    }

    String timeStart;
    String timeEnd;
    SimpleDateFormat timeDateFormatHour;
    ImageView timeShiftLogoImg;
    ImageView channelFullLogo;
    TextView channelFullText;
    TextView channelFullProgram;
    TextView channelsCountTv;
    TextView chanCategory;
    TextView chanFullCategory;
    TextView channelsQuality;
    ImageView sampleImg;
    TextView vodDateTv;
    /**
     * Shared 12-hour format used by the progress code on the UI thread. EPG start times are parsed
     * with it, so they must read like "08:30 PM"; anything else throws, and that update is
     * skipped.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa");
    /**
     * Refreshes the header clock every 20 s and keeps re-posting until destroying is set. The
     * re-post sits inside the try, so an exception ends the chain.
     */
    Runnable setDateTime = new Runnable() {
        @Override
        public void run() {
            try {
            Calendar time = Calendar.getInstance();
            SimpleDateFormat time_format = new SimpleDateFormat("HH:mm");
            SimpleDateFormat currentDate = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
            if (vodDateTv != null)
                vodDateTv.setText(time_format.format(time.getTime()) + " | " + currentDate.format(time.getTime()));

            if (!destroying)
                    new Handler().postDelayed(setDateTime, 20000);

            }catch (Exception e){
                Log.d("Bala", "Exception in setTime");
            }
        }
    };

    boolean dismissChannelInfoLayout = false;
    /**
     * Hides the full-screen info panel once more than 5 s pass since lastShowing, checking every
     * second; each zap or entry into full screen bumps lastShowing. If the panel is shown at 0 s
     * and bumped at 3 s, it hides at the 9 s check, the first one to see more than 5 s.
     */
    Runnable channelInfoTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastShowing > 5000) {
                    dismissChannelInfoLayout = true;
                    if (channelInfo != null)
                        channelInfo.setVisibility(View.GONE);
                } else {
                    if (!dismissChannelInfoLayout)
                        new Handler().postDelayed(channelInfoTimer, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Switches to full screen: the surface and cover fill the parent with zero margins and focus
     * moves to the surface. Both lists stop taking focus, and the info panel is shown with its
     * auto-hide timer.
     */
    void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();

        videoParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
        videoParams.height = RelativeLayout.LayoutParams.FILL_PARENT;
        videoParams.alignWithParent = true;
        videoParams.leftMargin = 0;
        videoParams.topMargin = 0;
        videoParams.rightMargin = 0;
        surfaceView.setLayoutParams(videoParams);
        surfaceView.setFocusable(true);
        surfaceView.requestFocus();
        RelativeLayout.LayoutParams videoViewRLParams = (RelativeLayout.LayoutParams) videoViewRL.getLayoutParams();

        videoViewRLParams.width = RelativeLayout.LayoutParams.FILL_PARENT;
        videoViewRLParams.height = RelativeLayout.LayoutParams.FILL_PARENT;
        videoViewRLParams.alignWithParent = true;
        videoViewRLParams.leftMargin = 0;
        videoViewRLParams.topMargin = 0;
        videoViewRLParams.rightMargin = 0;
        videoViewRL.setLayoutParams(videoViewRLParams);

        catsList.setFocusable(false);
        chanList.setFocusable(false);
        isFullscreen = true;

        // An already visible panel only gets its timer extended; otherwise one new timer chain
        // starts.
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            channelInfo.setVisibility(View.VISIBLE);
        }
        HomeActivity.hideActionBar(this);
    }

    /**
     * Returns to the small window. The playing row is reselected unless the keypad flag is set,
     * then the surface and cover are sized to 450 x 253 dp at 800 dp from the left and 60 dp from
     * the top. At density 1.5 that is 675 x 379 px at (1200, 90), because each value is truncated.
     */
    void exitFullscreen() {

        if (!goTofullScreenByKeyPad) {
            if (favoriteClicked) {
                if (playingChannelIndex < curFavChannels.size()) {
                    chanList.setSelection(playingChannelIndex);
                }
            } else {
                // The index is checked against the loaded channels so that a row which isn't
                // loaded yet is not selected.
                if (playingChannelIndex < adapter.getCategory().getChannels().size()) {
                    chanList.setSelection(playingChannelIndex);
                }
            }

        }
        goTofullScreenByKeyPad = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();

        videoParams.width = (int) (450 * metrics.density);
        videoParams.height = (int) (253 * metrics.density);
        videoParams.leftMargin = (int) (800 * metrics.density);
        videoParams.topMargin = (int) (60 * metrics.density);
        // Leaving full screen hides the info panel at once.
        channelInfo.setVisibility(View.GONE);
        surfaceView.setLayoutParams(videoParams);
        surfaceView.clearFocus();
        surfaceView.setFocusable(false);
        RelativeLayout.LayoutParams videoViewRLParams = (RelativeLayout.LayoutParams) videoViewRL.getLayoutParams();

        videoViewRLParams.width = (int) (450 * metrics.density);
        videoViewRLParams.height = (int) (253 * metrics.density);
        videoViewRLParams.leftMargin = (int) (800 * metrics.density);
        videoViewRLParams.topMargin = (int) (60 * metrics.density);
        videoViewRL.setLayoutParams(videoViewRLParams);
        catsList.setFocusable(true);
        chanList.setFocusable(true);
        isFullscreen = false;

        // Focus goes back to the channel list so the D-pad moves between rows again.
        chanList.requestFocus();
        HomeActivity.hideActionBar(this);
    }

    /**
     * Tunes a channel; a null channel only clears the full-screen request. A channel without a
     * temporary link plays its URL at once and becomes playingChannel. For a channel with one, the
     * name and logo are drawn now while a background thread resolves the link and hands it to
     * asyncTune, which finishes the tune.
     */
    void playChannel(final Channel channel) {
        if (channel == null) {
            playInFullscreen = false;
            return;
        }
        // Recorded before any other work so that asyncTune can drop a link resolved for a channel
        // the user has since moved away from.
        tuningChannel = channel;
        if (curProgramDuration != null)
            curProgramDuration.setVisibility(View.INVISIBLE);

        if (timeShiftLogo != null) {
            if (!channel.getArchive().equals("0"))
                timeShiftLogo.setVisibility(View.VISIBLE);
            else
                timeShiftLogo.setVisibility(View.GONE);
        }
        Log.d("Bala", "inside play channel " + channel.streamUrl());

        // A pending replay is cancelled so it can't restart an older choice.
        reconnectHandler.removeCallbacks(replayRunnable);
        isErrorOccured = false;
        String stringURL = channel.streamUrl();
        int index = stringURL.indexOf(" ");
        if (index > 0) {
            stringURL = stringURL.substring(index + 1);

        }
        // The text after the space is passed on as the command from which the server makes a
        // temporary URL. playingChannel, the EPG and the play log all wait for asyncTune.
        if (channel.useTmpLink()) {
            channelFullText.setText(channel.channelNumber() + ". " + channel.channelName());
            try {
                if (channel.logoUrl().isEmpty())
                    Picasso.with(this).load(R.drawable.placefinal2).into(channelFullLogo);
                else
                    Picasso.with(this).load(channel.logoUrl()).placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(channelFullLogo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("Bala", "Use temp link ");

            new Thread(new AsyncTuneRunnable(this, stringURL, channel)).start();
            return;
        }
        // Direct path: start the stream first, then record the channel as playing and draw its
        // name and logo.
        playStream(stringURL);
        Log.d("Bala", "ijkVideoView Actually Starts ");
        playingChannel = channel;
        channelFullText.setText(channel.channelNumber() + ". " + channel.channelName());
        try {
            if (channel.logoUrl().isEmpty())
                Picasso.with(this).load(R.drawable.placefinal2).into(channelFullLogo);
            else
                Picasso.with(this).load(channel.logoUrl()).placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(channelFullLogo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (playInFullscreen)
            enterFullscreen();
        Log.d("Bala", "at the end of play channel ");

        // An EPG fetched less than 5 minutes (300000 ms) ago is reused; otherwise a fresh one is
        // fetched on a thread.
        if (channel.epg != null && System.currentTimeMillis() - channel.epg.getCreated().getTime() <= 300000) {
            updateShortEPG2(channel.epg);
        } else {
            new Thread(new FetchShortEpgRunnable2(this, "" + channel.channelId(), channel)).start();
        }
        try {
            // Reports the play to the server in the background, with the channel id and the link
            // id.
            new setLogPlayTask().execute(Integer.valueOf(channel.channelId()), Integer.valueOf(channel.getChannelLinkId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        playInFullscreen = false;
    }

    /**
     * Zaps up one row. At the last loaded row, or at the end of the favourites, it replays the
     * current channel instead of wrapping around.
     */
    void playNextChannel() {
        try {
            if (favoriteClicked) {
                if (playingChannelIndex + 1 < curFavChannels.size()) {
                    playingChannelIndex++;
                    Channel c = curFavChannels.get(playingChannelIndex);
                    playChannel(c);
                } else
                    playChannel(playingChannel);

            } else {
                Category category = adapter.getCategory();
                int size = category.getChannels().size();
                if (playingChannelIndex + 1 < size) {
                    playingChannelIndex++;
                    Log.d(TAG, "playNextChannel: " + playingChannelIndex + " " + currentCategory.getMaxPageItems());
                    Log.d(TAG, "playNextChannel: " + currentCategory.getTitle() + " " + size + " " + currentCategory.getTotalItems());
                    // Stepping onto the last loaded row while the server has more queues the next
                    // page in advance, with page = (index + 1) / page size. With 14 per page and
                    // 28 of 100 loaded, moving the index to 27 requests page 28 / 14 = 2 as the
                    // range (2, 3).
                    if (size < currentCategory.getTotalItems() && playingChannelIndex + 1 == size) {
                        int pos = playingChannelIndex + 1;
                        Log.d(TAG, "playNextChannel: load data..... " + pos + " " + currentCategory.getMaxPageItems());
                        pos /= currentCategory.getMaxPageItems();

                        downloadMovieList(currentCategory, pos, pos + 1);
                    }
                    playChannel(category.getChannels().get(playingChannelIndex));

                } else
                    playChannel(playingChannel);
            }
            // In full screen the info panel shows the new channel, and its hide timer is started
            // or extended.
            if (isFullscreen) {
                if (channelInfo.getVisibility() == View.VISIBLE) {
                    lastShowing = SystemClock.uptimeMillis();
                } else {
                    dismissChannelInfoLayout = false;
                    new Handler().postDelayed(channelInfoTimer, 1000);
                    lastShowing = SystemClock.uptimeMillis();
                    channelInfo.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zaps down one row; at the first row it replays the current channel. Lower rows are already
     * loaded, so no paging is needed.
     */
    void playPrevChannel() {
        try {
            if (favoriteClicked) {
                if (playingChannelIndex - 1 >= 0) {
                    playingChannelIndex--;
                    Channel c = curFavChannels.get(playingChannelIndex);
                    playChannel(c);
                } else
                    playChannel(playingChannel);

            } else {
                Category category = adapter.getCategory();

                if (playingChannelIndex - 1 >= 0) {
                    playingChannelIndex--;
                    playChannel(category.getChannels().get(playingChannelIndex));

                } else
                    playChannel(playingChannel);
            }
            if (isFullscreen) {
                if (channelInfo.getVisibility() == View.VISIBLE) {
                    lastShowing = SystemClock.uptimeMillis();
                } else {
                    dismissChannelInfoLayout = false;
                    new Handler().postDelayed(channelInfoTimer, 1000);
                    lastShowing = SystemClock.uptimeMillis();
                    channelInfo.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * progressBar belongs to the preview panel and is fed by selChProgressBar. progressBar2
     * belongs to the full-screen info and is fed by timerNumber. setProgressBarPlease sets both.
     */
    SeekBar progressBar;
    SeekBar progressBar2;

    /**
     * Fills the preview panel from an EPG. The first two programs go into the short list, and the
     * first also gives the "start - end  name" line and the description. An empty EPG clears the
     * texts and the preview bar, and the bar is then recomputed from this EPG.
     */
    String updateShortEPG(ChannelEPG epg) {
        Vector<ChannelEPG.Program> programs = epg.getPrograms();
        epgAdapter.clear();
        int n = 0;
        String full_epg_text = null;
        String desc = null;
        for (ChannelEPG.Program s : programs) {
            // Only the current and next programs are shown.
            if (n > 1)
                break;
            epgAdapter.add(s.t_time_24 + " - " + s.name);

            if (n == 0) {
                full_epg_text = s.t_time_24 + " - " + s.t_time_to_24 + "     " + s.name;
                desc = s.descr;
            }
            n++;
        }
        epgAdapter.notifyDataSetChanged();
        shortEPG.invalidate();
        if (currentChannelProgram != null && full_epg_text != null)
            currentChannelProgram.setText(full_epg_text);
        else {
            currentChannelProgram.setText("");
            if(progressBar != null)
            progressBar.setProgress(0);
        }
        if (currentChannelDesc != null && desc != null)
            currentChannelDesc.setText(desc);
        else
            currentChannelDesc.setText("");
        selChProgressBar(epg);
        return full_epg_text;

    }

    /**
     * Fills the full-screen info from the playing channel's EPG: current program name and times,
     * next program name and times, plus the same preview fields as updateShortEPG. Missing entries
     * clear their texts. The bars are recomputed from playingChannel's EPG rather than from the
     * argument.
     */
    String updateShortEPG2(ChannelEPG epg) {
        Vector<ChannelEPG.Program> programs = epg.getPrograms();
        epgAdapter.clear();
        int n = 0;
        String full_epg_text = null;
        String desc = null;
        String nextFullText = null;
        String nextProgDateTimeText = null;
        String currentProgDateTime = null;
        String programName = null;
        for (ChannelEPG.Program s : programs) {
            if (n > 1)
                break;
            epgAdapter.add(s.t_time_24 + " - " + s.name);

            if (n == 0) {
                full_epg_text = s.t_time_24 + " - " + s.t_time_to_24 + "     " + s.name;
                desc = s.descr;
                programName = s.name;
                currentProgDateTime = s.t_time_24 + " - " + s.t_time_to_24;
            }
            // The second program is the next one.
            if (1 == n) {
                nextFullText = s.name;
                nextProgDateTimeText = s.t_time_24 + " - " + s.t_time_to_24;
            }

            n++;
        }
        epgAdapter.notifyDataSetChanged();
        shortEPG.invalidate();

        if (channelFullProgram != null && curProgDateTime != null && programName != null && currentProgDateTime != null) {
            channelFullProgram.setText(programName);
            curProgDateTime.setText(currentProgDateTime);
        } else {
            channelFullProgram.setText("");
            curProgDateTime.setText("");
            if(progressBar != null)
            progressBar.setProgress(0);
            if(progressBar2 != null)
            progressBar2.setProgress(0);
        }
        if (channelNextFullProgram != null && nextProgDateTime != null && nextFullText != null && nextProgDateTimeText != null) {
            channelNextFullProgram.setText(nextFullText);
            nextProgDateTime.setText(nextProgDateTimeText);
        } else {
            channelNextFullProgram.setText("");
            nextProgDateTime.setText("");
        }

        if (currentChannelProgram != null && full_epg_text != null)
            currentChannelProgram.setText(full_epg_text);
        else {
            currentChannelProgram.setText("");
        }
        if (currentChannelDesc != null && desc != null)
            currentChannelDesc.setText(desc);
        else
            currentChannelDesc.setText("");
        setProgressBarPlease();
        return full_epg_text;


    }

    /**
     * Sets both bars from how far the playing channel's current program has run. Start and now are
     * both parsed with the hh:mm aa format, so they land on the same base day and their difference
     * is a time of day. The program duration comes from the EPG in seconds.
     */
    private void setProgressBarPlease() {

        try {
            if (playingChannel != null && playingChannel.epg != null && !playingChannel.epg.programs.isEmpty()) {

                Calendar cal = Calendar.getInstance();

                // t_time is the program's start-time text.
                timeStart = String.valueOf(playingChannel.epg.programs.get(0).t_time);

                timeEnd = simpleDateFormat.format(cal.getTime());


                Date time1 = simpleDateFormat.parse(timeStart);

                Date time2 = simpleDateFormat.parse(timeEnd);

                // a program that started PM and is still running after midnight counts backwards from a full day
                if ((timeStart.contains("PM") || timeStart.contains("pm")) && (timeEnd.contains("AM") || timeEnd.contains("am"))) {
                    // Across midnight the plain difference is negative, so start minus now is
                    // taken and subtracted from a full day. A start of 11:30 PM and a time now of
                    // 12:15 AM give 23 h 15 min, and 86400 - 83700 = 2700 s, so 45 minutes have
                    // run.
                    long difference = time1.getTime() - time2.getTime();

                    long different = difference;

                    long hoursInMilli = 1000 * 60 * 60;
                    long minutesInMilli = 1000 * 60;
                    long secondsInMilli = 1000;

                    // Splitting into hours, minutes and seconds and adding them back only
                    // truncates the difference to whole seconds.
                    long elapsedHours = different / hoursInMilli;
                    different = different % hoursInMilli;

                    long elapsedMinutes = different / minutesInMilli;
                    different = different % minutesInMilli;

                    long elapsedSeconds = different / secondsInMilli;

                    long HH = TimeUnit.HOURS.toSeconds(elapsedHours);

                    long MM = TimeUnit.MINUTES.toSeconds(elapsedMinutes);

                    long SS = elapsedSeconds;


                    long finalHH = 24 * 3600;

                    long finalCompleted = HH + MM + SS;
                    long totalElapsedSeconds = finalHH - finalCompleted;

                    long duration = playingChannel.epg.programs.get(0).duration;
                    // Seconds to milliseconds, kept for the minutes label below.
                    duration = duration * 1000;
                    curProgramDurationIs = duration;

                    int currentDuration = (int) (totalElapsedSeconds * 1000);
                    int totalDuration = (int) duration;

                    // Elapsed and total time, both in milliseconds, go to getProgressPercentage,
                    // and its result is set on both bars.
                    int progressProBa = utils.getProgressPercentage(currentDuration, totalDuration);
                    progressBar.setProgress(progressProBa);
                    progressBar2.setProgress(progressProBa);


                } else {

                    // Same day: elapsed time is now minus start. A start of 08:30 PM and a time
                    // now of 09:15 PM give 2700 s, compared with a 3600 s duration as 2,700,000
                    // and 3,600,000 ms.
                    long difference = time2.getTime() - time1.getTime();

                    long different = difference;

                    long hoursInMilli = 1000 * 60 * 60;
                    long minutesInMilli = 1000 * 60;
                    long secondsInMilli = 1000;

                    long elapsedHours = different / hoursInMilli;
                    different = different % hoursInMilli;

                    long elapsedMinutes = different / minutesInMilli;
                    different = different % minutesInMilli;

                    long elapsedSeconds = different / secondsInMilli;

                    long HH = TimeUnit.HOURS.toSeconds(elapsedHours);

                    long MM = TimeUnit.MINUTES.toSeconds(elapsedMinutes);

                    long SS = elapsedSeconds;
                    final long totalElapsedSeconds = HH + MM + SS;

                    long duration = playingChannel.epg.programs.get(0).duration;
                    duration = duration * 1000;
                    curProgramDurationIs = duration;

                    int currentDuration = (int) (totalElapsedSeconds * 1000);
                    int totalDuration = (int) duration;

                    int progressProBa = utils.getProgressPercentage(currentDuration, totalDuration);
                    progressBar.setProgress(progressProBa);
                    progressBar2.setProgress(progressProBa);


                }

                // The minutes label is shown only once a duration is known; playChannel hides it
                // at each tune.
                if (curProgramDuration != null) {
                    curProgramDuration.setVisibility(View.VISIBLE);
                    curProgramDuration.setText(TimeUnit.MILLISECONDS.toMinutes(curProgramDurationIs) + " Min");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Runs every 5 s for the life of the screen. When the playing program's end-time text equals
     * the current hh:mm aa time, it fetches the EPG again so the next program moves to the top. It
     * then recomputes only the full-screen bar, progressBar2. The match holds for every tick
     * within that minute.
     */
    Runnable timerNumber = new Runnable() {
        @Override
        public void run() {
            try {
                if (playingChannel != null) {
                    if (playingChannel.epg != null && !playingChannel.epg.programs.isEmpty()) {
                        Calendar cal = Calendar.getInstance();
                        if(playingChannel.epg.programs.get(0).t_time_to.equalsIgnoreCase(simpleDateFormat.format(cal.getTime()))){
                            new Thread(new FetchShortEpgRunnable2(XExoPlayerActivity.this, "" + playingChannel.channelId(), playingChannel)).start();

                        }
                        timeStart = String.valueOf(playingChannel.epg.programs.get(0).t_time);
                        timeEnd = simpleDateFormat.format(cal.getTime());
                        Date time1 = simpleDateFormat.parse(timeStart);
                        Date time2 = simpleDateFormat.parse(timeEnd);
                        // Same midnight rule as in setProgressBarPlease: a PM start seen from an
                        // AM clock counts back from a full day.
                        if ((timeStart.contains("PM") || timeStart.contains("pm")) && (timeEnd.contains("AM") || timeEnd.contains("am"))) {
                            long difference = time1.getTime() - time2.getTime();

                            long different = difference;

                            long hoursInMilli = 1000 * 60 * 60;
                            long minutesInMilli = 1000 * 60;
                            long secondsInMilli = 1000;

                            long elapsedHours = different / hoursInMilli;
                            different = different % hoursInMilli;

                            long elapsedMinutes = different / minutesInMilli;
                            different = different % minutesInMilli;

                            long elapsedSeconds = different / secondsInMilli;

                            long HH = TimeUnit.HOURS.toSeconds(elapsedHours);

                            long MM = TimeUnit.MINUTES.toSeconds(elapsedMinutes);

                            long SS = elapsedSeconds;
                            final long finalHH = 24 * 3600;

                            final long finalCompleted = HH + MM + SS;
                            final long totalElapsedSeconds = finalHH - finalCompleted;

                            long duration = playingChannel.epg.programs.get(0).duration;
                            duration = duration * 1000;
                            curProgramDurationIs = duration;

                            // Here the elapsed seconds are turned into milliseconds in the call
                            // below, after the cast.
                            int currentDuration = (int) (totalElapsedSeconds);

                            int totalDuration = (int) duration;

                            int progressProBa = utils.getProgressPercentage(currentDuration * 1000, totalDuration);


                            progressBar2.setProgress(progressProBa);


                        } else {

                            long difference = time2.getTime() - time1.getTime();

                            long different = difference;

                            long hoursInMilli = 1000 * 60 * 60;
                            long minutesInMilli = 1000 * 60;
                            long secondsInMilli = 1000;

                            long elapsedHours = different / hoursInMilli;
                            different = different % hoursInMilli;

                            long elapsedMinutes = different / minutesInMilli;
                            different = different % minutesInMilli;

                            long elapsedSeconds = different / secondsInMilli;

                            long HH = TimeUnit.HOURS.toSeconds(elapsedHours);

                            long MM = TimeUnit.MINUTES.toSeconds(elapsedMinutes);

                            long SS = elapsedSeconds;
                            final long totalElapsedSeconds = HH + MM + SS;

                            long duration = playingChannel.epg.programs.get(0).duration;
                            duration = duration * 1000;
                            curProgramDurationIs = duration;

                            int currentDuration = (int) totalElapsedSeconds;

                            int totalDuration = (int) duration;

                            int progressProBa = utils.getProgressPercentage(currentDuration * 1000, totalDuration);

                            progressBar2.setProgress(progressProBa);

                        }
                        if (curProgramDuration != null) {
                            curProgramDuration.setVisibility(View.VISIBLE);
                            curProgramDuration.setText(TimeUnit.MILLISECONDS.toMinutes(curProgramDurationIs) + " Min");
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The re-post sits outside the try, so an exception inside doesn't stop the timer;
            // only destroying does.
            if (!destroying) {
                new Handler().postDelayed(timerNumber, 5000);
            }
        }
    };


    /**
     * Recomputes only the preview bar from the given EPG, using the same arithmetic as
     * setProgressBarPlease. It also overwrites the shared timeStart, timeEnd and
     * curProgramDurationIs that the full-screen code uses.
     */
    private void selChProgressBar(ChannelEPG epg) {
        try {

            if (epg != null && !epg.programs.isEmpty()) {

                Calendar cal = Calendar.getInstance();

                timeStart = String.valueOf(epg.programs.get(0).t_time);

                timeEnd = simpleDateFormat.format(cal.getTime());


                Date time1 = simpleDateFormat.parse(timeStart);

                Date time2 = simpleDateFormat.parse(timeEnd);

                // A PM start with an AM clock is treated as running over midnight.
                if ((timeStart.contains("PM") || timeStart.contains("pm")) && (timeEnd.contains("AM") || timeEnd.contains("am"))) {
                    long difference = time1.getTime() - time2.getTime();

                    long different = difference;

                    long hoursInMilli = 1000 * 60 * 60;
                    long minutesInMilli = 1000 * 60;
                    long secondsInMilli = 1000;

                    long elapsedHours = different / hoursInMilli;
                    different = different % hoursInMilli;

                    long elapsedMinutes = different / minutesInMilli;
                    different = different % minutesInMilli;

                    long elapsedSeconds = different / secondsInMilli;

                    long HH = TimeUnit.HOURS.toSeconds(elapsedHours);

                    long MM = TimeUnit.MINUTES.toSeconds(elapsedMinutes);

                    long SS = elapsedSeconds;


                    long finalHH = 24 * 3600;

                    long finalCompleted = HH + MM + SS;
                    long totalElapsedSeconds = finalHH - finalCompleted;

                    long duration = epg.programs.get(0).duration;
                    duration = duration * 1000;
                    curProgramDurationIs = duration;

                    int currentDuration = (int) (totalElapsedSeconds * 1000);
                    int totalDuration = (int) duration;

                    int progressProBa = utils.getProgressPercentage(currentDuration, totalDuration);
                    progressBar.setProgress(progressProBa);


                } else {

                    long difference = time2.getTime() - time1.getTime();

                    long different = difference;

                    long hoursInMilli = 1000 * 60 * 60;
                    long minutesInMilli = 1000 * 60;
                    long secondsInMilli = 1000;

                    long elapsedHours = different / hoursInMilli;
                    different = different % hoursInMilli;

                    long elapsedMinutes = different / minutesInMilli;
                    different = different % minutesInMilli;

                    long elapsedSeconds = different / secondsInMilli;

                    long HH = TimeUnit.HOURS.toSeconds(elapsedHours);

                    long MM = TimeUnit.MINUTES.toSeconds(elapsedMinutes);

                    long SS = elapsedSeconds;
                    final long totalElapsedSeconds = HH + MM + SS;

                    long duration = epg.programs.get(0).duration;
                    duration = duration * 1000;
                    curProgramDurationIs = duration;

                    int currentDuration = (int) totalElapsedSeconds;

                    int totalDuration = (int) duration;

                    int progressProBa = utils.getProgressPercentage(currentDuration * 1000, totalDuration);
                    progressBar.setProgress(progressProBa);

                }

                if (curProgramDuration != null) {
                    curProgramDuration.setVisibility(View.VISIBLE);
                    curProgramDuration.setText(TimeUnit.MILLISECONDS.toMinutes(curProgramDurationIs) + " Min");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request 100 reloads the initial categories if none are stored. Request 7, the guide, marks
     * the screen as in front and replays playingChannel, because onPause released the player when
     * the guide opened.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        Log.d(TAG, "onActivityResult req=" + req + ", res=" + res);
        if (req == 100) {
            if (ChannelManager.getCategories().isEmpty())
                downloadMovieList(null, 0, 1);
        } else if (req == 7) {
            isInFront = true;
            playChannel(playingChannel);
        }
    }

    /**
     * Stores the connecting state and marks it as unread; both flags are static.
     */
    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
        isConnectRead = false;
    }

    /**
     * Remote keys: in full screen, up zaps to the next row and down to the previous one; in the
     * window, left toggles the category panel. Back first hides the info panel, then leaves full
     * screen; in the window it closes the category panel or else finishes. Keys not consumed here
     * go on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (isFullscreen) {
                playNextChannel();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (isFullscreen) {
                playPrevChannel();
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (!isFullscreen) {
                if (catListLayout.getVisibility() == View.VISIBLE) {

                    catListLayout.setVisibility(View.GONE);
                    Animation movingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                    chanListLayout.startAnimation(movingAnimation);
                    Animation movingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                    catListLayout.startAnimation(movingAnim);
                } else {
                    catListLayout.setVisibility(View.VISIBLE);
                    Animation movingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
                    chanListLayout.startAnimation(movingAnimation);
                    Animation movingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
                    catListLayout.startAnimation(movingAnim);
                    catsList.requestFocus();
                }
            }
        }


        // Back is checked separately after the other keys, which don't return, so up, down and
        // left also reach super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullscreen) {
                if (channelInfo.getVisibility() == View.VISIBLE) {
                    channelInfo.setVisibility(View.GONE);
                    return true;
                }
                exitFullscreen();
                return true;
            } else {
                // Closing the category panel also moves the channel selection back to the first
                // row.
                if (catListLayout.getVisibility() == View.VISIBLE) {
                    try {
                        Log.d(TAG, "onKey: calls");

                        chanList.setSelection(0);
                        chanList.requestFocus();
                        catListLayout.setVisibility(View.GONE);
                        Animation movingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_out);
                        chanListLayout.startAnimation(movingAnimation);
                        Animation movingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                        catListLayout.startAnimation(movingAnim);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // With no panel open, back finishes the screen and still reaches
                    // super.onKeyDown below.
                    finish();
                }
            }


        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * True when any network the system lists is in the CONNECTED state; a missing service or list
     * gives false.
     */
    public boolean isConnectingToInternet(Context _context) {
        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Queues a page range of a category, or the initial genre load when the category is null,
     * unless an equal request is already queued, then tries to start the queue. Ranges are page
     * numbers worked out as position / page size, so (2, 3) is the third page of that category.
     */
    public void downloadMovieList(com.zalvetec.stalkercurve.Category category, int start, int end) {
        DownloadItem newItem = new DownloadItem(category, start, end);
        boolean found = false;
        for (DownloadItem item : downloads) {
            if (item.equals(newItem)) {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }
        if (!found) {
            downloads.add(newItem);
        }
        dequeueDownload();
    }

    /**
     * Starts the queue head unless the queue is empty or a download is running. The head stays in
     * the queue until onMovieListDownloaded removes it, so a request added in the meantime waits
     * behind it.
     */
    void dequeueDownload() {
        if (downloads.isEmpty())
            return;
        if (gettingMovieList)
            return;
        DownloadItem downloadItem = downloads.get(0);
        gettingMovieList = true;
        // Cancel only sets a flag that the old task checks between auth retries; it doesn't stop a
        // request in progress.
        if (currentDownloadTask != null)
            currentDownloadTask.Cancel();
        currentDownloadTask = new DownloadMovieList(XExoPlayerActivity.this, downloadItem.cat, downloadItem.start, downloadItem.end);
        currentDownloadTask.execute();
    }

    /**
     * Stops the downloads and the player before the activity goes away.
     */
    @Override
    public void onDestroy() {


        // Set first, so the timers that post themselves again stop and late download results are
        // ignored.
        destroying = true;
        if (currentDownloadTask != null) {
            currentDownloadTask.cancel(true);
        }
        currentDownloadTask = null;
        if (currentDownloadThread != null && currentDownloadThread.isAlive()) {
            currentDownloadThread.stop();
        }
        currentDownloadThread = null;
        releasePlayer();
        super.onDestroy();

    }

    /**
     * Handles a finished download on the UI thread. It updates the counter and either creates the
     * channel adapter on the first load, auto-playing the first channel once, or refreshes the
     * existing one. It then pops the finished request, starts the next and begins the queued EPG
     * chain. It also runs when doInBackground gave up, which keeps the queue moving.
     */
    public void onMovieListDownloaded(Category category) {
        if (destroying) {
            return;
        }
        try {
            Log.d(TAG, "onMovieListDownloaded: called...");

            if (channelsCountTv != null) {
                channelsCountTv.setText("(" + selChannelPos + "/" + totalCategoryItems + ")");

            }

            if (adapter == null) {
                Log.d(TAG, "onMovieListDownloaded: called..... adapter if");
                // After the initial load the category is null, so the first stored category stands
                // in, and its first channel is auto-played once.
                if (category == null && !ChannelManager.getCategories().isEmpty()) {
                    category = ChannelManager.getCategories().get(0);
                    if (executeIfOnlyOnce) {
                        try {
                            if (category != null) {
                                playingChannelIndex = 0;
                                Channel channel = category.getChannels().get(0);
                                if (channel != null) {
                                    playChannel(channel);
                                }
                            }
                            executeIfOnlyOnce = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                    // The adapter is created only when a category is known.
                    if (category != null) {
                        adapter = new MovieAdapter(XExoPlayerActivity.this);
                        adapter.setCategory(category);
                        chanList.setAdapter(adapter);
                    }
            } else {
                adapter.notifyDataSetChanged();
                // Before KitKat the adapter is reattached and the last row requested through
                // getItemId is selected again; later versions just redraw.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int lastId = adapter.getLastId();

                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastId);
                } else
                    chanList.invalidate();
            }
            // The finished request is the head, so it is removed by position before the next one
            // starts.
            downloads.remove(0);
            gettingMovieList = false;
            dequeueDownload();

            try {

                // Starts one EPG chain: a single channel number is taken from the shared queue,
                // and each FetchShortEpgRunnable3 takes the next one when it finishes, so the
                // fetches run one after another.
                if (!ChannelManager.tvEpgChannels.isEmpty()) {
                    String chNumberIs = ChannelManager.tvEpgChannels.poll();
                    Log.d(TAG, "onMovieListDownloaded: dequeue the channels epg: "+chNumberIs);

                    if (chNumberIs != null && chNumberIs != "null") {
                        Channel channel = Channel.lookupChannelByNumber(chNumberIs);
                        if (channel != null)
                            new Thread(new FetchShortEpgRunnable3(this, "" + channel.channelId(), channel)).start();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            StalkerProtocol.getLastError();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one channel's short EPG on a background thread for the category list. It caches the
     * EPG on the channel, sets the row's program text ("No Epg." when the EPG is empty) and its
     * progress, and redraws the adapter on the UI thread. It then starts the same runnable for the
     * next queued channel number; a null EPG ends the chain.
     */
    class FetchShortEpgRunnable3 implements Runnable {
        XExoPlayerActivity context;
        String cmd;
        Channel ch;
        ChannelEPG epg;

        public FetchShortEpgRunnable3(XExoPlayerActivity context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {
            try {
                epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                if (epg == null)
                    return;
                // Channel fields are written from this thread, and the UI reads them on its next
                // redraw.
                ch.epg = epg;
                Vector<ChannelEPG.Program> programs = epg.getPrograms();
                if(!programs.isEmpty()) {
                    ch.setChCurrentProgram(programs.get(0).name);

                }else {
                    ch.setChCurrentProgram("No Epg.");
                }

                AllChProgressBar(epg, ch);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                try {

                    // fetch the next queued channel's EPG one at a time
                    if (!ChannelManager.tvEpgChannels.isEmpty()) {
                        String chNumberIs = ChannelManager.tvEpgChannels.poll();
                        Log.d(TAG, "run: chNumberIs: "+chNumberIs);

                        if (chNumberIs != null && chNumberIs != "null") {
                            Channel channel = Channel.lookupChannelByNumber(chNumberIs);

                            // Each link starts the next on a fresh thread.
                            new Thread(new FetchShortEpgRunnable3(context, "" + channel.channelId(), channel)).start();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches EPG for the playing channel and refreshes the full-screen info on the UI thread while
     * it still plays. A null EPG leaves the old text in place.
     */
    class FetchShortEpgRunnable2 implements Runnable {
        XExoPlayerActivity context;
        String cmd;
        Channel ch;
        ChannelEPG epg;

        public FetchShortEpgRunnable2(XExoPlayerActivity context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {

            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
            if (epg == null)
                return;
            // The EPG is cached on the channel even if the channel is no longer playing, so a
            // later tune within 5 minutes can reuse it.
            ch.epg = epg;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check is by reference, so only the very Channel object now playing
                    // counts; for any other channel the result stays only in the cache.
                    String epgText = ch == playingChannel ? updateShortEPG2(epg) : null;
                    if (ch == playingChannel && epgText != null) {
                        Log.d(TAG, "run: fetch short epg    ");
                    }
                }
            });
        }
    }

    /**
     * Fetches EPG for the highlighted row and refreshes the preview panel while the row is still
     * highlighted. A null EPG leaves the old text in place.
     */
    class FetchShortEpgRunnable implements Runnable {
        XExoPlayerActivity context;
        String cmd;
        Channel ch;
        ChannelEPG epg;

        public FetchShortEpgRunnable(XExoPlayerActivity context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
            if (epg == null)
                return;
            ch.epg = epg;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Results for rows the user has passed over stay cached on their channel
                    // without touching the preview.
                    String epgText = ch == selectedChannel ? updateShortEPG(epg) : null;
                    if (ch == playingChannel && epgText != null) {
                        Log.d(TAG, "run: fetch short epg    ");
                    }
                }
            });
        }
    }

    /**
     * Called through publishProgress once the genres are stored. The first call fills the category
     * list, sets the group headers to the first category, opens the category panel and focuses its
     * first row. Later calls create the channel adapter if none exists, or refresh it while a
     * download is running.
     */
    public void onMoviesListUpdate(Category category) {
        if (catsListEmpty) {
            catsList.setAdapter(new ChannelCustomArrayAdapter1(XExoPlayerActivity.this, ChannelManager.getCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;
            try {
                if(ChannelManager.getCategoriesString() != null && chanCategory != null && chanFullCategory != null) {
                    chanCategory.setText("Group" + "  |  " + ChannelManager.getCategoriesString().get(0));
                    chanFullCategory.setText("Group" + "  |  " + ChannelManager.getCategoriesString().get(0));
                }
            } catch (Exception e){
                e.printStackTrace();
            }


            catListLayout.setVisibility(View.VISIBLE);
            Animation movingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tvlist_zoom_in);
            chanListLayout.startAnimation(movingAnimation);
            Animation movingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
            catListLayout.startAnimation(movingAnim);
            catsList.requestFocus();
            catsList.setSelection(0);
        } else {

            // A null category means the initial load, so the first stored category is used.
            if (category == null) {
                category = ChannelManager.getCategories().get(0);
            }
            if (adapter == null && category != null) {
                adapter = new MovieAdapter(XExoPlayerActivity.this);
                adapter.setCategory(category);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int lastId = adapter.getLastId();

                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastId);

                } else
                    chanList.invalidate();
            }
        }

    }

    /**
     * Only marks the screen as in front; playback comes back when something tunes again, such as
     * the guide's result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isInFront = true;
    }

    /**
     * Releases the player and reports the stop to the server whenever the screen leaves the
     * foreground. isInFront is cleared first, so a tune that finishes later doesn't start
     * playback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            isInFront = false;

            releasePlayer();
            new setLogStopTask().execute();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isGettingMovieList() {
        return gettingMovieList;
    }
    /**
     * Finishes a temporary-link tune on the UI thread. The result is dropped when another channel
     * has been requested since, or when the protocol's last error is non-zero. Otherwise it plays
     * the URL, records the channel as playing, and handles full screen, the EPG and the play log
     * as playChannel does.
     */
    public void asyncTune(Channel channel, String streamUrl)
    {
        Log.d(TAG, "asyncTune: "+streamUrl);
        if (channel != tuningChannel)
            return;
        // On failure the pending full-screen request is cleared, and the previous stream keeps
        // playing.
        if(StalkerProtocol.getLastError() != 0)
        {
            playInFullscreen = false;
            return;
        }
        playStream(streamUrl);
        playingChannel = channel;

        if (playInFullscreen)
            enterFullscreen();
        if (channel.epg != null && System.currentTimeMillis() - channel.epg.getCreated().getTime() <= 300000) {
            updateShortEPG2(channel.epg);
        } else {
            new Thread(new FetchShortEpgRunnable2(this, "" + channel.channelId(), channel)).start();
        }
        try {
            new setLogPlayTask().execute(Integer.valueOf(channel.channelId()), Integer.valueOf(channel.getChannelLinkId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        playInFullscreen = false;
    }
    /**
     * Resolves a temporary stream URL for a channel off the UI thread. It logs in when there is no
     * auth or the last attempt got a 403, asks the server for a temporary URL from the command,
     * and posts the result, which may be empty, to asyncTune.
     */
    class AsyncTuneRunnable implements Runnable {
        XExoPlayerActivity context;
        String cmd;
        String streamUrl = "";
        Channel ch;

        public AsyncTuneRunnable(XExoPlayerActivity context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {
            streamUrl = "";
            boolean failed_auth = false;
            int auth_failed = 0;
            do {
                // Login: fetch a bearer, store it, then load the profiles. Error 2 with stored
                // credentials triggers a username and password login and a second profile load;
                // any other failure leaves the loop, and an empty URL is posted.
                if (failed_auth == true || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int error = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (error == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                            error = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                            if (error == 0)
                                error = 0;
                            else
                                break;
                        } else
                            break;
                    } else if (error != 0)
                        break;
                }
                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                urlRetry = 1;

                // An empty URL is requested up to two more times: urlRetry goes from 1 to 2 after
                // the second call, and the third call sees 2 > 1 and stops, for three calls in
                // all.
                while (streamUrl.isEmpty()) {
                    Log.d(TAG, "run: send request again. " + urlRetry);
                    streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                    if (urlRetry > 1)
                        break;
                    else
                        urlRetry++;
                }
                // A 403 allows exactly one more pass with a fresh login: an auth_failed of 0
                // passes the test, and 1 doesn't.
                if (StalkerProtocol.getLastError() == 403 && auth_failed+1 < 2)
                {
                    failed_auth = true;
                    auth_failed++;
                }else{
                    failed_auth = false;
                }
            }while(failed_auth);
            // The result goes back through the UI thread because asyncTune touches views and the
            // player.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }
            });
        }
    }
    /**
     * Works out a list row's program progress and duration label on an EPG thread and stores them
     * on the channel for getView. It uses the same arithmetic as setProgressBarPlease but writes
     * none of the activity's time fields.
     */
    private void AllChProgressBar(ChannelEPG epg,Channel channel) {
        try {

            if (epg != null && !epg.programs.isEmpty()) {

                Calendar cal = Calendar.getInstance();
                // Runs on the EPG fetch threads, so it doesn't share the UI timer's formatter.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa");

                String timeStart = String.valueOf(epg.programs.get(0).t_time);

                String timeEnd = simpleDateFormat.format(cal.getTime());

                Date time1 = simpleDateFormat.parse(timeStart);

                Date time2 = simpleDateFormat.parse(timeEnd);

                if ((timeStart.contains("PM") || timeStart.contains("pm")) && (timeEnd.contains("AM") || timeEnd.contains("am"))) {
                    long difference = time1.getTime() - time2.getTime();

                    long different = difference;

                    long hoursInMilli = 1000 * 60 * 60;
                    long minutesInMilli = 1000 * 60;
                    long secondsInMilli = 1000;

                    long elapsedHours = different / hoursInMilli;
                    different = different % hoursInMilli;

                    long elapsedMinutes = different / minutesInMilli;
                    different = different % minutesInMilli;

                    long elapsedSeconds = different / secondsInMilli;

                    long HH = TimeUnit.HOURS.toSeconds(elapsedHours);

                    long MM = TimeUnit.MINUTES.toSeconds(elapsedMinutes);

                    long SS = elapsedSeconds;


                    long finalHH = 24 * 3600;

                    long finalCompleted = HH + MM + SS;
                    long totalElapsedSeconds = finalHH - finalCompleted;

                    long duration = epg.programs.get(0).duration;
                    duration = duration * 1000;

                    int currentDuration = (int) (totalElapsedSeconds * 1000);
                    int totalDuration = (int) duration;

                    int progressProBa = utils.getProgressPercentage(currentDuration, totalDuration);
                    channel.setChCurrentProgramProgress(progressProBa);
                    // The label is the duration in whole minutes plus " min.", so 3,600,000 ms
                    // gives "60 min.".
                    channel.setChCurrentProgramDuration(TimeUnit.MILLISECONDS.toMinutes(totalDuration) +" min.");

                } else {

                    long difference = time2.getTime() - time1.getTime();

                    long different = difference;

                    long hoursInMilli = 1000 * 60 * 60;
                    long minutesInMilli = 1000 * 60;
                    long secondsInMilli = 1000;

                    long elapsedHours = different / hoursInMilli;
                    different = different % hoursInMilli;

                    long elapsedMinutes = different / minutesInMilli;
                    different = different % minutesInMilli;

                    long elapsedSeconds = different / secondsInMilli;

                    long HH = TimeUnit.HOURS.toSeconds(elapsedHours);

                    long MM = TimeUnit.MINUTES.toSeconds(elapsedMinutes);

                    long SS = elapsedSeconds;
                    final long totalElapsedSeconds = HH + MM + SS;

                    long duration = epg.programs.get(0).duration;
                    duration = duration * 1000;

                    int currentDuration = (int) totalElapsedSeconds;

                    int totalDuration = (int) duration;

                    int progressProBa = utils.getProgressPercentage(currentDuration * 1000, totalDuration);

                    channel.setChCurrentProgramProgress(progressProBa);
                    channel.setChCurrentProgramDuration(TimeUnit.MILLISECONDS.toMinutes(totalDuration)+" min.");

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Builds the player on demand: adaptive track selection, default buffering, extension
     * renderers preferred, video scaled to fit and drawn into surfaceView. playStream calls it
     * whenever the player is null, so after releasePlayer the next tune builds a fresh player with
     * these listeners.
     */
    private void initExoPlayer() {
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        mTrackSelector = new DefaultTrackSelector(trackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER), mTrackSelector, loadControl);
        mExoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        mExoPlayer.setVideoSurfaceView(surfaceView);
        mExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Ready: drop the black cover and show the resolution and the quality label for
                // the video width, with "  HEVC" appended when the channel name contains HEVC.
                if (playbackState == Player.STATE_READY) {
                    if (videoViewRL != null)
                        videoViewRL.setVisibility(View.GONE);
                    if (mExoPlayer != null && channelResolutionTv != null) {
                        try {
                            videoResolutionIs = mExoPlayer.getVideoFormat().width + " x " + mExoPlayer.getVideoFormat().height;
                            channelResolutionTv.setText(videoResolutionIs);
                            try {
                                if (playingChannel != null) {
                                    String quality = StalkerProtocol.getChannelQuality(mExoPlayer.getVideoFormat().width);
                                    String qualityText = playingChannel.channelName().contains("HEVC") ? quality + "  HEVC" : quality;
                                    channelsQuality.setText(qualityText);
                                } else {
                                    channelsQuality.setText(StalkerProtocol.getChannelQuality(mExoPlayer.getVideoFormat().width));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Replays the playing channel on its first error and briefly flashes the info panel. A
            // second error with no rendered frame in between shows an offline toast and resets the
            // count, so a later error is retried again. Because of the post-increment, 0 < 1
            // retries and leaves 1, and then 1 < 1 fails.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.d(TAG, "onPlayerError: called " + retryPlayer);
                if (mExoPlayer != null && playingChannel != null) {
                    // retry the channel once before reporting it offline
                    if (retryPlayer++ < 1) {
                        if (channelInfo.getVisibility() == View.GONE) {
                            channelInfo.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    channelInfo.setVisibility(View.GONE);
                                }
                            }, 2000);
                        }
                        playChannel(playingChannel);
                    } else {
                        retryPlayer = 0;
                        Toast toast = Toast.makeText(XExoPlayerActivity.this, "This stream is currently offline. Proceed to another channel.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }
        });
        // First frame: reset the error count, drop the cover and catalogue the tracks.
        mExoPlayer.addVideoListener(new SimpleExoPlayer.VideoListener() {
            @Override
            public void onRenderedFirstFrame() {
                Log.e(TAG, "play");
                retryPlayer = 0;
                if (videoViewRL != null)
                    videoViewRL.setVisibility(View.GONE);
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
                analyzeTracks(mappedTrackInfo);
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

            }
        });
    }

    /**
     * Rebuilds the three track lists from the selector's mapped info. Each track of each group of
     * each renderer is filed by renderer type: audio labelled by language, video by bitrate, and
     * text by language with CEA-608 captions left out. Null info leaves all three lists empty.
     */
    private void analyzeTracks(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        exoSubtitleTrackClasses = new ArrayList<>();
        exoAudioTrackClasses = new ArrayList<>();
        exoVideoTrackClasses = new ArrayList<>();
        if (mappedTrackInfo == null)
            return;
        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                TrackGroup group = trackGroups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    Format format = group.getFormat(trackIndex);
                    int rendererType = mExoPlayer.getRendererType(rendererIndex);
                    if (rendererType == C.TRACK_TYPE_AUDIO) {
                        audioRenderIndex = rendererIndex;
                        exoAudioTrackClasses.add(new ExoTrackClass(groupIndex, trackGroups, rendererIndex, format.language));
                    } else if (rendererType == C.TRACK_TYPE_VIDEO) {
                        videoRenderIndex = rendererIndex;
                        exoVideoTrackClasses.add(new ExoTrackClass(groupIndex, trackGroups, rendererIndex, String.valueOf(format.bitrate)));
                    } else if (rendererType == C.TRACK_TYPE_TEXT && !format.sampleMimeType.equals("application/cea-608")) {
                        subtitleRenderIndex = rendererIndex;
                        exoSubtitleTrackClasses.add(new ExoTrackClass(groupIndex, trackGroups, rendererIndex, format.language));
                    }
                }
            }
        }
        // placeholder entry at the top of the subtitle list
        if (exoSubtitleTrackClasses.size() > 0)
            exoSubtitleTrackClasses.add(0, new ExoTrackClass(-1, null, -1, "dddddd"));
        mTracksReady = true;
    }

    /**
     * Starts a URL: it shows the cover if black zapping is on, builds the player if needed, stops
     * the old stream and prepares a source chosen by the last path segment. A URL with no path
     * segment gives null there; the exception is caught and nothing is prepared.
     */
    public final void playStream(String streamUrl) {
        try {
            if (isZappingBlack && videoViewRL != null)
                videoViewRL.setVisibility(View.VISIBLE);
            if (mExoPlayer == null)
                initExoPlayer();
            mExoPlayer.stop();
            // Each stream gets a fresh OkHttp-backed data source with the app's user agent.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter,
                    new OkHttpDataSourceFactory(new OkHttpClient(), Util.getUserAgent(this, "com.zalvetec.stalkercurve")));
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setTsExtractorFlags(9);
            String lastPathSegment = Uri.parse(streamUrl).getLastPathSegment();
            BaseMediaSource mediaSource;
            // The query is not part of the last path segment, so ".../live/index.m3u8?t=1" checks
            // "index.m3u8" and goes to HLS. A segment holding "mpd" goes to DASH, and anything
            // else is read progressively.
            if (lastPathSegment.contains("m3u8") || lastPathSegment.contains("m3u")
                    || lastPathSegment.contains("M3U8") || lastPathSegment.contains("M3U")) {
                DefaultHlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory();
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(hlsExtractorFactory).createMediaSource(Uri.parse(streamUrl));
            } else if (lastPathSegment.contains("mpd") || lastPathSegment.contains("MPD")) {
                mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(streamUrl));
            } else {
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(streamUrl));
            }
            // In the background the source is built but not prepared.
            if (isInFront) {
                mExoPlayer.prepare(mediaSource);
                mExoPlayer.setPlayWhenReady(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and frees the player and drops the reference, so the next playStream builds a new one.
     */
    public void releasePlayer() {
        if (mExoPlayer != null) {
            mExoPlayer.stop();
            mExoPlayer.release();
            mExoPlayer = null;
        }
    }

    /**
     * Lists from the last analyzeTracks; null before the first rendered frame.
     */
    public ArrayList<ExoTrackClass> getSubtitleTracks() {
        return exoSubtitleTrackClasses;
    }

    public ArrayList<ExoTrackClass> getAudioTracks() {
        return exoAudioTrackClasses;
    }

    public ArrayList<ExoTrackClass> getVideoTracks() {
        return exoVideoTrackClasses;
    }

    /**
     * Selector of the current player, replaced each time the player is rebuilt.
     */
    public DefaultTrackSelector getTrackSelector() {
        return mTrackSelector;
    }

    /**
     * Channel-list adapter over one category that pages channels in lazily. getCount reports the
     * server's total rather than the loaded count, so unloaded rows exist. Asking for one queues
     * the page that holds it and shows a blank row until onMovieListDownloaded redraws.
     */
    class MovieAdapter extends BaseAdapter {

        /**
         * Last position requested through getItemId; before KitKat it is used to restore the
         * selection after reattaching the adapter.
         */
        private	int lastId = -1;

        public MovieAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }


        private Context context;
        private LayoutInflater inflater;

        Category cat;
        public void setCategory(Category category)
        {
            cat = category;
            // Also records the category as the activity's currentCategory, for paging in
            // playNextChannel.
            currentCategory = category;
        }
        public Category getCategory()
        {
            return cat;
        }

        public int getLastId() {
            return lastId;
        }
        @Override
        public int getCount() {
            return cat.getTotalItems();
        }

        /**
         * Returns the loaded channel, or null for a negative position or an unloaded one. For an
         * unloaded one the page is queued: with 14 per page, position 30 queues page 30 / 14 = 2
         * as (2, 3). The "*" category and all others apply the same paging test.
         */
        @Override
        public Object getItem(int position) {

            if(position < 0)
                return null;
            if(cat.getId().equalsIgnoreCase("*")) {
                if(position >= cat.getChannels().size() && position < cat.getTotalItems())
                {
                    int pos = position;
                    pos /= cat.getMaxPageItems();
                    Log.d(TAG, "getItem: if "+pos);
                    downloadMovieList(cat,pos,pos + 1);
                    return null;
                }
            }else if(position >= cat.getChannels().size() && position < cat.getTotalItems()){
                int pos = position;
                pos /= cat.getMaxPageItems();
                Log.d(TAG, "getItem: another if "+pos);
                downloadMovieList(cat,pos,pos + 1);
                return null;
            }
            return cat.getChannels().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Before KitKat, looking up the item here also triggers paging for the row.
            lastId = position;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getItem(lastId);
            }
            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.text_item55,
                        parent, false);

            View row = convertView;
            TextView textView = row.findViewById(R.id.chan_name);
            TextView chanNumberTv = row.findViewById(R.id.chan_number);
            ImageView imageView  = row.findViewById(R.id.chan_logo);
            ImageView imageViewLock  = row.findViewById(R.id.movie_lock);
            TextView chanEpgTv = row.findViewById(R.id.chan_epg);

            SeekBar chProgressBar = row.findViewById(R.id.ch_progressBar);
            TextView durationTV = row.findViewById(R.id.prog_duration);

            // Unloaded rows queue their page and are blanked. Loaded rows show the name, number,
            // logo, lock, current program, its progress and its duration.
            if(cat.getId().equalsIgnoreCase("*"))
            {
                if(position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                    int pos = position;
                    pos /= cat.getMaxPageItems();
                    Log.d(TAG, "getView: if "+position+" "+cat.getMaxPageItems());
                    downloadMovieList(cat,pos,pos + 1);
                    textView.setText("");

                    chanNumberTv.setText("");
                    chanEpgTv.setText("");
                    chProgressBar.setProgress(0);
                    durationTV.setText("");
                }else {
                    Channel movie = cat.getChannels().get(position);
                    textView.setText(movie.channelName());
                    // The number is shown only when one is present.
                    if(movie.channelNumber() != null && !movie.channelNumber().isEmpty()) {
                        chanNumberTv.setVisibility(View.VISIBLE);
                        chanNumberTv.setText("" + movie.channelNumber());
                    }

                    movie.getArchive().equals("0");

                    try {
                        if(movie.logoUrl().isEmpty())
                            Picasso.with(XExoPlayerActivity.this).load(R.drawable.placefinal2).into(imageView);
                        else
                            Picasso.with(XExoPlayerActivity.this).load(movie.logoUrl()).placeholder(R.drawable.placefinal2).into(imageView);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if (movie.isCensored()) {
                        imageViewLock.setVisibility(View.VISIBLE);
                    } else {
                        imageViewLock.setVisibility(View.GONE);
                    }

                    if(!movie.getChCurrentProgram().isEmpty() && movie.getChCurrentProgram() != null) {
                        chanEpgTv.setText("  - " +movie.getChCurrentProgram());
                    }else {
                        chanEpgTv.setText("  - No Epg");
                    }

                    // Negative progress is drawn as 0.
                    if(movie.getChCurrentProgramProgress() < 0){
                        chProgressBar.setProgress(0);
                    }else {
                        chProgressBar.setProgress(movie.getChCurrentProgramProgress());
                    }

                    if(!movie.getChCurrentProgramDuration().isEmpty() && movie.getChCurrentProgramDuration() != null){
                        durationTV.setText(movie.getChCurrentProgramDuration());
                    }else {
                        durationTV.setText("");
                    }

                }
            }else if(position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                int pos = position;
                pos /= cat.getMaxPageItems();
                Log.d(TAG, "getView: else "+pos);
                downloadMovieList(cat,pos,pos + 1);
                textView.setText("");
                chanNumberTv.setText("");
                chanEpgTv.setText("");
                chProgressBar.setProgress(0);
                durationTV.setText("");
            } else {
                Channel movie = cat.getChannels().get(position);
                textView.setText(movie.channelName());
                if(movie.channelNumber() != null && !movie.channelNumber().isEmpty()) {
                    chanNumberTv.setVisibility(View.VISIBLE);
                    chanNumberTv.setText(""+movie.channelNumber());
                }

                movie.getArchive().equals("0");

                try {
                    if(movie.logoUrl().isEmpty())
                        Picasso.with(XExoPlayerActivity.this).load(R.drawable.placefinal2).into(imageView);
                    else
                        Picasso.with(XExoPlayerActivity.this).load(movie.logoUrl()).placeholder(R.drawable.placefinal2).into(imageView);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (movie.isCensored()) {
                    imageViewLock.setVisibility(View.VISIBLE);
                } else {
                    imageViewLock.setVisibility(View.GONE);
                }


                if(!movie.getChCurrentProgram().isEmpty() && movie.getChCurrentProgram() != null) {
                    chanEpgTv.setText("  - " +movie.getChCurrentProgram());
                }else {
                    chanEpgTv.setText("  - No Epg");
                }

                if(movie.getChCurrentProgramProgress() < 0){
                    chProgressBar.setProgress(0);
                }else {
                    chProgressBar.setProgress(movie.getChCurrentProgramProgress());
                }

                if(!movie.getChCurrentProgramDuration().isEmpty() && movie.getChCurrentProgramDuration() != null){
                    durationTV.setText(movie.getChCurrentProgramDuration());
                }else {
                    durationTV.setText("");
                }
            }
            return row;
        }
    }


    /**
     * Background download of one queue request. It first makes sure there is a login, then either
     * loads a page range of the given category or, with no category, loads the genre list, stores
     * it, publishes progress so the category list fills, and loads the first category's range.
     * onPostExecute hands the category to onMovieListDownloaded whatever the outcome.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        XExoPlayerActivity context;
        int start;
        int end;
        Category cat;
        boolean canceled;

        /**
         * Sets a flag that is checked only where the loop decides whether to repeat after a 403.
         */
        public void Cancel() {
            canceled = true;
        }

        public DownloadMovieList(XExoPlayerActivity context, Category cat, int start, int end) {
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
        }

        @Override
        protected String doInBackground(String... args) {

            context.gettingMovieList = true;
            boolean failed_auth = false;
            int auth_failed = 0;
            do {
                // Same login sequence as AsyncTuneRunnable; a failure returns null, which still
                // reaches onPostExecute.
                if (failed_auth == true || StalkerThread.getAuth() == null) {
                    String mac = StalkerThread.getMac();
                    String link = StalkerThread.getHost();
                    String auth = StalkerProtocol.getBearer(mac, link);
                    StalkerThread.setAuth(auth);
                    int error = StalkerProtocol.getProfiles(mac, link, auth, context);
                    if (error == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (StalkerProtocol.doAuth(mac, link, auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                            error = StalkerProtocol.getProfiles(mac, link, auth, context);
                            if (error == 0)
                                error = 0;
                            else
                                return null;
                        } else
                            return null;
                    } else if (error != 0)
                        return null;
                }
                if (cat != null) {
                    Vector<Channel> movies;
                    Log.d(TAG, "doInBackground: "+start + " "+end+cat.getTitle());
                    movies = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                    catChannelsRetry = 1;
                    // Empty pages are fetched again up to four more times: the counter runs from 1
                    // to 4, and the fifth call sees 4 > 3 and stops.
                    while (movies.isEmpty()) {
                        Log.e(TAG, "doInBackground: empty result "+start + " "+end + " "+catChannelsRetry);
                        movies = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                        if (catChannelsRetry > 3) {
                            break;
                        } else
                            catChannelsRetry++;
                    }
                    try {
                        // Counter total, written from the background thread.
                        totalCategoryItems = cat.getTotalItems();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    cat.getTitle().equalsIgnoreCase("ALL");
                } else {
                    Vector<Category> categories = StalkerProtocol.getGenres(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                    // A 403 on the genre list allows up to two more passes with a fresh login: an
                    // auth_failed of 0 or 1 passes the test, and 2 doesn't. Category requests
                    // never set failed_auth, so they make one pass.
                    if (StalkerProtocol.getLastError() == 403 && auth_failed+1 < 3)
                    {
                        failed_auth = true;
                        auth_failed++;
                    }else
                        failed_auth = false;
                    // An empty genre list ends the pass with nothing stored.
                    if (!categories.isEmpty())
                    {
                        ChannelManager.updateCategories(categories, context);
                        // publishProgress runs onMoviesListUpdate on the UI thread while this
                        // thread goes on to the first category's channels.
                        publishProgress(args);
                        Log.d(TAG, "doInBackground: "+start + " "+end);
                        if (!ChannelManager.getCategories().isEmpty())
                        {
                            Vector<Channel> movies;
                            movies = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), ChannelManager.getCategories().get(0), start, end);
                            channelsRetry = 1;
                            while (movies.isEmpty()) {
                                Log.e(TAG, "doInBackground: empty result "+start + " "+end + " "+channelsRetry);
                                movies = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), ChannelManager.getCategories().get(0), start, end);
                                if (channelsRetry > 3) {
                                    break;
                                } else
                                    channelsRetry++;
                            }
                            try {
                                totalCategoryItems = ChannelManager.getCategories().get(0).getTotalItems();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // Returns straight after the first category, without another pass.
                            return null;
                        }

                    }
                }
            }while(failed_auth && !canceled);

            return null;
        }

        @Override
        protected final void onProgressUpdate(String... progress) {
            context.onMoviesListUpdate(cat);
        }


        @Override
        protected final void onPostExecute(String result) {
            context.onMovieListDownloaded(cat);
        }

    }


    /**
     * Same EPG chain as FetchShortEpgRunnable3, but it redraws the favourites adapter.
     * getAllFavChannelsTask starts it, and each link starts the next.
     */
    class FetchShortEpgRunnable55 implements Runnable {
        XExoPlayerActivity context;
        String cmd;
        Channel ch;
        ChannelEPG epg;

        public FetchShortEpgRunnable55(XExoPlayerActivity context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {
            try {
                epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                if (epg == null)
                    return;
                ch.epg = epg;
                Vector<ChannelEPG.Program> programs = epg.getPrograms();
                if(!programs.isEmpty()) {
                    ch.setChCurrentProgram(programs.get(0).name);

                }else {
                    ch.setChCurrentProgram("No Epg.");
                }

                AllChProgressBar(epg, ch);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(customeFavoriteAdapter != null)
                            customeFavoriteAdapter.notifyDataSetChanged();
                    }
                });
                try {

                    if (!ChannelManager.tvEpgChannels.isEmpty()) {
                        String chNumberIs = ChannelManager.tvEpgChannels.poll();
                        Log.d(TAG, "run: chNumberIs: "+chNumberIs);

                        if (chNumberIs != null && chNumberIs != "null") {
                            Channel channel = Channel.lookupChannelByNumber(chNumberIs);

                            new Thread(new FetchShortEpgRunnable55(context, "" + channel.channelId(), channel)).start();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One queue request. Two initial loads (null category) are equal whatever their range;
     * otherwise the category id (ignoring case), start and end must all match. A null category
     * never matches a non-null one.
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
                if (item.cat == null && this.cat == null)
                    return true;
                return (item.cat != null && this.cat != null && item.cat.getId().equalsIgnoreCase(this.cat.getId()) && item.start == start && item.end == end);
            } else
                return false;
        }
    }



    /**
     * Favourites adapter, created fresh by each run of getAllFavChannelsTask.
     */
    CustomeFavoriteAdapter55 customeFavoriteAdapter;
    /**
     * Reports to the server that TV playback stopped; its arguments are ignored.
     */
    public class setLogStopTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... chNumber) {

            try {
                StalkerProtocol.setTvStopLog(StalkerThread.getMac(),StalkerThread.getHost(),StalkerThread.getAuth());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Reports a play; it expects exactly two arguments, the channel id and then the link id.
     */
    public class setLogPlayTask extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... chNumber) {

            try {
                StalkerProtocol.setTvPlayLog(StalkerThread.getMac(), StalkerThread.getHost(),StalkerThread.getAuth(),chNumber[0],chNumber[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Sends the comma-joined string of favourite ids given as the only argument.
     */
    public class sendFavChannelsInfoTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... favChannelString) {

            try {
                StalkerProtocol.sendFavChannels(StalkerThread.getMac(),StalkerThread.getHost(),StalkerThread.getAuth(),favChannelString[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Fetches favourites on a background thread, replacing curFavChannels and the shared store.
     * Then, on the UI thread, it installs a new favourites adapter, starts the EPG chain for
     * queued channels and resets the counter to the favourites count.
     */
    public class getAllFavChannelsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... str) {

            try {
                // The field is swapped from the background thread; on an exception the previous
                // vector stays in place.
                curFavChannels = StalkerProtocol.getAllFavChannels(StalkerThread.getMac(),StalkerThread.getHost(),StalkerThread.getAuth());
                ChannelManager.updateFavoriteChannels(curFavChannels);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result){
                // A fresh adapter over the fetched vector replaces whatever the list was showing.
                customeFavoriteAdapter = new CustomeFavoriteAdapter55(XExoPlayerActivity.this, R.layout.text_item55, curFavChannels);
                customeFavoriteAdapter.notifyDataSetChanged();
                chanList.setAdapter(customeFavoriteAdapter);

            try {
                if (!ChannelManager.tvEpgChannels.isEmpty()) {
                    String chNumberIs = ChannelManager.tvEpgChannels.poll();
                    Log.d(TAG, "onMovieListDownloaded: dequeue the channels epg: " + chNumberIs);

                    if (chNumberIs != null && chNumberIs != "null") {
                        Channel channel = Channel.lookupChannelByNumber(chNumberIs);
                        String strChID = "";
                        if (channel != null) {
                            strChID = "" + channel.channelId();
                            new Thread(new FetchShortEpgRunnable55(XExoPlayerActivity.this, strChID, channel)).start();
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The counter restarts at the first favourite.
            if(channelsCountTv != null && curFavChannels != null) {
                totalCategoryItems = curFavChannels.size();
                channelsCountTv.setText("("+1+"/"+totalCategoryItems +")");
            }
            }
    }

}
