/*
 * Full-screen live TV player that takes a starting channel and its category from the launching
 * intent, fills currentChannels from ChannelManager and plays streams in an IjkVideoView with
 * fixed request headers. Each tune slides up a bottom overlay with logo, name, number and short
 * EPG, and a one-second polling runnable hides it again. The OK key opens a reused dialog listing
 * one category's channels, and the left and right keys cycle through categories. Missing pages of
 * a category are fetched one at a time through a request queue. Buffering stalls, errors and
 * stream ends schedule replayRunnable, and channels that need a temporary link are resolved on a
 * worker thread before asyncTune plays them.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Most state here is plain fields read and written on the UI thread. The exceptions are
 * DownloadMovieList, which appends to currentChannels, and FetchShortEpgRunnable, which stores
 * Channel.epg, because both do that work off the UI thread.
 */
public class MainChannelsPlayer extends Activity{
    IjkVideoView videoView;
    ListView chanList;
    /**
     * Holds the channels of the category the dialog list shows, and up/down stepping uses the same
     * indexing as playingChannelIndex. getCategoryChannels and the dialog's left and right keys
     * clear and refill it. DownloadMovieList also appends to it from its worker thread, and the
     * synchronized methods of Vector keep those single calls atomic.
     */
    Vector<Channel> currentChannels = new Vector<Channel>();
    Channel playingChannel;
    /**
     * playingChannelIndex is -1 until onCreate copies the index from the intent. After that, a
     * click in the list, the up key and the down key move it, and playNextChannel and
     * playPrevChannel treat it as a position in currentChannels.
     */
    int playingChannelIndex = -1, clickedChannelIndex = 0;
    Channel selectedChannel;
    Category currentCategory;
    TextView numberView;
    ImageView channelFullLogo;
    View channelInfo;
    TextView channelFullText;
    TextView channelFullProgram;
    TextView channelFullNumber;
    TextView channelFullEPG;
    TextView selectedChannelEpgTV;
    TextView categoryListNameIs;
    DisplayMetrics metrics;
    boolean tabletSize;
    /**
     * Set by the error listener and cleared by every play call. While it is set, onCompletion does
     * not queue its own 200 ms replay on top of the 4 s replay the error already queued.
     */
    boolean isErrorOccured;
    /**
     * Uptime in milliseconds when the channel overlay was last shown or refreshed.
     * channelInfoTimer hides the overlay once more than 5 s have passed since this value, so
     * writing it again keeps the overlay up longer.
     */
    long lastShowing;
    /**
     * Uptime of the last input in the channel dialog (open, click, selection change, category
     * change). dialogTimer closes the dialog more than 6 s after it.
     */
    long saveLastShowing;
    /**
     * Set at the end of onCreate and returned by getInstance. onDestroy clears it only if it still
     * points to this activity, so a newer player's reference survives when an older one is
     * destroyed.
     */
    static MainChannelsPlayer currentInstance;
    DownloadMovieList currentDownloadTask;
    Thread currentDownloadThread;
    long listItemRowId;

    /**
     * True from the moment dequeueDownload starts a DownloadMovieList until onMovieListDownloaded
     * handles its result. While it is true, queued page requests wait, so at most one download
     * task runs at a time.
     */
    boolean gettingMovieList;
    /**
     * Treated as seconds: timeShiftLeftRightTimer multiplies it by 1000 to get the seek position
     * in milliseconds.
     */
    int actualMediaLength;
    /**
     * Title of the category the playing channel came from, or "All" when category index 0 is
     * active. When the dialog closes without a channel being picked, the list is restored to this
     * category.
     */
    String currentActiveCategory;
    int currentChannelIndex;
    /**
     * Category title the dialog is showing while the user browses with left and right. It starts
     * as currentActiveCategory each time the dialog opens, and it is the key used to look up the
     * current index before stepping.
     */
    String channelsCategoryIs;
    /**
     * Category index the dialog is on. The value 0 makes a clicked channel's category count as
     * "All" rather than the channel's own category.
     */
    int selectedCategoryIndexIs;
    int listItemPostion;
    Dialog episodeDialog;
    static boolean isConnectRead;
    static boolean isConnecting;

    TextView tsCurrentTime;
    TextView tsMainChannelName;
    TextView tsMainDate;
    TextView tsMainTime;

    /**
     * Screen size in pixels, shared statically through getScreenWidth and getScreenHeight.
     * onCreate snaps near-standard sizes to exact values.
     */
    static int displayHeight;
    static int displayWidth;
    final String TAG = "MainChannelsPlayer";

    LinearLayout timeShiftLayout;
    long lastTimeShiftShowing;

    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        tabletSize = getResources().getBoolean(R.bool.isTablet);

        metrics=new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "onCreate: " + metrics.densityDpi + " " + metrics.density + " " + metrics.widthPixels + " " + metrics.heightPixels);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Smart TVs and other devices get different player layouts. The same isItSmartTv test
        // later chooses the dialog layout and the row layout, so the view ids looked up below must
        // exist in both variants.
        if(HomeActivity.isItSmartTv(uiModeManager, metrics.densityDpi)){
            setContentView(R.layout.channels_player);
        }else{
            setContentView(R.layout.channels_box_player);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        MainChannelsPlayer.this.getWindow().getDecorView().setSystemUiVisibility(8);

        ActionBar ab = MainChannelsPlayer.this.getActionBar();
        if(ab != null)
            ab.hide();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HomeActivity.hideActionBar(MainChannelsPlayer.this);
        }

        // Resets the time-shift counter, the dialog-click flag and the category index on every
        // creation, so values from an earlier run are not carried over.
        timeCounterUp = 0;
        clockImage = findViewById(R.id.clock_image);
        timeShiftLayout = findViewById(R.id.channels_info_timeshift);
        tsCurrentTime = findViewById(R.id.ts_current_time);
        tsMainChannelName = findViewById(R.id.ts_channel_name);
        tsMainDate = findViewById(R.id.ts_main_date);
        tsMainTime = findViewById(R.id.ts_main_time);

        channelListDilaogChannelClicked = false;
        goTofullScreenByKeyPad = false;
        clickedChannelIndex = 0;
        selectedCategoryIndexIs = -1;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.d(TAG, "metrics density: " + metrics.density);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + displayHeight);

        // Snaps heights near the two common panel sizes. For example, a reported 1200 becomes 1080
        // and 700 becomes 720, while 900 or 1440 stay as reported.
        if(displayHeight > 1000 && displayHeight < 1400) {
            // full hd
            displayHeight = 1080;
        }
        else if(displayHeight > 650 && displayHeight < 800){
            // HD
            displayHeight = 720;
        }

        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);
        // Width uses its own windows. For example, 1900 becomes 1920 and 1300 becomes 1280;
        // anything outside 1851–1999 or 1201–1349 is kept unchanged.
        if(displayWidth > 1850 && displayWidth < 2000) {
            // FHD
            displayWidth = 1920;
        }else if(displayWidth > 1200 && displayWidth < 1350){
            displayWidth = 1280;
        }

        // The channel dialog is built once and reused for every OK press. chanList lives inside
        // it, so the adapter can be attached and refreshed while the dialog is hidden.
        episodeDialog = new Dialog(this);
        episodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(HomeActivity.isItSmartTv(uiModeManager, metrics.densityDpi)){
            episodeDialog.setContentView(R.layout.channel_list_dialog);
        }else{
            episodeDialog.setContentView(R.layout.channel_box_list_dialog);
        }
        chanList = episodeDialog.findViewById(R.id.vodpluslis1);
        categoryListNameIs = episodeDialog.findViewById(R.id.category_list_name);
        selectedChannelEpgTV = episodeDialog.findViewById(R.id.channel_full_epg1);
        // A click plays the channel at that row of currentChannels, which at that moment holds the
        // dialog's category. Setting channelListDilaogChannelClicked stops the dialog's close
        // paths from restoring the previous category list.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    channelListDilaogChannelClicked = true;
                    saveLastShowing = SystemClock.uptimeMillis();

                    TextView channelName = view.findViewById(R.id.dialog_channel_name);
                    String name = channelName.getText().toString();
                    Channel ch = currentChannels.get(position);

                    // Category index 0 is handled as the "All" list. Any other index records the
                    // clicked channel's own category so the list can be restored to it later.
                    if(selectedCategoryIndexIs == 0){
                        currentActiveCategory = "All";
                    }else{
                        currentActiveCategory = ch.channelCategory();
                    }

                    // From here on, up and down step through the category just browsed in the
                    // dialog.
                    playingChannelIndex = position;
                    Log.d(TAG, "onItemClick:  " + currentActiveCategory + " " + selectedCategoryIndexIs);

                    // If the overlay is already visible, only its timestamp is refreshed so it
                    // stays longer. Otherwise a new one-second poll is started before sliding it
                    // up. Starting the poll only in the hidden case keeps at most one
                    // channelInfoTimer chain running per showing.
                    if (channelInfo.getVisibility() == View.VISIBLE) {
                        lastShowing = SystemClock.uptimeMillis();
                    } else {
                        dismissChannelInfoLayout = false;
                        new Handler().postDelayed(channelInfoTimer, 1000);
                        lastShowing = SystemClock.uptimeMillis();
                        Animation slideUp = AnimationUtils.loadAnimation(MainChannelsPlayer.this, R.anim.bottom_up);
                        channelInfo.startAnimation(slideUp);
                        channelInfo.setVisibility(View.VISIBLE);
                    }

                    playChannel(ch);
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

        if(channelInfo.getVisibility() == View.VISIBLE){
            lastShowing = SystemClock.uptimeMillis();
        }else{
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            channelInfo.startAnimation(slideUp);
            channelInfo.setVisibility(View.VISIBLE);
        }

        videoView.clearFocus();
        videoView.setFocusable(false);
        // The info listener is attached on each prepare, so the player instance that is actually
        // running reports buffering and rendering events.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                        switch (what) {

                            // Starting to buffer arms a replay 20 s later. For example, if
                            // buffering starts at t=0 and ends at t=8 s, the BUFFERING_END case
                            // below removes the pending replay and playback continues untouched.
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_START: {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //we started to buffer , restart the player if it takes too long
                                        reconnectHandler.postDelayed(replayRunnable, 20000);
                                    }
                                });
                                break;
                            }
                            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                            // The first video or audio frame, or the end of buffering, cancels any
                            // replay armed by buffering or by an earlier error.
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_END: {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //playback is running , let's remove the pending player restart
                                        reconnectHandler.removeCallbacks(replayRunnable);
                                    }
                                });
                                break;
                            }
                        }
                        Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + extra);
                        return false;
                    }
                });
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {

                // After an error, the channel is replayed 4 s later. The flag keeps the completion
                // callback from queuing a second, quicker replay.
                isErrorOccured = true;
                reconnectHandler.postDelayed(replayRunnable, 4000);

                // Briefly flashes the overlay for 2 s when it was hidden, so the viewer sees which
                // channel is reconnecting.
                if (channelInfo.getVisibility() == View.GONE) {
                    channelInfo.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            channelInfo.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
                Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);
                // The Handler is created inside runOnUiThread, so the 3 s delayed re-hide of the
                // system bars also runs on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                HomeActivity.hideActionBar(MainChannelsPlayer.this);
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
                Log.d("CHANNEL", "\n\n========= onCompletion");
                // A stream that ends without an error is replayed after 200 ms, which keeps a live
                // channel running when its connection closes normally.
                if (!isErrorOccured)
                    reconnectHandler.postDelayed(replayRunnable, 200);
            }
        });

        // Intent extras read here: index of the channel within its list, row id and list position
        // of the category, and the Channel object itself.
        currentChannelIndex = getIntent().getExtras().getInt("currentChannelIndex");
        listItemRowId = getIntent().getExtras().getLong("listItemRowId");
        listItemPostion = getIntent().getExtras().getInt("listItemPosition");
        Channel ch = (Channel) getIntent().getExtras().getSerializable("currentChannelObj");

        Log.d(TAG, "onCreate: " + listItemPostion);

        // The caller's list position is used directly as the category index, with 0 meaning the
        // "All" list.
        selectedCategoryIndexIs = listItemPostion;

        if(selectedCategoryIndexIs == 0){
            currentActiveCategory = "All";
        }else{
            currentActiveCategory = ch.channelCategory();
        }

        // The list has to be filled before playingChannelIndex is set, so the index refers to the
        // refreshed currentChannels.
        getCategoryChannels(listItemRowId, listItemPostion, currentActiveCategory);

        playingChannelIndex = currentChannelIndex;

        if(ch != null && playingChannel != null){
            if((playingChannel.channelNumber() != null && playingChannel.channelNumber().equalsIgnoreCase(ch.channelNumber())) || playingChannel.channelName().equalsIgnoreCase(ch.channelName())){
                videoView.start();
            }
        }

        Log.d(TAG, "onCreate: " + ch.getArchiveDuration());
        playChannel(ch);
        destroying = false;
        // Published only after the first play call has been issued, so getInstance callers find a
        // player that already has a channel tuning.
        currentInstance = this;

        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            final Handler handler = new Handler();
                            final Runnable r = new Runnable() {
                                public void run() {
                                }
                            };
                            handler.postDelayed(r, 2000);

                        }
                    }
                });

    }

    /**
     * Reuses the existing adapter if there is one, empties currentChannels, and refills it either
     * from the full channel list ("All", taken as category 0) or from the named category. Only the
     * category argument affects the result; the row id and position are only logged. If an
     * exception occurs, it is printed and the list may be left empty.
     */
    private void getCategoryChannels(long listItemRowId, int listItemPostion, String currentActiveCategory) {
        try {
            if(adapter == null){
                adapter = new MovieAdapter(this);
            }
            currentChannels.clear();

            Log.d(TAG, "getCategoryChannels: " + listItemRowId + " " + listItemPostion + " " + currentActiveCategory);

            // "All" is matched ignoring case. Both the channel-click handler and onCreate produce
            // exactly that string for category index 0.
            if (currentActiveCategory.equalsIgnoreCase("All")) {
                currentCategory = ChannelManager.getCategories().get(0);
                // setCategory also writes currentCategory. DownloadMovieList compares its category
                // against currentCategory, so that write decides whether fetched pages reach
                // currentChannels.
                adapter.setCategory(currentCategory);
                currentChannels.addAll(ChannelManager.getChannelList());
            } else {
                currentCategory = ChannelManager.getNamedCategory(currentActiveCategory);
                adapter.setCategory(currentCategory);

                for(Channel mChannel: currentCategory.getChannels()){
                    currentChannels.add(mChannel);
                }
            }

            adapter.notifyDataSetChanged();
            chanList.setAdapter(adapter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network, getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Plays a URL directly with the same two request headers as playChannel. It does not change
     * playingChannel or the overlay, so a later replay goes back to the channel that was last
     * tuned normally.
     */
    void playTimeShiftChannel(String url){
        Log.d("Bala", "inside play channel ");

        isErrorOccured = false;
        if (videoView.isPlaying())
            videoView.stopPlayback();

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

        videoView.setVideoURI(Uri.parse(url), headers);
        videoView.start();

    }

    /**
     * Tunes a channel. It cancels any pending replay, records the channel as the one being tuned,
     * trims the command to its URL, then either hands off to the temporary-link thread or starts
     * playback directly and fills the overlay. A null channel does nothing.
     */
    void playChannel(Channel ch) {

        if (ch == null)
            return;

        // Without this removal, a replay armed for the previous channel could fire after the
        // switch and tune away from the new one.
        reconnectHandler.removeCallbacks(replayRunnable);

        Log.d("Bala", "inside play channel ");

        isErrorOccured = false;
        // asyncTune compares results against this value, so a temporary link resolved for an
        // earlier channel is discarded once the user has moved on.
        tuningChannel = ch;
        String url = ch.streamUrl();
        // drop everything up to the first space of the command
        int pos = url.indexOf(" ");

        if (pos > 0) {
            pos++;
            url = url.substring(pos);
        }

        // Temporary-link channels return here without touching the player or the overlay.
        // asyncTune does both once the worker thread posts the resolved link back.
        if (ch.useTmpLink()) {
            Log.d("Bala", "Use temp link ");

            new Thread(new AsyncTuneRunnable(this, url, ch)).start();
            return;
        }

        if (videoView.isPlaying())
            videoView.stopPlayback();

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

        videoView.setVideoURI(Uri.parse(url), headers);
        videoView.start();
        Log.d("Bala", "ijkVideoView Actually Starts ");

        // playingChannel changes only once playback has actually started. replayRunnable and
        // onResume replay this value.
        playingChannel = ch;

        channelFullText.setText(ch.channelName());
        channelFullNumber.setText(ch.channelNumber());
        channelFullProgram.setText(ch.getCurPlaying());

        try {
            if(ch.logoUrl() != null && !ch.logoUrl().isEmpty()){
                Picasso.with(this).load(ch.logoUrl()).placeholder(R.drawable.placefinal).error(R.drawable.placefinal).into(channelFullLogo);
            }else{
                Picasso.with(this).load(R.drawable.placefinal).into(channelFullLogo);
            }
        } catch (Exception e) {
        }

        // A cached EPG is reused if it was created within 5 minutes (300000 ms); for example, one
        // fetched 4 minutes ago is shown directly. Older or missing data is fetched on a new
        // thread.
        if(ch != null && ch.epg != null && (System.currentTimeMillis() - ch.epg.getCreated().getTime() <= 5 * 60 * 1000)){
            updateShortEPG(ch.epg);
        }else{
            new Thread(new FetchShortEpgRunnable(this, "" + ch.channelId(), ch)).start();
        }
    }

    /**
     * Fetches a channel's short EPG on a worker thread, stores it on the channel as a cache for
     * the 5-minute check, then formats it on the UI thread. A null result leaves the channel and
     * the screen unchanged.
     */
    class FetchShortEpgRunnable implements Runnable {
        ChannelEPG epg;
        MainChannelsPlayer context;
        String cmd;
        Channel ch;
        public FetchShortEpgRunnable(MainChannelsPlayer context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
            if (epg == null) {
                return;
            }

            // Stored before the UI update, so updateShortEPG's identity test against
            // playingChannel.epg matches when this is the playing channel.
            ch.epg = epg;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String currentProgram = updateShortEPG(epg);
                    if (ch == playingChannel && currentProgram != null)  // don't show EPG of non playing channels (user may switch back and forth)
                        channelFullProgram.setText(currentProgram);
                }
            });
        }
    }


    /**
     * Builds one "time - name" line per program and treats the first as current. An empty list
     * leaves blank text and a null current program. Writes to the list dialog, and to the overlay
     * when epg is the playing channel's.
     */
    String updateShortEPG(ChannelEPG epg) {

        Vector<ChannelEPG.Program> programs = epg.getPrograms();
        epgText = "";
        int i = 0;

        String currentProgram = null;

        for (ChannelEPG.Program p : programs) {
            epgText += p.t_time + " - " + p.name + "\n";

            if (i++ == 0)
                currentProgram = p.name;
        }
        // Compares by identity: the overlay takes the text only when this exact EPG object is the
        // one cached on the playing channel. The dialog's EPG panel below is written for whichever
        // channel asked.
        if (playingChannel != null && epg == playingChannel.epg) {
            channelFullEPG.setText(epgText);
            channelFullProgram.setText(currentProgram);
        }
        selectedChannelEpgTV.setText(epgText);

        return currentProgram;
    }


    String epgText = "";
    ImageView clockImage;

    Handler reconnectHandler = new Handler();
    /**
     * Same polling pattern as channelInfoTimer for the time-shift bar. It reposts every second and
     * hides the bar once more than 5 s have passed since lastTimeShiftShowing.
     */
    Runnable timeShiftInfoTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - lastTimeShiftShowing > 5 * 1000) {
                    dismissTimeShiftInfoLayout = true;
                    timeShiftLayout.setVisibility(View.GONE);
                } else {
                    if (!dismissTimeShiftInfoLayout)
                        new Handler().postDelayed(timeShiftInfoTimer, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reposts itself every second until the overlay's timestamp is more than 5 s old, then slides
     * the overlay down and stops reposting. For example, shown at t=0: the checks at 1 to 5 s keep
     * it (exactly 5000 ms is not over the limit), and the check at about 6 s hides it.
     */
    Runnable channelInfoTimer = new Runnable() {

        @Override
        public void run() {
            try {
                    if (SystemClock.uptimeMillis() - lastShowing > 5 * 1000) {
                        dismissChannelInfoLayout = true;
                        if(channelInfo != null){
                            Animation slideDown = AnimationUtils.loadAnimation(MainChannelsPlayer.this, R.anim.bottom_down);
                            channelInfo.startAnimation(slideDown);
                            channelInfo.setVisibility(View.GONE);
                        }

                    } else {
                        // dismissChannelInfoLayout is cleared each time the overlay is shown
                        // again. The reposting stops whenever this flag is set.
                        if (!dismissChannelInfoLayout) {
                            new Handler().postDelayed(channelInfoTimer, 1000);
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Replays the channel that last started playing, not the one still resolving a temporary link.
     * All reconnect paths post this runnable to reconnectHandler, so a single removeCallbacks
     * cancels any of them.
     */
    Runnable replayRunnable = new Runnable() {
        @Override
        public void run() {
            playChannel(playingChannel);
        }
    };
    /** The channel last asked for; asyncTune plays only its link. */
    Channel tuningChannel;

    /**
     * Bound to the up key. It moves to the next channel in currentChannels and replays the current
     * one at the end of the list, then shows or extends the overlay.
     */
    void playNextChannel() {
        if (playingChannelIndex + 1 < currentChannels.size()) {

            playingChannelIndex++;
            Log.d(TAG, "playNextChannel: " + playingChannelIndex + " " + currentCategory.getMaxPageItems());
            Log.d(TAG, "playNextChannel: " + currentCategory.getTitle() + " " + currentChannels.size() + " " + currentCategory.getTotalItems());

            // When the new index is the last loaded row and the category has more channels on the
            // server, the next page is queued in advance. For example, with 14 per page, 14
            // loaded, 50 in total and the index moving from 12 to 13: 13 + 1 == 14, so newIdx 14
            // gives page 1 and downloads pages 1 to 2.
            if (currentChannels.size() < currentCategory.getTotalItems() && playingChannelIndex + 1 == currentChannels.size()) {

                int newIdx = playingChannelIndex + 1;
                Log.d(TAG, "playNextChannel: load data..... " +  newIdx + " " + currentCategory.getMaxPageItems());
                int pageNum = newIdx / currentCategory.getMaxPageItems();

                downloadMovieList(currentCategory, pageNum, pageNum + 1);
            }

            // Stops the current stream explicitly before the channel switch.
            videoView.stopPlayback();

            playChannel(currentChannels.get(playingChannelIndex));
        }else {
            playChannel(playingChannel);
        }

        if(channelInfo.getVisibility() == View.VISIBLE){
            lastShowing = SystemClock.uptimeMillis();
        }else{
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            channelInfo.startAnimation(slideUp);
            channelInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bound to the down key. It moves to the previous channel and replays the current one at index
     * 0, then shows or extends the overlay the same way as playNextChannel.
     */
    void playPrevChannel() {
        if (playingChannelIndex - 1 >= 0) {
            playingChannelIndex--;
            videoView.stopPlayback();
            playChannel(currentChannels.get(playingChannelIndex));
        }else {
            playChannel(playingChannel);
        }

        if(channelInfo.getVisibility() == View.VISIBLE){
            lastShowing = SystemClock.uptimeMillis();
        }else{
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000);
            lastShowing = SystemClock.uptimeMillis();
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            channelInfo.startAnimation(slideUp);
            channelInfo.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returns the snapped width from the latest onCreate, or 0 if no player has been created in
     * this process.
     */
    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }


    /**
     * channelListDilaogChannelClicked tells the dialog's close paths that a channel was picked, so
     * they leave the new category in place instead of restoring the previous one.
     */
    private boolean goTofullScreenByKeyPad = false;
    boolean channelListDilaogChannelClicked = false;

    boolean dismissTimeShiftInfoLayout = false;
    boolean dismissChannelInfoLayout = false;

    int timeCounterUp = 0;
    /**
     * Uptime of the last time-shift left/right press. timeShiftLeftRightTimer waits until 1.5 s
     * pass without presses before seeking.
     */
    private long nextChannelLastClickTime = 0;
    boolean dismissClockImage = false;

    /**
     * Polls every second after the dialog opens and closes it once more than 6 s pass without
     * input. If no channel was clicked, it also restores the list to the playing channel's
     * category so up and down keep stepping through that category.
     */
    Runnable dialogTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - saveLastShowing > 6 * 1000) {
                    // close the channel list after a while without input
                    stopDialogTimer = true;
                    if (episodeDialog != null && episodeDialog.isShowing()) {
                        episodeDialog.dismiss();
                        // The index is looked up again because left and right may have moved
                        // selectedCategoryIndexIs to a category the user only browsed.
                        if (!channelListDilaogChannelClicked) {
                            selectedCategoryIndexIs = ChannelManager.getCategoryIndexFromCategoryName.get(currentActiveCategory);
                            getCategoryChannels(listItemRowId, listItemPostion, currentActiveCategory);
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        HomeActivity.hideActionBar(MainChannelsPlayer.this);
                    }
                } else {
                    if (!stopDialogTimer)
                        new Handler().postDelayed(dialogTimer, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Debounces time-shift seeking: presses keep pushing nextChannelLastClickTime forward, and 1.5
     * s after the last one the clock icon is hidden and the player seeks. For example, a value of
     * 90 seeks to 90000 ms.
     */
    Runnable timeShiftLeftRightTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if (SystemClock.uptimeMillis() - nextChannelLastClickTime > 1500) {
                    // hide the clock and seek to the chosen position
                    dismissClockImage = true;
                    clockImage.setVisibility(View.GONE);
                    timeCounterUp = 0;
                    Log.d(TAG, "run: " + videoView.getCurrentPosition() + " " + actualMediaLength);
                    int seekTo = actualMediaLength * 1000;
                    videoView.seekTo(seekTo);
                } else {
                    if (!dismissClockImage)
                        new Handler().postDelayed(timeShiftLeftRightTimer, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Set in onDestroy. onMovieListDownloaded and asyncTune check it to ignore results that arrive
     * after the screen has closed.
     */
    boolean destroying;

    /**
     * Request 100 reloads categories only if none are loaded; a null category makes
     * DownloadMovieList fetch genres first. Request 7 replays the playing channel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode);
        switch (requestCode) {
            case 100:
                // reload the playlist if it is still empty
                if (ChannelManager.getCategories().isEmpty()) {
                    downloadMovieList(null, 0, 1);
                }
                break;
            case 7:
                playChannel(playingChannel);
        }
    }

    /**
     * Sets the shared connecting state and marks it unread, for code that polls these statics.
     */
    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
        isConnectRead = false;
    }

    /**
     * Handles the remote: back or home finishes, search is consumed, up and down change channel,
     * and OK opens the channel dialog. Apart from search and the adult-category case, every key
     * also reaches the default handling at the end.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            playPrevChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // left and right do nothing while playing
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == Constants.OKButtonKey || keyCode == Constants.OKBtnKey) {

            Log.d(TAG, "onKeyDown: " + currentActiveCategory);
            // OK does nothing while the playing channel's category is titled "FOR ADULTS" or
            // "ADULTS" (ignoring case), so the list cannot be opened from there.
            if(currentActiveCategory.equalsIgnoreCase("FOR ADULTS") || currentActiveCategory.equalsIgnoreCase("ADULTS")){
                return true;
            }

            channelListDilaogChannelClicked = false;
            stopDialogTimer = false;
            // Starts the 6 s idle-close poll. Clearing stopDialogTimer first lets it repost again
            // after an earlier close stopped it.
            new Handler().postDelayed(dialogTimer, 1 * 1000);

            saveLastShowing = SystemClock.uptimeMillis();
            channelsCategoryIs = currentActiveCategory;
            try {
                if (currentChannels != null) {

                    // Set on every open and replaces the previous key listener, so it always
                    // refers to the current category state.
                    episodeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                                    Log.d(TAG,"onKey: in on key back");
                                    episodeDialog.dismiss();

                                    // Closing with back after only browsing resets
                                    // selectedCategoryIndexIs and currentChannels to the playing
                                    // channel's category, so later up and down presses step
                                    // through that category.
                                    if(!channelListDilaogChannelClicked){
                                        selectedCategoryIndexIs = ChannelManager.getCategoryIndexFromCategoryName.get(currentActiveCategory);
                                        getCategoryChannels(listItemRowId,listItemPostion,currentActiveCategory);
                                    }

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        HomeActivity.hideActionBar(MainChannelsPlayer.this);
                                    }

                                }
                            }else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                                    if (episodeDialog != null && episodeDialog.isShowing()) {
                                        try {
                                            // With nothing loaded in the shown list, the key is
                                            // not consumed here and the category stays unchanged.
                                            if (currentChannels.size() == 0) {
                                                return false;
                                            }

                                            int idx = ChannelManager.getCategoryIndexFromCategoryName.get(channelsCategoryIs);
                                            channelListDilaogChannelClicked = false;
                                            currentChannels.clear();
                                            saveLastShowing = SystemClock.uptimeMillis();

                                            // Left from index 0 wraps to the last category.
                                            // Otherwise it steps back one, skipping one adult
                                            // category directly before, to the last if that one
                                            // is first.
                                            if (idx == 0) {
                                                idx = ChannelManager.getCategories().size() - 1;
                                            } else {
                                                Log.d(TAG, "onKey: " + channelsCategoryIs);
                                                idx--;
                                                Log.d(TAG, "onKey: " + ChannelManager.getCategories().get(idx).getTitle());

                                                if (ChannelManager.getCategories().get(idx).getTitle().equalsIgnoreCase("FOR ADULTS") || ChannelManager.getCategories().get(idx).getTitle().equalsIgnoreCase("ADULTS")) {
                                                    // With categories All, News, ADULTS, Sports and
                                                    // Sports shown (3), idx goes to 2, which is adult,
                                                    // so it becomes 1 (News). If the adult category is
                                                    // at 0 and News at 1 is shown, idx 0 is adult and
                                                    // becomes size - 1 = 3.
                                                    idx = (idx == 0 ? ChannelManager.getCategories().size() : idx) - 1;
                                                }
                                            }

                                            channelsCategoryIs = ChannelManager.getCategories().get(idx).getTitle();

                                            selectedCategoryIndexIs = idx;

                                            Log.d(TAG, "onKey: left category is " + idx + " " + channelsCategoryIs);
                                            if (categoryListNameIs != null) {
                                                categoryListNameIs.setText(channelsCategoryIs);
                                            }

                                            Category category = ChannelManager.getCategories().get(idx);

                                            Log.d(TAG, "onItemClick:  " + category.getTitle() + " " + category.getChannels().size());

                                            if (adapter == null) {
                                                adapter = new MovieAdapter(MainChannelsPlayer.this);
                                            }

                                            adapter.setCategory(category);

                                            // The category with id "*" is the all-channels list,
                                            // so its rows come from ChannelManager's global list
                                            // instead of the category's own channels.
                                            if (category.getId().equalsIgnoreCase("*")) {
                                                if (category != null && ChannelManager.getChannelList().size() > 0) {
                                                    currentChannels.addAll(ChannelManager.getChannelList());
                                                }
                                            } else {
                                                if (category != null && category.getChannels().size() > 0) {
                                                    currentChannels.addAll(category.getChannels());
                                                }
                                            }

                                            // Queues the first page when fewer than one page of
                                            // channels is loaded, or when a normal category
                                            // reports no total yet.
                                            if (category.getId().equalsIgnoreCase("*")) {
                                                if (ChannelManager.getChannelList().size() < category.getMaxPageItems()) {
                                                    downloadMovieList(category, 0, 1);
                                                }
                                            } else {
                                                if (category.getTotalItems() == 0 || category.getChannels().size() < category.getMaxPageItems()) {
                                                    downloadMovieList(category, 0, 1);
                                                }
                                            }

                                            adapter.notifyDataSetChanged();
                                            chanList.setAdapter(adapter);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } // end the if of left category
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                                    if (episodeDialog != null && episodeDialog.isShowing()) {

                                        try {

                                            if (currentChannels.size() == 0) {
                                                return false;
                                            }

                                            int idx = ChannelManager.getCategoryIndexFromCategoryName.get(channelsCategoryIs);
                                            channelListDilaogChannelClicked = false;
                                            currentChannels.clear();
                                            saveLastShowing = SystemClock.uptimeMillis();
                                            idx++;

                                            // Right past the last category wraps to 0. Otherwise
                                            // it skips one adult category directly after, to 0 if
                                            // that one is last.
                                            if (idx == ChannelManager.getCategories().size()) {
                                                idx = 0;
                                            } else {
                                                Log.d(TAG, "onKey: " + ChannelManager.getCategories().get(idx).getTitle());

                                                if (ChannelManager.getCategories().get(idx).getTitle().equalsIgnoreCase("FOR ADULTS") || ChannelManager.getCategories().get(idx).getTitle().equalsIgnoreCase("ADULTS")) {
                                                    // With All, News, ADULTS, Sports and News shown (1),
                                                    // idx 2 is adult and becomes 3 % 4 = 3 (Sports). If
                                                    // ADULTS is last at 3 and 2 is shown, it becomes 4 %
                                                    // 4 = 0.
                                                    idx = (idx + 1) % ChannelManager.getCategories().size();
                                                }
                                            }

                                            channelsCategoryIs = ChannelManager.getCategories().get(idx).getTitle();

                                            selectedCategoryIndexIs = idx;

                                            Log.d(TAG, "onKey: right category is " + idx + " " + channelsCategoryIs);
                                            if (categoryListNameIs != null) {
                                                categoryListNameIs.setText(channelsCategoryIs);
                                            }

                                            Category category = ChannelManager.getCategories().get(idx);

                                            Log.d(TAG, "onItemClick:  " + category.getTitle() + " " + category.getChannels().size());

                                            if (adapter == null) {
                                                adapter = new MovieAdapter(MainChannelsPlayer.this);
                                            }

                                            adapter.setCategory(category);

                                            if (category.getId().equalsIgnoreCase("*")) {
                                                if (category != null && ChannelManager.getChannelList().size() > 0) {
                                                    currentChannels.addAll(ChannelManager.getChannelList());
                                                }
                                            } else {
                                                if (category != null && category.getChannels().size() > 0) {
                                                    currentChannels.addAll(category.getChannels());
                                                }
                                            }

                                            if (category.getId().equalsIgnoreCase("*")) {
                                                if (ChannelManager.getChannelList().size() < category.getMaxPageItems()) {
                                                    downloadMovieList(category, 0, 1);
                                                }
                                            } else {
                                                if (category.getTotalItems() == 0 || category.getChannels().size() < category.getMaxPageItems()) {
                                                    downloadMovieList(category, 0, 1);
                                                }
                                            }

                                            adapter.notifyDataSetChanged();
                                            chanList.setAdapter(adapter);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // Keys other than back, left and right, and those two when the dialog
                            // is not showing, are passed to the activity's own onKeyDown handling.
                            return MainChannelsPlayer.super.onKeyDown(keyCode, event);
                        }
                    });

                    categoryListNameIs.setText(channelsCategoryIs);

                    // Moving the highlight refreshes the dialog's EPG panel for that row, using
                    // the same 5-minute cache rule as playChannel. Rows that are not loaded yet
                    // throw on get and are only logged.
                    chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            saveLastShowing = SystemClock.uptimeMillis();
                            try {
                                Channel ch = currentChannels.get(position);
                                if (ch != null) {

                                    Log.d(TAG, "onItemSelected: " + ch.channelName());
                                    if (ch.epg != null && (System.currentTimeMillis() - ch.epg.getCreated().getTime() <= 5 * 60 * 1000)) {
                                        updateShortEPG(ch.epg);
                                    } else {
                                        new Thread(new FetchShortEpgRunnable(MainChannelsPlayer.this, "" + ch.channelId(), ch)).start();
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

                    // Opens the list with the playing channel highlighted, so the first up or down
                    // in the dialog starts from there.
                    chanList.setSelection(playingChannelIndex);

                    Window window = episodeDialog.getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();

                    // Anchors the dialog at the top-left corner, 35 pixels down, over a
                    // transparent background.
                    wlp.gravity = Gravity.LEFT | Gravity.TOP;
                    wlp.x = 0;
                    wlp.y = 35;
                    episodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                    episodeDialog.show();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set when dialogTimer closes the dialog and cleared when OK opens it. It stops the poll from
     * reposting itself.
     */
    boolean stopDialogTimer;

    /**
     * FIFO of page requests. The head stays in the list while its task runs and is removed in
     * onMovieListDownloaded, so a repeat request for the running page is also found and skipped.
     */
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();

    boolean catsListEmpty = true;
    AlertDialog errorDialog = null;
    MovieAdapter adapter;

    /**
     * Adds a page request unless an equal one is already queued or running, then tries to start
     * it. getView and getItem call this for every unloaded row they meet, so this dedupe keeps one
     * request per page.
     */
    public void downloadMovieList(Category cat, int start, int end) {

        // check if download already in queue
        DownloadItem item = new DownloadItem(cat, start, end);

        boolean found = false;


        for (DownloadItem i : downloads) {
            if (i.equals(item)) {
                found = true;
                Log.d("downloads", "found same download item " + start +" " + end);
                break;
            }
        }

        if (!found)
            downloads.add(item);

        Log.d(TAG, "downloadMovieList: called");
        dequeueDownload();
    }

    /**
     * Starts the head request unless the queue is empty or a download is already running. The next
     * start happens from onMovieListDownloaded.
     */
    void dequeueDownload() {
        if (downloads.isEmpty() || gettingMovieList)
            return;

        DownloadItem item = downloads.get(0);


        gettingMovieList = true;
        // Cancel only sets the older task's flag, which ends its relogin loop early; the task
        // itself is not interrupted.
        if (currentDownloadTask != null)
            currentDownloadTask.Cancel();

        Log.d(TAG, "dequeueDownload: " );

        currentDownloadTask = new DownloadMovieList(MainChannelsPlayer.this, item.cat, item.start, item.end);
        currentDownloadTask.execute();
    }

    /**
     * Marks the activity as destroying before cancelling work, so callbacks that still arrive are
     * ignored. It then stops playback and releases the static instance.
     */
    @Override
    public void onDestroy() {
        destroying = true;
        if (currentDownloadTask != null) {
            currentDownloadTask.cancel(true);
        }
        currentDownloadTask = null;

        if (currentDownloadThread != null && currentDownloadThread.isAlive())
            currentDownloadThread.stop();
        currentDownloadThread = null;

        if (videoView.isPlaying())
            videoView.stopPlayback();

        if (currentInstance == this)
            currentInstance = null;
        super.onDestroy();
    }

    /**
     * Loads one page of channels, or the genre list plus the first category's page when cat is
     * null, logging in again when needed. Its result goes to onMovieListDownloaded, which advances
     * the download queue.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {

        int start, end;
        Category cat;

        /**
         * Checked only by the do/while condition, so it stops further relogin rounds but not a
         * network call already running.
         */
        boolean canceled;

        public void Cancel() {
            canceled = true;
        }

        public DownloadMovieList(MainChannelsPlayer c, Category cat, int start, int end) {
            context = c;
            this.start = start;
            this.end = end;
            this.cat = cat;
        }

        MainChannelsPlayer context;

        /**
         * The early returns on failed login still end in onPostExecute, because AsyncTask delivers
         * results of tasks that were not cancelled. The queue therefore advances even when nothing
         * was loaded.
         */
        @Override
        protected String doInBackground(String... f_url) {
            context.gettingMovieList = true;
            Log.d(TAG, "doInBackground: called");
            int errorCount = 0;
            boolean relogin = false;

            do {
                // Logs in when no token is stored or a 403 asked for it: get a bearer token, then
                // profiles. Profiles result 2 with stored credentials triggers doAuth with the
                // server's username and password, after which profiles must return 0. Any other
                // nonzero result ends the task.
                if (relogin || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);

                    int r = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);

                    if (r == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean ok = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if (!ok)
                            return null;

                        int resp = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);

                        if (resp != 0)
                            return null;
                    } else {
                        if (r != 0)
                            return null;
                    }
                } // end of null auth

                if (cat == null) {
                    Vector<Category> cats = StalkerProtocol.getGenres(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());

                    // 403 answers allow up to two relogins. errorCount goes 1 and 2 (both under 3,
                    // so relogin), and a third 403 stops the loop. A non-empty genre list returns
                    // before the loop test.
                    if (StalkerProtocol.getLastError() == 403 && ++errorCount < 3)
                        relogin = true;
                    else
                        relogin = false;

                    if (!cats.isEmpty()) {
                        ChannelManager.updateCategories(cats, MainChannelsPlayer.this);
                        publishProgress(f_url);

                        // With no category given, the categories are replaced and the first
                        // category's page is appended both to the shown list and to the global
                        // channel list.
                        Vector<Channel> newChans = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cats.get(0), start, end);
                        currentChannels.addAll(newChans);
                        Log.d(TAG, "doInBackground: if " + currentChannels.size());
                        ChannelManager.updateChannelList(newChans);
                        return null;
                    } // end  if !cats.isEmtpy()
                } else {
                        Vector<Channel> newChans = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                        // Only the category shown takes the page, and only while it lacks
                        // channels: a category left meanwhile, or one already copied in whole,
                        // takes nothing.
                        if (cat == currentCategory && currentChannels.size() < cat.getTotalItems())
                            currentChannels.addAll(newChans);
                        Log.d(TAG, "doInBackground: else " + currentChannels.size() + " " + cat.getTitle());

                        // Pages of the "All" category also extend the global channel list, which
                        // MovieAdapter reads for the "*" category.
                        if (cat.getTitle().equalsIgnoreCase("All"))
                            ChannelManager.updateChannelList(newChans);
                }

            } while (relogin && !canceled);


            return null;
        }

        /**
         * Runs on the UI thread, so the adapter refresh and the queue advance happen there.
         */
        @Override
        protected final void onPostExecute(String resp) {
            context.onMovieListDownloaded(cat);
        }

        @Override
        protected final void onProgressUpdate(String... progress) {
        }
    }

    /**
     * Refreshes the list after a page arrives, pops the finished request and starts the next one.
     * If the protocol reports an error, it shows a single error dialog that closes the player when
     * dismissed. Nothing happens once the activity is destroying.
     */
    public void onMovieListDownloaded(Category category) {
        if (destroying)
            return;

        Log.d(TAG, "onMovieListDownloaded: " + category);
        // With no adapter yet, it builds one for the downloaded category, or for category 0 when
        // the download was a full genre reload.
        if (adapter == null) {
            Log.d(TAG, "onMovieListDownloaded: if");

            if (category == null) {
                category = ChannelManager.getCategories().get(0);
            }

            if (category != null) {

                Log.d(TAG, "onMovieListDownloaded: comes in else " + category.getChannels().size());

                adapter = new MovieAdapter(this);
                adapter.setCategory(category);
                chanList.setAdapter(adapter);
            }
        } else {
            Log.d(TAG, "onMovieListDownloaded: else");
            adapter.notifyDataSetChanged();
            // Before KitKat, the adapter is set again and the last row asked for through getItemId
            // is re-selected so the list keeps its place; later versions only redraw.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                int last = adapter.getLastId();
                chanList.setAdapter(adapter);
                chanList.setSelection(last);
            } else {
                chanList.invalidate();
            }
        }

        // remove the pending download
        downloads.remove(0);
        // Cleared before the next dequeue, otherwise dequeueDownload would return early and the
        // queue would stall.
        gettingMovieList = false;

        // fetch other  downloads
        dequeueDownload();


        // A dialog that is already showing is left in place, so repeated failures produce one
        // dialog. Protocol status 1 gets an account-expired message, and every other error gets a
        // connection message.
        if (StalkerProtocol.getLastError() != 0) {

            if(errorDialog != null && errorDialog.isShowing()){
                return;
            }
            if (Constants.stalkerProtocolStatus == 1) {
                errorDialog = new AlertDialog.Builder(this)
                        .create();
                errorDialog.setTitle("Account Expired");
                errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and then Press MENU button from remote to connect again.");
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });

                try {
                    errorDialog.show();
                } catch (Exception e) {
                }
            } else {
                errorDialog = new AlertDialog.Builder(this)
                        .create();
                errorDialog.setTitle("Error ");
                errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and then Press MENU button from remote to connect again.");
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });

                try {
                    errorDialog.show();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * While catsListEmpty is set, it only logs. Otherwise it creates the adapter if missing, or
     * refreshes it during a running download with the same pre-KitKat selection restore as
     * onMovieListDownloaded.
     */
    public void onMoviesListUpdate(Category category) {
        if (catsListEmpty) {
            Log.d(TAG, "onMoviesListUpdate: called if ");
        } else {
            Log.d(TAG, "onMoviesListUpdate: called else");
            if (category == null) {
                Log.d(TAG, "onMoviesListUpdate: cat is null");
                category = ChannelManager.getCategories().get(0);
            }

            if (adapter == null && category != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(category);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int last = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(last);
                } else {
                    chanList.invalidate();
                }
            }
        }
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
     * Set by onPause so onResume can tell a real resume from the first one after onCreate.
     */
    boolean stoppedOnPause;

    /**
     * Stops the stream whenever the screen leaves the foreground, and marks that playback must
     * restart on resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (videoView != null)
                videoView.stopPlayback();

        } catch (Exception e) {
            Log.d("Bala", "Exception of ChannelList bsmart");
        }
        // A replay pending now would play in the background; onResume plays again instead.
        reconnectHandler.removeCallbacks(replayRunnable);
        stoppedOnPause = true;
        Log.d("Bala", "onPause of ChannelList bsmart");

    }

    /**
     * Lets callers check whether a page download is running.
     */
    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    /**
     * Receives a resolved temporary link on the UI thread. It stops the old stream, shows an error
     * dialog if the protocol reported a failure, otherwise plays the link, fills the overlay and
     * records the channel name as last played.
     */
    public void asyncTune(Channel ch, String streamUrl) {
        // A link resolved after the screen closed, or for a channel since left, is not played.
        if (destroying || ch != tuningChannel)
            return;

        if (videoView.isPlaying())
            videoView.stopPlayback();

        // On failure, the old stream has already been stopped and playingChannel is unchanged, so
        // a later replay tries the previous channel again.
        if (StalkerProtocol.getLastError() != 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(MainChannelsPlayer.this).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Please try later");
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        HomeActivity.hideActionBar(MainChannelsPlayer.this);
                    }

                }
            });
            try {
                alertDialog.show();
            } catch (Exception e) {
            }

            return;
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");


        videoView.setVideoURI(Uri.parse(streamUrl), headers);
        videoView.start();

        // Set only after a successful start, matching playChannel, so replays never target a link
        // that failed to resolve.
        playingChannel = ch;

        channelFullText.setText(ch.channelName());
        channelFullNumber.setText(ch.channelNumber());

        channelFullProgram.setText(ch.getCurPlaying());

        try {
            if(ch.logoUrl() != null && !ch.logoUrl().isEmpty()){
                Picasso.with(this).load(ch.logoUrl()).placeholder(R.drawable.placefinal).error(R.drawable.placefinal).into(channelFullLogo);
            }else{
                Picasso.with(this).load(R.drawable.placefinal).into(channelFullLogo);
            }
        } catch (Exception e) {
        }

        ServerDatabase.getInstance().setLastPlayedChannel(ch.channelName());
    }

    /**
     * Returns the player created most recently that has not been destroyed yet, or null.
     */
    public static MainChannelsPlayer getInstance() {
        return currentInstance;
    }

    public Channel getPlayingChannel() {
        return playingChannel;
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Resolves a temporary stream link on a plain thread, with the same login sequence as
     * DownloadMovieList. Whatever URL it ends with, including the initial empty string after a
     * failed login, is posted to asyncTune on the UI thread.
     */
    class AsyncTuneRunnable implements Runnable {
        String streamUrl;
        MainChannelsPlayer context;
        String cmd;
        Channel ch;

        public AsyncTuneRunnable(MainChannelsPlayer context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }


        @Override
        public void run() {
            streamUrl = "";

            boolean relogin = false;
            int errorcount = 0;
            do {
                if (relogin || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);

                    int r = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (r == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean ok = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if (!ok)
                            break;

                        int resp = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                        if (resp != 0)
                            break;
                    } else if (r != 0) {
                        break;
                    }
                }  // end of if auth error

                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                // Allows a single relogin: the first 403 gives errorcount 1 < 2 and retries, and a
                // second 403 stops with whatever URL that call returned.
                if (StalkerProtocol.getLastError() == 403 && ++errorcount < 2)
                    relogin = true;
                else
                    relogin = false;
            } while (relogin);

            // Hands back the channel it was started for, so asyncTune can drop the result if the
            // user has tuned elsewhere meanwhile.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }

            });
        }
    }


    /**
     * AsyncTask form of AsyncTuneRunnable. It returns early on login failure instead of breaking,
     * and onPostExecute already runs on the UI thread, so it calls asyncTune directly.
     */
    class AsyncTune extends AsyncTask<String, String, String> {
        String streamUrl;
        MainChannelsPlayer context;
        String cmd;
        Channel ch;

        public AsyncTune(MainChannelsPlayer context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        protected String doInBackground(String... f_url) {
            streamUrl = "";

            boolean relogin = false;
            int errorcount = 0;
            do {
                if (relogin || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int r = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (r == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean ok = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if (!ok)
                            return streamUrl;

                        int resp = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                        if (resp != 0)
                            return streamUrl;
                    } else if (r != 0) {
                        return streamUrl;
                    }
                }  // end of if auth error

                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                if (StalkerProtocol.getLastError() == 403 && ++errorcount < 2)
                    relogin = true;
                else
                    relogin = false;
            } while (relogin);

            return streamUrl;
        }


        @Override
        protected final void onPostExecute(String resp) {
            context.asyncTune(ch, streamUrl);
        }

    }


    /**
     * Adapter for the dialog list. It reports the category's full server total as its size, so
     * rows beyond the loaded channels appear as "Loading..." and queue the page that contains
     * them.
     */
    class MovieAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        int lastId = -1;
        Category cat;

        public MovieAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Also writes the activity's currentCategory, which decides which category
         * DownloadMovieList may append to currentChannels.
         */
        public void setCategory(Category cat) {
            this.cat = cat;
            currentCategory = cat;
        }

        public Category getCategory() {
            return cat;
        }

        public int getLastId() {
            return lastId;
        }

        /**
         * Uses the server total rather than the loaded count. For example, with 14 of 50 channels
         * loaded the list still has 50 rows.
         */
        @Override
        public int getCount() {
            return cat.getTotalItems();
        }

        /**
         * Returns null for negative positions and for rows not loaded yet; for the latter it
         * queues the page that holds them.
         */
        @Override
        public Object getItem(int position) {

            if (position < 0) {
                return null;
            }

            if (cat.getId().equalsIgnoreCase("*")) {
                if (position >= ChannelManager.getChannelList().size() && position < cat.getTotalItems()) {

                    // Integer division gives the page. For example, position 30 with 14 per page
                    // gives page 2, so pages 2 to 3 are requested.
                    int pageNum = position / cat.getMaxPageItems();
                    Log.d(TAG, "getItem: if " + pageNum);
                    downloadMovieList(cat, pageNum, pageNum + 1);
                    return null;
                }
                return ChannelManager.getChannelList().get(position);
            } else {
                if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                    // need to queue download position
                    int pageNum = position / cat.getMaxPageItems();
                    Log.d(TAG, "getItem: another if " + pageNum);
                    downloadMovieList(cat, pageNum, pageNum + 1);
                    return null;
                } else {
                    return cat.getChannels().get(position);
                }
            }
        }

        /**
         * Records the last position asked for. The pre-KitKat refresh uses it to restore the
         * selection after resetting the adapter.
         */
        @Override
        public long getItemId(int position) {
            lastId = position;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Channel item = (Channel) getItem(lastId);
            }

            return position;
        }

        /**
         * Picks the row layout with the same smart-TV test as onCreate on each call. A row shows
         * the channel name and, when present, its number; an unloaded row shows "Loading..." and
         * queues its page.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if(HomeActivity.isItSmartTv(uiModeManager, metrics.densityDpi)){

                if (convertView == null)
                    convertView = inflater.inflate(R.layout.channel_dialog_item, parent, false);

                TextView tv = convertView.findViewById(R.id.dialog_channel_name);
                TextView channelNumber = convertView.findViewById(R.id.dialog_channel_number);
                // Recycled rows may still carry another channel's number, so the text is cleared
                // before the row is filled.
                channelNumber.setText("");


                if (cat.getId().equalsIgnoreCase("*")) {
                    if (position >= ChannelManager.getChannelList().size() && position < cat.getTotalItems()) {
                        // need to queue download position
                        int pageNum = position / cat.getMaxPageItems();
                        Log.d(TAG, "getView: if " + position + " " + cat.getMaxPageItems());
                        downloadMovieList(cat, pageNum, pageNum + 1);
                        tv.setText("Loading...");
                    } else {
                        Channel c = ChannelManager.getChannelList().get(position);
                        tv.setText(c.channelName());
                        if(c.channelNumber() != null && !c.channelNumber().isEmpty()){
                            channelNumber.setVisibility(View.VISIBLE);
                            channelNumber.setText(c.number());
                        }

                    }
                } else {

                    if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                        // need to queue download position
                        int pageNum = position / cat.getMaxPageItems();
                        Log.d(TAG, "getView: else " + pageNum);
                        downloadMovieList(cat, pageNum, pageNum + 1);
                        tv.setText("Loading...");
                    } else {
                        Channel c = cat.getChannels().get(position);
                        tv.setText(c.channelName());
                        if(c.channelNumber() != null && !c.channelNumber().isEmpty()){
                            channelNumber.setVisibility(View.VISIBLE);
                            channelNumber.setText(c.number());
                        }
                    }

                }
            }else{
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.channel_box_dialog_item, parent, false);

                TextView tv = convertView.findViewById(R.id.dialog_channel_name);
                TextView channelNumber = convertView.findViewById(R.id.dialog_channel_number);
                channelNumber.setText("");

                if (cat.getId().equalsIgnoreCase("*")) {
                    if (position >= ChannelManager.getChannelList().size() && position < cat.getTotalItems()) {
                        // need to queue download position
                        int pageNum = position / cat.getMaxPageItems();
                        Log.d(TAG, "getView: if " + position + " " + cat.getMaxPageItems());
                        downloadMovieList(cat, pageNum, pageNum + 1);
                        tv.setText("Loading...");
                    } else {
                        Channel c = ChannelManager.getChannelList().get(position);
                        tv.setText(c.channelName());
                        if(c.channelNumber() != null && !c.channelNumber().isEmpty()){
                            channelNumber.setVisibility(View.VISIBLE);
                            channelNumber.setText(c.number());
                        }

                    }
                } else {

                    if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                        // need to queue download position
                        int pageNum = position / cat.getMaxPageItems();
                        Log.d(TAG, "getView: else " + pageNum);
                        downloadMovieList(cat, pageNum, pageNum + 1);
                        tv.setText("Loading...");
                    } else {
                        Channel c = cat.getChannels().get(position);
                        tv.setText(c.channelName());
                        if(c.channelNumber() != null && !c.channelNumber().isEmpty()){
                            channelNumber.setVisibility(View.VISIBLE);
                            channelNumber.setText(c.number());
                        }
                    }

                }
            }

            return convertView;
        }
    }


    /**
     * One queued page request: a category (null means reload genres) and the start and end page
     * arguments passed to getChannelsOfCat.
     */
    class DownloadItem {
        public Category cat;
        public int start, end;

        public DownloadItem(Category cat, int start, int end) {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        /**
         * Two requests with non-null categories match when the category ids are equal ignoring
         * case and both start and end are the same. downloadMovieList uses this to skip
         * duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                DownloadItem d = (DownloadItem) o;
                if ((d.cat == null && cat == null)
                        || d.cat != null && cat != null &&
                        d.cat.getId().equalsIgnoreCase(cat.getId()) &&
                        d.start == start &&
                        d.end == end

                        ) {
                    return true;
                }
            }


            return false;
        }
    }

}
