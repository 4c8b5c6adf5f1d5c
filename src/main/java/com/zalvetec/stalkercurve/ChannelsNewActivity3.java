/*
 * Shows live TV: a category list, a channel grid that pages its channels in from the server, a
 * short program guide for the highlighted channel and a small video window that can fill the
 * screen. Category clicks fill currentChannels and bind the grid adapter, and rows not yet loaded
 * queue page requests through downloadMovieList, which runs one DownloadMovieList task at a time
 * and reports back through onMoviesListUpdate and onMovieListDownloaded. Clicks and zapping go
 * through playOrAskPin to playChannel, which starts the stream at once or resolves a temporary
 * link on a thread and finishes in asyncTune. Player callbacks post replayRunnable to restart a
 * stalled or failed stream, and timerNumber refetches the playing channel's guide once it is over
 * five minutes old.
 */
package com.zalvetec.stalkercurve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DigitalClock;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Implements PinListener so the PIN dialog opened by playOrAskPin can answer later through
 * onApplyPin or onCancelPin; the channel to play is remembered in clickedChannelIndex meanwhile.
 */
public class ChannelsNewActivity3 extends Activity implements PinListener {
    final String TAG = "ChannelsNewActivity3";

    /**
     * Static, so it is created by the first onCreate and shared by later instances. It holds the
     * favourite channel ids that the long-click dialog adds and removes, and after each change its
     * whole set is sent to the server.
     */
    static FavouriteDB fav;

    IjkVideoView videoView;
    ListView catsList;
    GridView chanList;
    ListView shortEPG;
    TextView currentChannelText;
    TextView currentChannelProgram;
    TextView currentChannelDesc;
    TextView channelFullText;
    TextView channelFullProgram;
    TextView channelFullNumber;
    TextView selectedChannelTv;
    ImageView channelFullLogo;
    View channelInfo;

    /**
     * Created in onCreate with a TV or phone row layout; both updateShortEPG methods clear and
     * refill it, so it must exist before any guide arrives.
     */
    ArrayAdapter<String> epgAdapter;

    /**
     * Set at the end of onCreate and handed out by getInstance.
     */
    static ChannelsNewActivity3 currentInstance;

    /**
     * True while the video fills the screen. Category clicks are ignored then, a grid click leaves
     * full screen instead of playing, and the up and down keys zap.
     */
    protected boolean isFullscreen;
    /**
     * Read by playChannel and asyncTune to enter full screen after starting a stream. Both reset
     * it to false, so it applies to one play; on the temporary-link path playChannel returns early
     * and asyncTune does the reset.
     */
    boolean playInFullscreen;

    /**
     * Set only once a stream has been handed to the player, in playChannel or asyncTune.
     * replayRunnable, the guide timer and the EPG callbacks all compare against it.
     */
    Channel playingChannel;
    // The channel last asked for; a temp link resolved for an earlier one is dropped.
    Channel tuningChannel;
    /**
     * The grid row last highlighted. It is passed to the TV guide by the menu key and lets
     * FetchShortEpgRunnable decide whether a late guide reply still matches the screen.
     */
    Channel selectedChannel;
    /**
     * Channels shown in the grid, in grid order, so a grid position indexes it directly. Category
     * clicks refill it, DownloadMovieList appends pages to it, and the favourites task replaces it
     * with the server's vector.
     */
    Vector<Channel> currentChannels = new Vector<Channel>();
    /**
     * Index in currentChannels of the channel last clicked or zapped to, -1 before any. Zapping
     * moves it by one and exitFullscreen scrolls the grid back to it.
     */
    int playingChannelIndex = -1;
    int clickedChannelIndex = 0; // keep track of channel clicked while asking for parental control.

    /**
     * Set through setConnecting, which also clears isConnectRead.
     */
    static boolean isConnecting;
    static boolean isConnectRead;
    /**
     * Set by the error listener and cleared by every playChannel. While set, the completion that
     * may follow an error does not post a second replay on top of the 4 s one from onError.
     */
    boolean isErrorOccured;

    /**
     * When true, exitFullscreen skips scrolling the grid back to the playing channel; every exit
     * resets it to false.
     */
    private boolean goTofullScreenByKeyPad = false;


    /**
     * Created during field setup on the UI thread, so its callbacks run there. Only replayRunnable
     * is posted to it, which lets one removeCallbacks cancel every pending replay.
     */
    Handler reconnectHandler = new Handler();
    /**
     * The replay restarts whatever channel is playing when it runs. Pending replays are posted by
     * buffering start after 20 s, by errors after 4 s and by completion after 200 ms. They are
     * cancelled when rendering starts, when buffering ends, at the start of playChannel and at
     * destroy.
     */
    Runnable replayRunnable = new Runnable() {

        @Override
        public void run() {
            playChannel(playingChannel);
        }
    };

    /**
     * Filled in onCreate. Its density turns the dp sizes of the TV layout into pixels, and its
     * densityDpi feeds the smart-TV check used by the adapters and full-screen exit.
     */
    DisplayMetrics metrics;

    /**
     * Set through MovieAdapter.setCategory; the paging checks in onItemSelected and
     * playNextChannel read its page size and total count.
     */
    Category currentCategory;
    /**
     * Created by the first category click or download callback that needs it and then reused, with
     * setCategory switching it between categories.
     */
    MovieAdapter adapter;

    /**
     * True until the first onMoviesListUpdate installs the category adapter. Category clicks are
     * ignored until then, and later updates go to the channel grid instead.
     */
    boolean catsListEmpty = true;

    Thread currentDownloadThread;
    boolean gettingMovieList;
    /**
     * The running page task; dequeueDownload flags it through Cancel before starting the next one
     * and onDestroy cancels it.
     */
    DownloadMovieList currentDownloadTask;

    /**
     * Uptime in ms when the channel info overlay was last shown or refreshed; channelInfoTimer
     * hides the overlay once more than 5000 ms have passed since then.
     */
    long lastShowing;

    /**
     * From the isTablet resource; when true the window hides its bars in onCreate and
     * hideActionBar keeps re-hiding them.
     */
    boolean tabletSize;

    /**
     * Set in onDestroy; it ends the timerNumber loop and makes onMovieListDownloaded ignore
     * results that arrive afterwards.
     */
    boolean destroying;

    /**
     * Captured when a row is long-pressed so the dialog buttons act on that channel even if the
     * selection moves. selectedChannelNumber holds the channel id as text, which is the key stored
     * in fav.
     */
    String selectedChannelName = "";
    boolean onLongClick = false;
    /**
     * onLongClick is true while the favourite dialog is open, and each dialog button clears it.
     * favoriteClicked is true while the favourites entry is shown; it turns the long-click dialog
     * into removal and makes zapping skip paging.
     */
    boolean favoriteClicked = false;

    CustomeFavoriteAdapter customeFavoriteAdapter;

    String selectedChannelNumber;

    /**
     * True until the parent password is accepted. Every category click sets it back to true, so
     * the PIN is asked again after switching categories.
     */
    boolean authenticateAdult = true;
    RelativeLayout mainBack;
    /**
     * Last clicked category-list position. Position 1 is the favourites entry, for which
     * onItemSelected does not page.
     */
    int listItemsPosition = 0;
    /**
     * Counters for the empty-result retry loops: urlRetry in AsyncTuneRunnable, channelsRetry and
     * catChannelsRetry in DownloadMovieList. Each loop resets its counter to 1 before use.
     */
    int urlRetry = 1, channelsRetry = 1, catChannelsRetry = 1;

    /**
     * Builds the screen, hooks the player and list listeners, clears the cached channel data and
     * starts the first download of genres and their first page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_new3);

        // The background image loads asynchronously; the solid setting colour shows while it
        // loads, when it fails, or when the load throws here.
        try {
            mainBack = findViewById(R.id.main_relative_layout);

            Glide.with(ChannelsNewActivity3.this)
                    .load(R.drawable.niceback)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            mainBack.setBackground(resource);
                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity3.this, R.color.colorSettingBackground));

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            mainBack.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity3.this, R.color.colorSettingBackground));

                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        } catch (Exception e) {
            mainBack.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity3.this, R.color.colorSettingBackground));

            e.printStackTrace();
        }
        // Tablets also set a system UI visibility value and hide the action bar; other devices
        // instead keep the screen on.
        tabletSize = getResources().getBoolean(R.bool.isTablet);
        if (tabletSize == true) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            hideActionBar();
        } else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        authenticateAdult = true;

        goTofullScreenByKeyPad = false;
        clickedChannelIndex = 0;
        // Static, so the favourites store is opened only once per process.
        if (fav == null)
            fav = new FavouriteDB(this);

        favoriteClicked = false;

        // Filled once here; the TV layout below and the adapters' smart-TV checks read it later.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.d(TAG, "metrics density: " + metrics.density);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        displayHeight = wm.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + displayHeight);
        // Snaps a height near a common size: e.g. 1050 becomes 1080 and 700 becomes 720, while 900
        // is kept. The bounds are exclusive, so 1000 or 1400 stay as they are.
        if (displayHeight > 1000 && displayHeight < 1400)
            displayHeight = 1080;
        else if (displayHeight > 650 && displayHeight < 800)
            displayHeight = 720;

        // Same snapping for width: e.g. 1900 becomes 1920 and 1300 becomes 1280. getScreenWidth
        // and getScreenHeight hand these values out.
        displayWidth = wm.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);
        if (displayWidth > 1850 && displayWidth < 2000)
            displayWidth = 1920;
        else if (displayWidth > 1200 && displayWidth < 1350)
            displayWidth = 1280;

        // Starts the one-second timerNumber loop that keeps the playing channel's guide fresh; it
        // re-posts itself until destroying is set.
        new Handler().postDelayed(timerNumber, 1000);

        videoView = findViewById(R.id.video_window);
        catsList = findViewById(R.id.cat_list);
        chanList = findViewById(R.id.chan_list);
        shortEPG = findViewById(R.id.short_epg);
        currentChannelText = findViewById(R.id.viewing_channel_text);
        currentChannelProgram = findViewById(R.id.viewing_channel_program);
        currentChannelDesc = findViewById(R.id.viewing_channel_desc);


        channelInfo = findViewById(R.id.channel_info_layout);
        channelFullLogo = findViewById(R.id.channel_full_logo);
        channelFullText = findViewById(R.id.channel_full_name);
        channelFullProgram = findViewById(R.id.channel_full_program);
        channelFullNumber = findViewById(R.id.channel_full_number);

        // The video view starts unfocusable so the D-pad moves through the lists; enterFullscreen
        // makes it focusable and exitFullscreen takes that back.
        videoView.clearFocus();
        videoView.setFocusable(false);

        // The info listener is attached to each prepared player, so every new stream gets the
        // stall watchdog below.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mediaPlayer) {
                mediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {

                    @Override
                    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                        // The callbacks may come off the UI thread, so each change to
                        // reconnectHandler is posted to it. Rendering start or buffering end
                        // cancels pending replays; buffering start schedules one 20 s ahead, so a
                        // stall longer than that restarts the channel.
                        switch (what) {
                            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // stream is running again, cancel the pending reconnect
                                        reconnectHandler.removeCallbacks(replayRunnable);
                                    }
                                });
                                break;

                            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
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
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Marks the error and schedules a replay of whatever channel is playing when the 4
                // s pass.
                isErrorOccured = true;

                reconnectHandler.postDelayed(replayRunnable, 4000); // try to replay the current stream
                // after 4 seconds.

                if (channelInfo.getVisibility() == View.GONE) {
                    // If the overlay is hidden it is shown for 2 s so the channel name is visible
                    // while the stream is retried.
                    channelInfo.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {            //display the channel name and other details
                        @Override
                        public void run() {
                            channelInfo.setVisibility(View.GONE);
                        }
                    }, 2000);
                }

                Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);

                // The bars are hidden again 3 s later, on tablets only, because hideActionBar does
                // nothing on other devices.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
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
            public void onCompletion(IMediaPlayer mediaPlayer) {
                Log.d("CHANNEL", "\n\n========= onCompletion");
                // A stream that ends on its own is restarted after 200 ms, which keeps a live
                // channel running; after an error the 4 s replay from onError is used instead.
                if (!isErrorOccured) {
                    reconnectHandler.postDelayed(replayRunnable, 200);
                }
            }
        });

        // force reload of channel information
        ChannelManager.channelList.clear();
        // With all caches emptied, the null-category download started at the end of onCreate
        // refetches the genres and the first page.
        ChannelManager.categories.clear();
        Category.clear();
        Channel.clear();

        selectedChannelTv = findViewById(R.id.selected_channel_text);

        // Rows map to categories with the favourites entry at position 1: position 0 is category
        // 0, and position p from 2 on is category p - 1, e.g. position 3 reads category 2.
        catsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Clicks are ignored until the category adapter exists, and while the video is
                // full screen.
                if (catsListEmpty == true)
                    return;

                if (isFullscreen == true)
                    return;
                try {
                    listItemsPosition = position;
                    // Any category click re-arms the PIN prompt for censored channels and empties
                    // currentChannels before refilling it.
                    authenticateAdult = true;
                    currentChannels.clear();
                    if (position == 0) {
                        favoriteClicked = false;
                        Category cat = ChannelManager.getCategories().get(position);
                        Log.d(TAG, "onItemClick: " + cat.getId() + " " + cat.getTitle() + " " + position);

                        if (adapter == null)
                            adapter = new MovieAdapter(ChannelsNewActivity3.this);

                        adapter.setCategory(cat);
                        // The "*" category has no channel vector of its own and reads
                        // ChannelManager's full list, both for copying into currentChannels and
                        // for the paging check.
                        if (cat.getId().equalsIgnoreCase("*")) {
                            if (cat != null && ChannelManager.getChannelList().size() > 0)
                                currentChannels.addAll(ChannelManager.getChannelList());
                        } else {
                            if (cat != null && cat.getChannels().size() > 0)
                                currentChannels.addAll(cat.getChannels());
                        }
                        // The first page is requested when the category holds less than one page
                        // or reports no items; e.g. with a page size of 14, a category holding 5
                        // channels queues pages 0 to 1.
                        if (cat.getId().equalsIgnoreCase("*")) {
                            if (ChannelManager.getChannelList().size() < cat.getMaxPageItems())
                                downloadMovieList(cat, 0, 1);
                        } else {
                            if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems())
                                downloadMovieList(cat, 0, 1);
                        }
                        adapter.notifyDataSetChanged();
                        chanList.setAdapter(adapter);
                    } else if (position == 1) {
                        try {
                            Log.d(TAG, "onItemClick: favorite category....");
                            favoriteClicked = true;
                            // The grid is emptied now and refilled by getAllFavChannelsTask once
                            // the server replies; currentChannels is replaced by that task too.
                            chanList.setAdapter(null);
                            new getAllFavChannelsTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        favoriteClicked = false;
                        // Offset by one because position 1 belongs to the favourites entry.
                        Category cat = ChannelManager.getCategories().get(position - 1);
                        Log.d(TAG, "onItemClick: " + cat.getId() + " " + cat.getTitle() + " " + position);

                        if (adapter == null)
                            adapter = new MovieAdapter(ChannelsNewActivity3.this);

                        adapter.setCategory(cat);
                        if (cat.getId().equalsIgnoreCase("*")) {
                            if (cat != null && ChannelManager.getChannelList().size() > 0)
                                currentChannels.addAll(ChannelManager.getChannelList());
                        } else {
                            if (cat != null && cat.getChannels().size() > 0)
                                currentChannels.addAll(cat.getChannels());
                        }
                        if (cat.getId().equalsIgnoreCase("*")) {
                            if (ChannelManager.getChannelList().size() < cat.getMaxPageItems())
                                downloadMovieList(cat, 0, 1);
                        } else {
                            if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems())
                                downloadMovieList(cat, 0, 1);
                        }
                        adapter.notifyDataSetChanged();
                        chanList.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // While full screen a grid click only shrinks the video back.
                    if (isFullscreen == true) {
                        exitFullscreen();
                        return;
                    }
                    // No play while the favourite dialog opened by a long press is up.
                    if (onLongClick) {
                        return;
                    }

                    // A position past the loaded channels, such as a "Loading..." row, throws here
                    // and the catch below drops the click.
                    Channel channel = currentChannels.get(position);

                    playingChannelIndex = position;

                    //check whether the clicked channel is the one already playing
                    if (channel != null && playingChannel != null && (playingChannel.channelNumber() != null && playingChannel.channelNumber().equalsIgnoreCase(channel.channelNumber()) && playingChannel.channelName().toLowerCase().contains(channel.channelName().toLowerCase()) || playingChannel.channelName().equalsIgnoreCase((channel.channelName())))) {
                        // Matches on channel number plus a name contained in the playing name, or
                        // on an equal name. A second click on the playing channel goes full
                        // screen, or restarts the player if it is not playing.
                        if (videoView.isPlaying())
                            enterFullscreen();
                        else {
                            videoView.start();
                        }
                    } else {
                        Log.d("Bala", "ijkVideoView Starts ");
                        playOrAskPin(position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        videoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the video toggles between the small window and full screen.
                if (isFullscreen == false)
                    enterFullscreen();
                else
                    exitFullscreen();
            }
        });

        chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A row still loading has no channel yet.
                if (position >= currentChannels.size())
                    return false;
                // Blocks grid clicks until one of the dialog buttons clears the flag.
                onLongClick = true;
                Channel chan = currentChannels.get(position);

                // Captured now so the dialog acts on the pressed row even if the selection changes
                // meanwhile.
                selectedChannelName = chan.channelName();
                selectedChannelNumber = String.valueOf(chan.channelId());
                Log.d(TAG, "onItemLongClick: " + chan.channelId());
                AlertDialog dialog = new AlertDialog.Builder(ChannelsNewActivity3.this, R.style.AlertDialogTheme).create();

                if (favoriteClicked) {
                    //send api to remove favorite channel
                    dialog.setTitle("Remove Channel");
                    dialog.setMessage("Do you want to remove channel " + selectedChannelName + " from Favorite?");
                    dialog.setCancelable(false);

                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Remove", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // After the removal the remaining ids are joined with commas in the
                            // set's iteration order and the trailing comma is cut, e.g. ids 12 and
                            // 40 give "12,40". An empty set sends an empty string; either way the
                            // favourites list is then reloaded.
                            fav.removeChannel(selectedChannelNumber);
                            Set<String> favChannelsSet = fav.allChannels();
                            String favChannels = "";

                            for (String t : favChannelsSet) {
                                favChannels += t + ",";
                            }

                            if (favChannels.isEmpty()) {
                                new sendFavChannelsInfoTask().execute("");
                                new getAllFavChannelsTask().execute();
                            } else {
                                Log.d(TAG, "onClick: " + favChannels.substring(0, favChannels.length() - 1));
                                new sendFavChannelsInfoTask().execute(favChannels.substring(0, favChannels.length() - 1));
                                new getAllFavChannelsTask().execute();
                            }

                            onLongClick = false;
                            hideActionBar();
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onLongClick = false;
                            hideActionBar();
                        }
                    });

                    dialog.show();

                } else {
                    dialog.setTitle("Add Channel");
                    dialog.setMessage("Do you want to add channel " + selectedChannelName + " to Favourite?");
                    dialog.setCancelable(false);

                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A duplicate id only shows a toast. Otherwise the id is stored and
                            // the whole set is sent; the set cannot be empty here, so cutting the
                            // trailing comma is within range.
                            if (fav.allChannels().contains(selectedChannelNumber)) {
                                Toast.makeText(getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
                            } else {
                                fav.addChannel(selectedChannelNumber);
                                Set<String> favChannels = fav.allChannels();
                                String channel = "";

                                for (String t : favChannels) {
                                    channel += t + ",";
                                }

                                Log.d(TAG, "onClick: " + channel.substring(0, channel.length() - 1));
                                new sendFavChannelsInfoTask().execute(channel.substring(0, channel.length() - 1));
                            }

                            onLongClick = false;
                            hideActionBar();
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onLongClick = false;
                            hideActionBar();
                        }
                    });

                    dialog.show();
                }


                // Returning false leaves the long press unconsumed; the onLongClick flag is what
                // keeps the click handler from playing while the dialog is up.
                return false;
            }
        });


        chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Selection drives the header text and the short guide; it fires as the D-pad
                    // moves through the grid.
                    Channel chan = currentChannels.get(position);

                    selectedChannelTv.setText(chan.channelNumber() + ": " + chan.channelName());
                    selectedChannel = chan;

                    // A guide fetched less than 300000 ms (five minutes) ago is reused. Otherwise
                    // it is fetched on a new thread and shown only if the channel is still
                    // highlighted or playing when the reply comes.
                    if (chan.epg != null && System.currentTimeMillis() - chan.epg.getCreated().getTime() <= 300000) {
                        updateShortEPG(chan.epg);
                    } else {
                        new Thread(new FetchShortEpgRunnable(ChannelsNewActivity3.this, "" + (chan.channelId()), chan)).start();
                    }
                    try {
                        // selPos is the 1-based position. The next page is queued when the last
                        // loaded row is reached and it is a multiple of five pages: with a page
                        // size of 14, selVal is 70, and highlighting row 70 with 70 loaded and
                        // more on the server queues pages 5 to 6.
                        selPos = position + 1;
                        // Skipped for the favourites entry, whose list is loaded whole and has no
                        // paging.
                        if (listItemsPosition != 1) {
                            selVal = currentCategory.getMaxPageItems() * 5;
                            selModResult = selPos % selVal;
                            Log.d(TAG, "onItemSelected: " + selModResult);
                            if (currentChannels.size() < currentCategory.getTotalItems()) {
                                if (selPos == currentChannels.size() && selModResult == 0) {
                                    final int page = selPos / currentCategory.getMaxPageItems();
                                    downloadMovieList(currentCategory, page, (page + 1));
                                }
                            }
                        }
                    }catch (Exception e) {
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
        // A null category makes DownloadMovieList fetch the genres first, then the first page of
        // the first genre.
        downloadMovieList(null, 0, 1);

        destroying = false;
        // From here on getInstance returns this activity.
        currentInstance = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the status or navigation bar reappears, it is hidden again 2 s later; on
                // non-tablets hideActionBar does nothing.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideActionBar();
                        }
                    }, 2000);
                }
            }
        });

        // Smart-TV layout in dp scaled by density. At density 2.0, for example, the video window
        // becomes 436 by 246 px at a left margin of 1434 px; exitFullscreen restores these same
        // video values.
        if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
            RelativeLayout.LayoutParams catsListParams = (RelativeLayout.LayoutParams) catsList.getLayoutParams();
            catsListParams.width = (int) (170 * metrics.density);
            catsListParams.height = (int) (437 * metrics.density);
            catsListParams.leftMargin = (int) (20 * metrics.density);
            catsListParams.topMargin = (int) (70 * metrics.density);
            catsList.setLayoutParams(catsListParams);

            RelativeLayout.LayoutParams chanListParams = (RelativeLayout.LayoutParams) chanList.getLayoutParams();
            chanListParams.width = (int) (512 * metrics.density);
            chanListParams.height = (int) (437 * metrics.density);
            chanListParams.leftMargin = (int) (192 * metrics.density);
            chanListParams.topMargin = (int) (70 * metrics.density);
            chanList.setLayoutParams(chanListParams);

            RelativeLayout liveTextLayout = findViewById(R.id.live_text_layout);
            RelativeLayout.LayoutParams liveTextParams = (RelativeLayout.LayoutParams) liveTextLayout.getLayoutParams();
            liveTextParams.leftMargin = (int) (30 * metrics.density);
            liveTextParams.rightMargin = (int) (30 * metrics.density);
            liveTextParams.topMargin = (int) (20 * metrics.density);
            liveTextLayout.setLayoutParams(liveTextParams);

            RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

            videoParams.width = (int) (218 * metrics.density);
            videoParams.height = (int) (123 * metrics.density);
            videoParams.leftMargin = (int) (717 * metrics.density);
            videoParams.topMargin = (int) (70 * metrics.density);
            videoView.setLayoutParams(videoParams);

            RelativeLayout.LayoutParams channelTextParams = (RelativeLayout.LayoutParams) currentChannelText.getLayoutParams();

            channelTextParams.width = (int) (218 * metrics.density);
            channelTextParams.height = (int) (40 * metrics.density);
            channelTextParams.leftMargin = (int) (717 * metrics.density);
            channelTextParams.topMargin = (int) (194 * metrics.density);
            currentChannelText.setLayoutParams(channelTextParams);

            RelativeLayout.LayoutParams channelProgramParams = (RelativeLayout.LayoutParams) currentChannelProgram.getLayoutParams();

            channelProgramParams.width = (int) (218 * metrics.density);
            channelProgramParams.height = (int) (40 * metrics.density);
            channelProgramParams.leftMargin = (int) (717 * metrics.density);
            channelProgramParams.topMargin = (int) (219 * metrics.density);
            currentChannelProgram.setLayoutParams(channelProgramParams);

            RelativeLayout.LayoutParams channelDescParams = (RelativeLayout.LayoutParams) currentChannelDesc.getLayoutParams();

            channelDescParams.width = (int) (218 * metrics.density);
            channelDescParams.height = (int) (40 * metrics.density);
            channelDescParams.leftMargin = (int) (717 * metrics.density);
            channelDescParams.topMargin = (int) (244 * metrics.density);
            currentChannelDesc.setLayoutParams(channelDescParams);

            RelativeLayout.LayoutParams selectedChannelParams = (RelativeLayout.LayoutParams) selectedChannelTv.getLayoutParams();

            selectedChannelParams.width = (int) (218 * metrics.density);
            selectedChannelParams.height = (int) (40 * metrics.density);
            selectedChannelParams.leftMargin = (int) (717 * metrics.density);
            selectedChannelParams.topMargin = (int) (314 * metrics.density);
            selectedChannelTv.setLayoutParams(selectedChannelParams);

            RelativeLayout.LayoutParams shortEpgParams = (RelativeLayout.LayoutParams) shortEPG.getLayoutParams();

            shortEpgParams.width = (int) (218 * metrics.density);
            shortEpgParams.height = (int) (100 * metrics.density);
            shortEpgParams.leftMargin = (int) (717 * metrics.density);
            shortEpgParams.topMargin = (int) (344 * metrics.density);
            shortEPG.setLayoutParams(shortEpgParams);

            LinearLayout transBackLayout = findViewById(R.id.trans_back_layout);
            RelativeLayout.LayoutParams transBackParams = (RelativeLayout.LayoutParams) transBackLayout.getLayoutParams();
            transBackParams.width = (int) (218 * metrics.density);
            transBackParams.height = (int) (95 * metrics.density);
            transBackParams.leftMargin = (int) (717 * metrics.density);
            transBackParams.topMargin = (int) (189 * metrics.density);
            transBackLayout.setLayoutParams(transBackParams);

            RelativeLayout.LayoutParams infoLayout = (RelativeLayout.LayoutParams) channelInfo.getLayoutParams();
            infoLayout.height = (int) (120 * metrics.density);
            infoLayout.leftMargin = (int) (100 * metrics.density);
            infoLayout.rightMargin = (int) (100 * metrics.density);
            channelInfo.setLayoutParams(infoLayout);

            RelativeLayout.LayoutParams logoLayout = (RelativeLayout.LayoutParams) channelFullLogo.getLayoutParams();
            logoLayout.width = (int) (65 * metrics.density);
            logoLayout.height = (int) (65 * metrics.density);
            channelFullLogo.setLayoutParams(logoLayout);

            ImageView channelLogoBack = findViewById(R.id.channel_logo_back);
            RelativeLayout.LayoutParams channelLogoBackLayout = (RelativeLayout.LayoutParams) channelLogoBack.getLayoutParams();
            channelLogoBackLayout.width = (int) (85 * metrics.density);
            channelLogoBackLayout.height = (int) (85 * metrics.density);
            channelLogoBack.setLayoutParams(channelLogoBackLayout);

            LinearLayout logoBackLayout = findViewById(R.id.channel_name_prog_layout);
            // This padding is given in raw pixels, unlike the density-scaled sizes above.
            logoBackLayout.setPadding(0, 45, 0, 0);
            channelFullText.setTextSize(25);
            channelFullProgram.setTextSize(17);
            channelFullNumber.setTextSize(34);

            TextView liveTv = findViewById(R.id.live_tv);
            liveTv.setTextSize(25);
            DigitalClock digitalClock = findViewById(R.id.digital_clock);
            digitalClock.setTextSize(25);
            currentChannelText.setTextSize(14);
            currentChannelProgram.setTextSize(12);
            currentChannelDesc.setTextSize(11);
            selectedChannelTv.setTextSize(14);
            chanList.setSelector(R.drawable.white_border_selector21);
            chanList.setPadding(0, 0, 0, 7);

            // The two branches differ only in the EPG row layout; epgAdapter must be set here
            // before updateShortEPG or updateShortEPG2 runs.
            epgAdapter = new ArrayAdapter<String>(this, R.layout.text_item100);
            shortEPG.setAdapter(epgAdapter);
            shortEPG.setFocusable(false);
        } else {
            epgAdapter = new ArrayAdapter<String>(this, R.layout.text_item10);
            shortEPG.setAdapter(epgAdapter);
            shortEPG.setFocusable(false);

        }

    }

    /**
     * Tablets re-hide the bars through HomeActivity; on other devices this does nothing.
     */
    private void hideActionBar() {
        if (tabletSize)
            HomeActivity.hideActionBar(this);
    }

    @SuppressWarnings("deprecation")
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Stretches the video view to fill its parent, lets it take focus and shows the channel info
     * overlay, which channelInfoTimer hides about 5 s later.
     */
    void enterFullscreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

        // Margins are zeroed so the small-window offsets set in onCreate or exitFullscreen do not
        // shift the full-size view.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.alignWithParent = true;
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.rightMargin = 0;

        videoView.setLayoutParams(lp);
        videoView.setFocusable(true);
        videoView.requestFocus();

        isFullscreen = true;

        // If the overlay is already up only its timestamp is refreshed, so no second timer loop
        // starts; otherwise a new loop is posted before the overlay is shown.
        if (channelInfo.getVisibility() == View.VISIBLE) {
            lastShowing = SystemClock.uptimeMillis();
        } else {
            dismissChannelInfoLayout = false;
            new Handler().postDelayed(channelInfoTimer, 1000); //update the video information display
            lastShowing = SystemClock.uptimeMillis();
            channelInfo.setVisibility(View.VISIBLE);
        }

        hideActionBar();

    }

    /**
     * Returns the video to its small window, hides the overlay and hands focus back to the grid.
     */
    void exitFullscreen() {
        // Scrolls the grid to the playing channel unless the key-pad flag is set; indices past the
        // loaded channels are skipped.
        if (goTofullScreenByKeyPad == false) {

            try {
                if (playingChannelIndex < currentChannels.size())
                    chanList.setSelection(playingChannelIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        goTofullScreenByKeyPad = false;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The smart-TV window repeats the onCreate values; other devices get a 280 by 158 dp
        // window at 950, 110 dp.
        if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

            lp.width = (int) (218 * metrics.density);
            lp.height = (int) (123 * metrics.density);
            lp.leftMargin = (int) (717 * metrics.density);
            lp.topMargin = (int) (70 * metrics.density);

            videoView.setLayoutParams(lp);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

            lp.width = (int) (280 * metrics.density);
            lp.height = (int) (158 * metrics.density);
            lp.leftMargin = (int) (950 * metrics.density);
            lp.topMargin = (int) (110 * metrics.density);

            videoView.setLayoutParams(lp);
        }

        // Hidden at once; a channelInfoTimer loop still pending ends on its next tick once the 5 s
        // have passed.
        channelInfo.setVisibility(View.GONE);

        videoView.clearFocus();
        videoView.setFocusable(false);

        isFullscreen = false;

        // Focus goes back to the grid so the D-pad moves through channels again.
        chanList.requestFocus();

        hideActionBar();
    }

    /**
     * Set when the timer hides the overlay, which ends the loop; cleared before a new loop is
     * posted.
     */
    boolean dismissChannelInfoLayout = false;
    Runnable channelInfoTimer = new Runnable() { //to dismiss the channel info layout after 5 sec of showing
        @Override
        public void run() {
            try {
                // Checks once per second. E.g. shown at uptime 10000 and refreshed by a zap at
                // 13000, the overlay hides at the first tick past 18000.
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
     * Starts a channel. Temporary-link channels are handed to AsyncTuneRunnable and finish in
     * asyncTune; others play here at once. A null channel only clears playInFullscreen.
     */
    void playChannel(final Channel ch) {
        if (ch != null) {
            // Recorded before any handoff so asyncTune can drop a link resolved for a channel that
            // was asked for earlier.
            tuningChannel = ch;
            // Pending replays are cancelled because this call restarts the stream itself; the
            // error flag is cleared so a later completion can post a replay again.
            reconnectHandler.removeCallbacks(replayRunnable);
            isErrorOccured = false;

            String url = ch.streamUrl();
            // Only the text after the first space is used as the URL, e.g. "abc def" gives "def".
            // A URL with no space, or one starting with a space, is kept whole.
            int i = url.indexOf(" ");
            if (i > 0)
                url = url.substring(i + 1);

            // The trimmed URL goes to the link lookup as its command; playingChannel stays on the
            // old channel until asyncTune runs.
            if (ch.useTmpLink()) {
                Log.d("Bala", "Use temp link ");
                new Thread(new ChannelsNewActivity3.AsyncTuneRunnable(this, url, ch)).start();
                return;

            } else
            {
                // The old stream is stopped before the new URI is set.
                if (videoView.isPlaying() == true) {
                    videoView.stopPlayback();
                }

                Map<String, String> hashMap = new HashMap<String, String>();

                // A fixed browser-style User-Agent and an X-User-Agent header go with the stream
                // request; asyncTune sends the same pair.
                hashMap.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
                hashMap.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

                videoView.setVideoURI(Uri.parse(url), hashMap);
                videoView.start();
                Log.d("Bala", "ijkVideoView Actually Starts ");
                // Set after start, so from here replayRunnable restarts this channel.
                playingChannel = ch;

                currentChannelText.setText(ch.channelNumber() + ": " + ch.channelName());
                channelFullText.setText(ch.channelName());
                try {
                    // An empty logo URL shows the placeholder at once; a failed download also
                    // falls back to it.
                    if (ch.logoUrl().isEmpty())
                        Picasso.with(this).load(R.drawable.placefinal2).into(channelFullLogo);
                    else
                        Picasso.with(this).load(ch.logoUrl()).placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(channelFullLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                channelFullNumber.setText(ch.channelNumber());
                if (playInFullscreen) {
                    enterFullscreen();
                }
                Log.d("Bala", "at the end of play channel ");
                // A guide under five minutes old fills the lists at once; otherwise
                // FetchShortEpgRunnable2 fetches it and updates the program lines.
                if (ch.epg != null && System.currentTimeMillis() - ch.epg.getCreated().getTime() <= 300000) {
                    updateShortEPG2(ch.epg);
                } else {
                    new Thread(new FetchShortEpgRunnable2(ChannelsNewActivity3.this, "" + ch.channelId(), ch)).start();
                }

                try {
                    // Reports the play to the server in the background with the channel id and
                    // link id.
                    new setLogPlayTask().execute(ch.channelId(), ch.getChannelLinkId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null channel and for direct streams, but not on the temporary-link path,
        // where asyncTune clears the flag.
        playInFullscreen = false;
    }

    /**
     * Zaps to the next loaded channel (up key in full screen); at the last one it restarts the
     * current channel. In a normal category it also queues the following page when the new index
     * is the last loaded one.
     */
    void playNextChannel() {
        try {
            if(favoriteClicked) {
                if (playingChannelIndex + 1 < currentChannels.size()) {
                    playingChannelIndex++;
                    videoView.stopPlayback();
                    playOrAskPin(playingChannelIndex);
                } else {
                    playChannel(playingChannel);
                }
            }else{
                if (playingChannelIndex + 1 < currentChannels.size()) {
                    playingChannelIndex++;
                    Log.d(TAG, "playNextChannel: " + playingChannelIndex + " " + currentCategory.getMaxPageItems());
                    Log.d(TAG, "playNextChannel: " + currentCategory.getTitle() + " " + currentChannels.size() + " " + currentCategory.getTotalItems());
                    // E.g. page size 14 with 28 loaded and more on the server: moving to index 27
                    // gives id 28 / 14 = 2 and queues pages 2 to 3, so the next up press finds a
                    // channel.
                    if (currentChannels.size() < currentCategory.getTotalItems()) {
                        if (playingChannelIndex + 1 == currentChannels.size()) {
                            int id = playingChannelIndex + 1;
                            Log.d(TAG, "playNextChannel: load data..... " + id + " " + currentCategory.getMaxPageItems());
                            id = id / currentCategory.getMaxPageItems();
                            downloadMovieList(currentCategory, id, (id + 1));
                        }
                    }
                    // Playback stops before playOrAskPin, so a PIN prompt leaves the player
                    // stopped rather than on the old channel.
                    videoView.stopPlayback();
                    playOrAskPin(playingChannelIndex);
                } else {
                    playChannel(playingChannel);
                }
            }

            // Same overlay refresh as enterFullscreen, so each zap shows the channel details for
            // about 5 s.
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
     * Plays the channel at index; a censored one first asks for the parent password, for grid
     * clicks and zapping alike. The PIN dialog answers asynchronously through onApplyPin, so the
     * index of the channel to play after a correct PIN is kept.
     */
    void playOrAskPin(int index) {
        Channel ch = currentChannels.get(index);
        // Once a PIN is accepted authenticateAdult stays false until the next category click, so
        // further censored channels play without asking.
        if (ch.isCensored() && authenticateAdult) {
            clickedChannelIndex = index;
            new PinDialog(this, this).show();
        } else
            playChannel(ch);
    }

    /**
     * Zaps back one channel (down key in full screen); at index 0, or -1 before any click, it
     * restarts the current channel. Earlier channels are already loaded, so no page is queued.
     */
    void playPrevChannel() {
        try {
            if (favoriteClicked) {
                // Both branches step back by one and stop playback before playOrAskPin, as in
                // playNextChannel.
                if (playingChannelIndex - 1 >= 0) {
                    playingChannelIndex--;
                    videoView.stopPlayback();
                    playOrAskPin(playingChannelIndex);
                } else {
                    playChannel(playingChannel);
                }
            } else {
                if (playingChannelIndex - 1 >= 0) {
                    playingChannelIndex--;
                    videoView.stopPlayback();
                    playOrAskPin(playingChannelIndex);
                } else {
                    playChannel(playingChannel);
                }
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
     * The first program is taken as the current one, and each row reads "t_time - name". For the
     * playing channel's EPG it also fills the full-screen program line, cleared with no programs.
     * With no programs null is returned. On an exception "" is returned.
     */
    String updateShortEPG(ChannelEPG epg) {
        String currentProg = null;
        try {
            Vector<ChannelEPG.Program> progs = epg.getPrograms();
            int i = 0;
            // Cleared before refilling, so an EPG with no programs leaves the list empty.
            epgAdapter.clear();
            for (ChannelEPG.Program prog : progs) {
                epgAdapter.add(prog.t_time + " - " + prog.name);
                if (i == 0)
                    currentProg = prog.name;
                i++;
            }
            epgAdapter.notifyDataSetChanged();
            shortEPG.invalidate();

            // Compared by reference: only the EPG object stored on the playing channel updates the
            // full-screen line.
            if (playingChannel != null && epg == playingChannel.epg) {
                if (channelFullProgram != null && currentProg != null) {
                    channelFullProgram.setText(currentProg);
                } else {
                    channelFullProgram.setText("");
                }
            }
            return currentProg;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Refills the list like updateShortEPG, but treats the EPG as the playing channel's in every
     * case. The first program's name and description fill the full-screen line and the
     * small-window program and description lines, each blanked when there is none. Returns that
     * name, null with no programs, or "" on an exception.
     */
    String updateShortEPG2(ChannelEPG epg) {
        String currentProg = null;
        String currentProgDesc = null;
        try {
            Vector<ChannelEPG.Program> progs = epg.getPrograms();
            int i = 0;
            epgAdapter.clear();
            for (ChannelEPG.Program prog : progs) {
                epgAdapter.add(prog.t_time + " - " + prog.name);
                if (i == 0) {
                    currentProg = prog.name;
                    currentProgDesc = prog.descr;
                }
                i++;
            }
            epgAdapter.notifyDataSetChanged();
            shortEPG.invalidate();

            // Each line is blanked rather than left over from the previous channel when the guide
            // has no programs.
            if (channelFullProgram != null && currentProg != null) {
                channelFullProgram.setText(currentProg);
            } else {
                channelFullProgram.setText("");
            }

            if (currentChannelProgram != null && currentProg != null) {
                currentChannelProgram.setText(currentProg);
            } else {
                currentChannelProgram.setText("");
            }

            if (currentChannelDesc != null && currentProgDesc != null) {
                currentChannelDesc.setText(currentProgDesc);
            } else {
                currentChannelDesc.setText("");
            }
            return currentProg;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Snapped sizes from the last onCreate; both stay 0 before any instance is created.
     */
    static int displayWidth;
    static int displayHeight;

    /**
     * Returns the snapped width, e.g. 1920 for a raw 1900.
     */
    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    /**
     * Request 100 reloads the genres only when none are cached; request 7 is the TV guide started
     * by the menu key.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent i) {
        Log.d(TAG, "onActivityResult req=" + req + ", res=" + res);

        // With categories already cached nothing is reloaded and the current lists stay as they
        // are.
        if (req == 100) {
            if (ChannelManager.getCategories().isEmpty())
                downloadMovieList(null, 0, 1);
        } else if (req == 7) {
            // returning from the TV guide
            playChannel(playingChannel);
        }

    }

    /**
     * Sets the shared connecting flag and clears isConnectRead each time.
     */
    public void setConnecting(boolean b) {
        isConnecting = b;
        isConnectRead = false;
    }

    /**
     * Search is swallowed. Left and right fall through to the default handling; back leaves full
     * screen first and otherwise behaves normally.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH)
            return true;

        // In full screen up plays the next channel and down the previous one; in the grid they
        // fall through and move the selection.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (isFullscreen)
                playNextChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (isFullscreen)
                playPrevChannel();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // Back is consumed only to leave full screen; home is never consumed here.
            if (isFullscreen && keyCode == KeyEvent.KEYCODE_BACK) {
                exitFullscreen();
                return true;
            }

        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu leaves full screen or opens the guide for the highlighted channel, and is
            // consumed in both cases.
            if (isFullscreen) {
                exitFullscreen();
            } else {
                Intent guideIntent = new Intent(ChannelsNewActivity3.this, TvGuideActivity.class);
                guideIntent.putExtra("currentChannelObj", selectedChannel);
                startActivityForResult(guideIntent, 7);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * A queued page request. start and end are page indices, a position divided by the page size,
     * handed to getChannelsOfCat as given.
     */
    class DownloadItem {
        /**
         * For a null category these bounds are still passed on, to the first genre's page request.
         */
        public int start;
        public int end;
        public Category cat;

        public DownloadItem(Category cat, int start, int end) {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        /**
         * Two null-category items are always equal whatever their pages; otherwise the category
         * ids must match ignoring case along with both bounds. Only the list scan in
         * downloadMovieList calls it.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ChannelsNewActivity3.DownloadItem) {
                ChannelsNewActivity3.DownloadItem other = (ChannelsNewActivity3.DownloadItem) o;

                if (other.cat == null && cat == null)
                    return true;
                if (other.cat != null && cat != null && other.cat.getId().equalsIgnoreCase(cat.getId())) {
                    if (other.start == start && other.end == end) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * FIFO queue whose head is the running item; onMovieListDownloaded removes it. All shown
     * callers run on the UI thread.
     */
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();

    /**
     * Queues a page unless an equal item is already waiting or running, then tries to start the
     * head. getView calls this for each "Loading..." row, so the duplicate check keeps a screen of
     * such rows from queueing one page many times.
     */
    public void downloadMovieList(Category cat, final int start, final int end) {
        boolean needCreate = true;
        DownloadItem d = new DownloadItem(cat, start, end);
        for (DownloadItem ld : downloads) {
            if (ld.equals(d)) {
                needCreate = false;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }

        // A duplicate is not queued, but dequeueDownload still runs, which starts the head if
        // nothing is running.
        if (needCreate) {
            downloads.add(d);
        }

        Log.d(TAG, "downloadMovieList: called");
        dequeueDownload();
    }

    /**
     * Starts the head item if no task is running; the head stays queued while it runs, which is
     * why onMovieListDownloaded removes index 0.
     */
    void dequeueDownload() {
        if (downloads.isEmpty())
            return;
        if (!gettingMovieList) {
            final DownloadItem d = downloads.get(0);
            gettingMovieList = true;
            // Cancel only sets the old task's flag, ending its 403 retry loop; its request and
            // callbacks still run.
            if (currentDownloadTask != null) {
                currentDownloadTask.Cancel();
            }
            Log.d(TAG, "dequeueDownload: ");
            currentDownloadTask = new DownloadMovieList(this, d.cat, d.start, d.end);
            currentDownloadTask.execute();
        }
    }

    /**
     * Stops the replay watchdog, the running download and the stream before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        // The destroying flag stops the timerNumber loop and late download callbacks.
        destroying = true;
        reconnectHandler.removeCallbacks(replayRunnable);
        if (currentDownloadTask != null) {
            // cancel(true) also interrupts the background thread; a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute.
            currentDownloadTask.cancel(true);
        }
        currentDownloadTask = null;

        if (currentDownloadThread != null && currentDownloadThread.isAlive())
            currentDownloadThread.stop();

        currentDownloadThread = null;

        // The stream is stopped only if it is playing; the view is released with the activity.
        if (videoView.isPlaying())
            videoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * Kept so a second error dialog is not opened while one is showing; dismissing it finishes the
     * activity.
     */
    AlertDialog errorDialog = null;

    /**
     * Runs on the UI thread after each download task. It shows the first grid adapter if none
     * exists or refreshes it, removes the finished queue head and starts the next, then checks the
     * protocol's last error and may show a dialog.
     */
    public void onMovieListDownloaded(Category cat) {
        // destroying is set in onDestroy. Late results from a task that finishes
        // after teardown are ignored here.
        if (destroying)
            return;
        try {
            Log.d(TAG, "onMovieListDownloaded:");
            if (adapter == null) {
                Log.d(TAG, "onMovieListDownloaded: if");
                // The finished category is used; for the initial null-category load it falls back
                // to the first cached category, and stays null when none were fetched.
                Category d = cat != null || ChannelManager.getCategories().isEmpty() ? cat : ChannelManager.getCategories().get(0);
                if (d != null) {
                    Log.d(TAG, "onMovieListDownloaded: comes in else " + d.getChannels().size());
                    adapter = new MovieAdapter(this);
                    adapter.setCategory(d);
                    chanList.setAdapter(adapter);
                }
            } else {
                Log.d(TAG, "onMovieListDownloaded: else");
                adapter.notifyDataSetChanged();
                // Below KitKat the adapter is set again and the selection restored from the
                // adapter's last asked id; from KitKat on a redraw is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                    int last = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(last);
                } else {
                    chanList.invalidate();
                }
            }
            // The head is the item this task ran, since dequeueDownload starts index 0 and leaves
            // it queued.
            downloads.remove(0);
            gettingMovieList = false;
            dequeueDownload();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // Checked after every download, even a successful page; it shows only when the last
        // protocol call failed and no error dialog is up.
        if (StalkerProtocol.getLastError() != 0 && (errorDialog == null || !errorDialog.isShowing())) {
            try {
                // A status of 1 selects the account-expired text; any other value gives the
                // connection text.
                if (Constants.stalkerProtocolStatus == 1) {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Account Expired");
                    errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(
                            AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
                    errorDialog
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // OK cancels the dialog, which also dismisses it, so either
                                    // way the activity finishes.
                                    ChannelsNewActivity3.this.finish();
                                }
                            });

                    errorDialog.show();
                } else {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Error ");
                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(
                            AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
                    errorDialog
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ChannelsNewActivity3.this.finish();
                                }
                            });

                    errorDialog.show();
                }
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Called through onProgressUpdate once the genres are stored. The first call installs the
     * category list and focuses its first row; later calls go to the channel grid.
     */
    public void onMoviesListUpdate(Category cat) {
        if (catsListEmpty) {
            Log.d(TAG, "onMoviesListUpdate: called if ");
            // The category rows come from ChannelManager's string list, with favourites at
            // position 1 as the click handler expects.
            catsList.setAdapter(new ChannelCustomArrayAdapter3(this, ChannelManager.getCategoriesString()));
            catsList.invalidate();
            catsListEmpty = false;
            catsList.requestFocus();
            catsList.setSelection(0);
        } else {
            Log.d(TAG, "onMoviesListUpdate: called else");
            // A null category falls back to the first cached one.
            Category d = cat != null ? cat : ChannelManager.getCategories().get(0);
            // An existing adapter is refreshed only while a download is running.
            if (adapter == null && d != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(d);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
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
     * Grid adapter for one category. Its count is the category's server total, so rows past the
     * loaded channels show "Loading..." and queue their page; the "*" category reads
     * ChannelManager's full list, others their own channel vector.
     */
    class MovieAdapter extends BaseAdapter {

        /**
         * The total can exceed the loaded channels; getItem and getView handle those positions by
         * queueing their page.
         */
        @Override
        public int getCount() {
            return cat.getTotalItems();
        }

        @Override
        public Object getItem(int position) {
            // Negative positions yield null.
            if (position < 0)
                return null;
            if (cat.getId().equalsIgnoreCase("*")) {
                // Unloaded positions queue their page and return null; e.g. page size 14 and
                // position 30 queue pages 2 to 3.
                if (position >= ChannelManager.getChannelList().size() && position < (cat.getTotalItems())) {
                    int id = position / cat.getMaxPageItems();
                    Log.d(TAG, "getItem: if " + id);
                    downloadMovieList(cat, id, (id + 1));
                    return null;
                }
            } else {
                if (position >= cat.getChannels().size() && position < (cat.getTotalItems())) {
                    int id = position / cat.getMaxPageItems();
                    Log.d(TAG, "getItem: another if " + id);
                    downloadMovieList(cat, id, (id + 1));
                    return null;
                }
            }
            if (cat.getId().equalsIgnoreCase("*")) {
                return ChannelManager.getChannelList().get(position);
            } else {
                return cat.getChannels().get(position);
            }
        }

        /**
         * Records the position for the pre-KitKat reselect in the download callbacks, and below
         * KitKat also calls getItem so an unloaded page gets queued.
         */
        @Override
        public long getItemId(int position) {
            lastId = position;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                getItem(lastId);
            return position;
        }

        private Context context;
        private LayoutInflater inflater;
        Category cat;
        /**
         * -1 until getItemId is first called.
         */
        int lastId = -1;

        public MovieAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Also sets the activity's currentCategory, so paging in onItemSelected and
         * playNextChannel follows the category in the grid.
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
         * Inflates a TV or phone row layout by the smart-TV check and fills it the same way in
         * both; only the layout differs.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // The smart-TV check runs for every row drawn.
            if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.text_item7, parent, false);
                }
                TextView chanName = rowView.findViewById(R.id.chan_name);
                TextView chanPos = rowView.findViewById(R.id.chan_number);
                ImageView chanLogo = rowView.findViewById(R.id.chan_logo);
                ImageView timeshiftIcon = rowView.findViewById(R.id.timeshift_clock);
                if (cat.getId().equalsIgnoreCase("*")) {
                    // A row past the loaded channels shows "Loading..." and queues its page; the
                    // row is redrawn after the download refreshes the adapter.
                    if (position >= ChannelManager.getChannelList().size() && position < (cat.getTotalItems())) {
                        int id = position / cat.getMaxPageItems();
                        Log.d(TAG, "getView: if " + position + " " + cat.getMaxPageItems());
                        downloadMovieList(cat, id, (id + 1));
                        chanName.setText("Loading...");
                    } else {
                        final Channel chan = ChannelManager.getChannelList().get(position);
                        chanName.setText(chan.channelNumber() + "  " + chan.channelName());
                        // Any archive value other than "0" shows the catch-up icon; the
                        // transparent image clears the icon on a recycled row.
                        if (!chan.getArchive().equals("0"))
                            timeshiftIcon.setImageResource(R.drawable.catchup11);
                        else
                            timeshiftIcon.setImageResource(R.drawable.transparentsmall);
                        try {
                            // An empty logo URL loads the placeholder; otherwise the logo is
                            // resized to 75 by 75 px with the placeholder shown while it loads.
                            if (chan.logoUrl().isEmpty())
                                Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2).into(chanLogo);
                            else
                                Picasso.with(ChannelsNewActivity3.this).load(chan.logoUrl()).resize(75, 75).placeholder(R.drawable.placefinal2).into(chanLogo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (position >= cat.getChannels().size() && position < (cat.getTotalItems())) {
                        int id = position / cat.getMaxPageItems();
                        Log.d(TAG, "getView: else " + id);
                        downloadMovieList(cat, id, (id + 1));
                        chanName.setText("Loading...");
                    } else {
                        final Channel chan = cat.getChannels().get(position);
                        chanName.setText(chan.channelNumber() + "  " + chan.channelName());
                        if (!chan.getArchive().equals("0"))
                            timeshiftIcon.setImageResource(R.drawable.catchup11);
                        else
                            timeshiftIcon.setImageResource(R.drawable.transparentsmall);
                        try {
                            if (chan.logoUrl().isEmpty())
                                Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2).into(chanLogo);
                            else
                                Picasso.with(ChannelsNewActivity3.this).load(chan.logoUrl()).resize(75, 75).placeholder(R.drawable.placefinal2).into(chanLogo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.text_item6, parent, false);
                }
                TextView chanName = rowView.findViewById(R.id.chan_name);
                TextView chanPos = rowView.findViewById(R.id.chan_number);
                ImageView chanLogo = rowView.findViewById(R.id.chan_logo);
                ImageView timeshiftIcon = rowView.findViewById(R.id.timeshift_clock);
                if (cat.getId().equalsIgnoreCase("*")) {
                    if (position >= ChannelManager.getChannelList().size() && position < (cat.getTotalItems())) {
                        int id = position / cat.getMaxPageItems();
                        Log.d(TAG, "getView: if " + position + " " + cat.getMaxPageItems());
                        downloadMovieList(cat, id, (id + 1));
                        chanName.setText("Loading...");
                    } else {
                        final Channel chan = ChannelManager.getChannelList().get(position);
                        chanName.setText(chan.channelNumber() + "  " + chan.channelName());
                        if (!chan.getArchive().equals("0"))
                            timeshiftIcon.setImageResource(R.drawable.catchup11);
                        else
                            timeshiftIcon.setImageResource(R.drawable.transparentsmall);
                        try {
                            if (chan.logoUrl().isEmpty())
                                Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2).into(chanLogo);
                            else
                                Picasso.with(ChannelsNewActivity3.this).load(chan.logoUrl()).resize(75, 75).placeholder(R.drawable.placefinal2).into(chanLogo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (position >= cat.getChannels().size() && position < (cat.getTotalItems())) {
                        int id = position / cat.getMaxPageItems();
                        Log.d(TAG, "getView: else " + id);
                        downloadMovieList(cat, id, (id + 1));
                        chanName.setText("Loading...");
                    } else {
                        final Channel chan = cat.getChannels().get(position);
                        chanName.setText(chan.channelNumber() + "  " + chan.channelName());
                        if (!chan.getArchive().equals("0"))
                            timeshiftIcon.setImageResource(R.drawable.catchup11);
                        else
                            timeshiftIcon.setImageResource(R.drawable.transparentsmall);
                        try {
                            if (chan.logoUrl().isEmpty())
                                Picasso.with(ChannelsNewActivity3.this).load(R.drawable.placefinal2).into(chanLogo);
                            else
                                Picasso.with(ChannelsNewActivity3.this).load(chan.logoUrl()).resize(75, 75).placeholder(R.drawable.placefinal2).into(chanLogo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            return rowView;
        }
    }

    /**
     * Fetches the genres (when cat is null) or one page range of a category on a background
     * thread, logging in first when needed. Results go to ChannelManager and currentChannels, and
     * the UI hears of them through onProgressUpdate and onPostExecute.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        ChannelsNewActivity3 context;

        int start;
        int end;
        Category cat;
        /**
         * Set by Cancel and checked only by the 403 retry loop.
         */
        boolean canceled;

        /**
         * Ends the 403 retry loop at its next check; it does not stop a request in progress or the
         * callbacks.
         */
        public void Cancel() {
            canceled = true;
        }

        public DownloadMovieList(ChannelsNewActivity3 context, Category cat, int start, int end) {
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
        }

        @Override
        protected String doInBackground(String... strs) {
            // Set again here in case the task was started without dequeueDownload.
            context.gettingMovieList = true;
            Log.d(TAG, "doInBackground: called");
            int errorCode = 0;
            int retryCount = 0;
            // Only the genre branch can repeat: a 403 there retries with a fresh login up to three
            // genre requests in all (retryCount 1 and 2 retry, 3 stops). The category branch
            // leaves errorCode at 0 and runs once.
            do {
                // re-authenticate when there is no token yet or the last request was refused
                if (errorCode == 403 || StalkerThread.getAuth() == null) {
                    // A fresh token is stored and profiles loaded; a result of 2 with stored
                    // credentials triggers a login and a second profile load. Any failure returns
                    // early, and onPostExecute still runs.
                    String token = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(token);

                    int err = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                    if (err == 2 && StalkerThread.getActiveServer().isCredetialUsed()) //Server Demanding revalidation
                    {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), token, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                            return null;
                        }
                        if (StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context) != 0) {
                            return null;
                        }
                    } else if (err != 0) {
                        return null;
                    }
                }

                if (cat == null) {
                    // The current token is used, which may be the one just fetched above.
                    Vector<Category> categories = StalkerProtocol.getGenres(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());

                    if (StalkerProtocol.getLastError() == 403 && ++retryCount < 3) {
                        errorCode = 403;
                    } else {
                        errorCode = 0;
                    }

                    // An empty genre list skips to the loop check, so it is retried only after a
                    // 403.
                    if (!categories.isEmpty()) {
                        ChannelManager.updateCategories(categories, ChannelsNewActivity3.this);
                        // Lets onMoviesListUpdate show the category list before the first page
                        // arrives.
                        publishProgress(strs);

                        Vector<Channel> chan_tmp = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), categories.get(0), start, end);
                        channelsRetry = 1;
                        // An empty page is re-requested; channelsRetry starts at 1 and the loop
                        // breaks once it exceeds 3 after a request, so there are at most five
                        // requests in all.
                        while (chan_tmp.isEmpty()) {
                            Log.e(TAG, "doInBackground: empty result " + start + " " + end + " " + channelsRetry);
                            chan_tmp = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), categories.get(0), start, end);
                            if (channelsRetry > 3) {
                                break;
                            }
                            channelsRetry++;
                        }
                        // The first genre's page is appended to the grid list, and the task
                        // returns right after storing it.
                        currentChannels.addAll(chan_tmp);
                        Log.d(TAG, "doInBackground: if " + currentChannels.size());

                        ChannelManager.updateChannelList(chan_tmp);
                        return null;
                    }
                } else
                {
                    // Same empty-result retry as the genre branch, using catChannelsRetry: at most
                    // five requests for this range.
                    Vector<Channel> chan_tmp = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                    catChannelsRetry = 1;
                    while (chan_tmp.isEmpty()) {
                        Log.e(TAG, "doInBackground: empty result " + start + " " + end + " " + catChannelsRetry);
                        chan_tmp = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                        if (catChannelsRetry > 3) {
                            break;
                        }
                        catChannelsRetry++;
                    }
                    currentChannels.addAll(chan_tmp);
                    Log.d(TAG, "doInBackground: else " + currentChannels.size() + " " + cat.getTitle());
                    // Pages of a category titled ALL, ignoring case, also go into ChannelManager's
                    // full channel list.
                    if (cat.getTitle().equalsIgnoreCase("ALL"))
                        ChannelManager.updateChannelList(chan_tmp);
                }

            } while (errorCode == 403 && !canceled);

            return null;
        }

        /**
         * Runs on the UI thread after publishProgress in the genre branch.
         */
        @Override
        protected final void onProgressUpdate(String... strs) {
            context.onMoviesListUpdate(cat);
        }

        /**
         * Runs on the UI thread for every finish, including the early returns after a failed
         * login.
         */
        @Override
        protected final void onPostExecute(final String a) {
            context.onMovieListDownloaded(cat);
        }

    }

    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    /**
     * UI-thread end of a temporary-link tune. A result for a channel other than the one last
     * passed to playChannel is dropped; otherwise it stops the player, plays the URL, fills the
     * same views as playChannel and also stores the channel name as last played.
     */
    public void asyncTune(Channel ch, String url) {
        // A late link for a channel the user has zapped away from is ignored, leaving the newer
        // tune in charge.
        if (ch != tuningChannel)
            return;
        if (videoView.isPlaying() == true) {
            videoView.stopPlayback();
        }

        // After a protocol error the player stays stopped and the full-screen request is dropped.
        if (StalkerProtocol.getLastError() != 0) {
            playInFullscreen = false;
            return;
        }

        Map<String, String> hashMap = new HashMap<String, String>();

        // Same headers as playChannel's direct path.
        hashMap.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
        hashMap.put("X-User-Agent", "Model: MAG250; Link: Ethernet");

        videoView.setVideoURI(Uri.parse(url), hashMap);
        videoView.start();

        playingChannel = ch;
        currentChannelText.setText(ch.channelNumber() + ": " + ch.channelName());
        channelFullText.setText(ch.channelName());
        try {
            if (ch.logoUrl().isEmpty())
                Picasso.with(this).load(R.drawable.placefinal2).into(channelFullLogo);
            else
                Picasso.with(this).load(ch.logoUrl()).placeholder(R.drawable.placefinal2).error(R.drawable.placefinal2).into(channelFullLogo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        channelFullNumber.setText(ch.channelNumber());
        // Only this temporary-link path records the last played channel; the direct path in
        // playChannel does not.
        ServerDatabase.getInstance().setLastPlayedChannel(ch.channelName());

        if (playInFullscreen) {
            enterFullscreen();
        }

        if (ch.epg != null && System.currentTimeMillis() - ch.epg.getCreated().getTime() <= 300000) {
            updateShortEPG2(ch.epg);
        } else {
            new Thread(new FetchShortEpgRunnable2(ChannelsNewActivity3.this, "" + ch.channelId(), ch)).start();
        }

        try {
            new setLogPlayTask().execute(ch.channelId(), ch.getChannelLinkId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        playInFullscreen = false;
    }

    /**
     * AsyncTask form of the temporary-link lookup. It logs in like AsyncTuneRunnable but returns
     * an empty URL at once on any login failure and does not retry an empty URL; onPostExecute
     * hands the result to asyncTune.
     */
    class AsyncTune extends AsyncTask<String, String, String> {
        ChannelsNewActivity3 context;
        String cmd;
        String streamUrl;
        Channel ch;

        public AsyncTune(ChannelsNewActivity3 context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        protected String doInBackground(String... urls) {
            // Stays "" when an early return follows a failed login, so asyncTune receives an empty
            // URL then.
            streamUrl = "";
            boolean needFetch = false;
            int fetchCount = 0;
            do {
                if (needFetch || StalkerThread.getAuth() == null) {
                    String token = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(token);
                    int err = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                    if (err == 2) //Server Demanding revalidation
                    {
                        if (StalkerThread.getActiveServer().isCredetialUsed()) {
                            if (StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), token, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                                err = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                                if (err != 0)
                                    return streamUrl;
                            } else {
                                return streamUrl;
                            }
                        } else {
                            return streamUrl;
                        }
                    } else if (err != 0) {
                        return streamUrl;
                    }
                }

                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);

                // A 403 on the link request forces one fresh login and one more request:
                // fetchCount 1 retries, 2 stops.
                if (StalkerProtocol.getLastError() == 403 && ++fetchCount < 2) {
                    needFetch = true;
                } else {
                    needFetch = false;
                }
            } while (needFetch);

            return streamUrl;
        }

        /**
         * Runs on the UI thread, so asyncTune can touch the views.
         */
        @Override
        protected final void onPostExecute(final String a) {
            context.asyncTune(ch, streamUrl);
        }


    }

    /**
     * Resolves a temporary stream URL for cmd on its own thread, then calls asyncTune on the UI
     * thread. A failed login breaks out with an empty URL, which asyncTune still receives.
     */
    class AsyncTuneRunnable implements Runnable {
        ChannelsNewActivity3 context;
        String cmd;
        String streamUrl;
        Channel ch;

        public AsyncTuneRunnable(ChannelsNewActivity3 context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {
            // Reset for each run, so a failed login delivers "" rather than a stale link.
            streamUrl = "";
            boolean needFetch = false;
            int fetchCount = 0;
            do {
                if (needFetch || StalkerThread.getAuth() == null) {
                    String token = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(token);

                    int err = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                    if (err == 2) //Server Demanding revalidation
                    {
                        if (StalkerThread.getActiveServer().isCredetialUsed()) {
                            if (StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), token, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                                err = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), token, context);
                                if (err != 0)
                                    break;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    } else if (err != 0) {
                        break;
                    }
                }

                streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);

                // An empty URL is re-requested; urlRetry starts at 1 and the loop breaks once it
                // exceeds 1 after a request, so each pass makes at most three link requests.
                urlRetry = 1;
                while (streamUrl.isEmpty()) {
                    Log.d(TAG, "run: send request again. " + urlRetry);
                    streamUrl = StalkerProtocol.createTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
                    if (urlRetry > 1) {
                        break;
                    }
                    urlRetry++;
                }

                // As in AsyncTune, a 403 gives one more pass with a fresh login.
                if (StalkerProtocol.getLastError() == 403 && ++fetchCount < 2) {
                    needFetch = true;
                } else {
                    needFetch = false;
                }
            } while (needFetch);

            // The handoff goes through the UI thread because asyncTune drives the player and
            // views.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }
            });
        }
    }

    /**
     * Compares the entered PIN with the parent password ignoring case. On a match the channel
     * saved by playOrAskPin plays and later censored channels skip the prompt until a category
     * click; a wrong PIN does nothing.
     */
    @Override
    public void onApplyPin(String pin) {
        try {
            if (pin.equalsIgnoreCase(StalkerProtocol.getParentPassword())) {
                Channel ch = currentChannels.get(clickedChannelIndex);
                authenticateAdult = false;
                playChannel(ch);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, so after a zap the player stays stopped with playingChannelIndex already on
     * the censored channel.
     */
    @Override
    public void onCancelPin() {

    }

    /**
     * Fetches a channel's short guide off the UI thread and stores it on the channel, so later
     * selections within five minutes reuse it. A null reply leaves the old guide and the screen
     * unchanged.
     */
    class FetchShortEpgRunnable implements Runnable {
        ChannelsNewActivity3 context;
        Channel ch;
        String cmd;
        ChannelEPG epg;

        public FetchShortEpgRunnable(ChannelsNewActivity3 context, String cmd, Channel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        @Override
        public void run() {
            // cmd is the channel id as text, as built by its callers.
            epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cmd);
            if (epg == null)
                return;
            ch.epg = epg;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The short EPG list is refreshed when this channel is still highlighted or
                    // playing. The full-screen program line is updated only when it is playing.
                    String prog = ch == selectedChannel || ch == playingChannel ? updateShortEPG(epg) : null;
                    if (ch == playingChannel && prog != null)
                        channelFullProgram.setText(prog);
                }
            });
        }
    }

    /**
     * Variant used after starting playback. It refreshes the list and program lines through
     * updateShortEPG2 even if another channel has since been highlighted, and sets both program
     * lines again when the channel is still playing.
     */
    class FetchShortEpgRunnable2 implements Runnable {
        ChannelsNewActivity3 context;
        Channel ch;
        String cmd;
        ChannelEPG epg;

        public FetchShortEpgRunnable2(ChannelsNewActivity3 context, String cmd, Channel ch) {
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
                    // Runs whether or not the channel is still playing, so a late reply for an old
                    // channel can overwrite the lines.
                    String prog = updateShortEPG2(epg);
                    if (ch == playingChannel && prog != null) {
                        Log.d(TAG, "run: fetch short epg    ");
                        currentChannelProgram.setText(prog);
                        channelFullProgram.setText(prog);
                    }
                }
            });
        }
    }

    /**
     * Returns the instance set by the last onCreate, or null before any.
     */
    public static ChannelsNewActivity3 getInstance() {
        return currentInstance;
    }

    public Channel getPlayingChannel() {
        return playingChannel;
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    /**
     * Ticks every second from onCreate. Only a playing channel whose guide is over 300000 ms old
     * is refetched, through FetchShortEpgRunnable; a channel with no guide yet is left alone.
     */
    Runnable timerNumber = new Runnable() {
        @Override
        public void run() {
            // While the stored guide stays old, e.g. because fetches return null, a new fetch
            // thread starts on each tick.
            if (playingChannel != null && playingChannel.epg != null && System.currentTimeMillis() - playingChannel.epg.getCreated().getTime() > 300000) {
                new Thread(new FetchShortEpgRunnable(ChannelsNewActivity3.this, "" + (playingChannel.channelId()), playingChannel)).start();

            }

            // Stops rescheduling once onDestroy has run.
            if (!destroying) {
                new Handler().postDelayed(timerNumber, 1000);
            }
        }

    };

    /**
     * Sends the play log with the channel id in strs[0] and the link id in strs[1]; errors are
     * only printed.
     */
    public class setLogPlayTask extends AsyncTask<Integer, String, String> {
        @Override
        protected String doInBackground(Integer... strs) {
            try {
                StalkerProtocol.setTvPlayLog(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), strs[0], strs[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Sends the stop log; it reads nothing passed to execute.
     */
    public class setLogStopTask extends AsyncTask<Integer, String, String> {
        @Override
        protected String doInBackground(Integer... strs) {
            try {
                StalkerProtocol.setTvStopLog(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Sends the favourite ids as one comma-joined string in strs[0], or an empty string when none
     * remain.
     */
    public class sendFavChannelsInfoTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strs) {

            try {
                StalkerProtocol.sendFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), strs[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Reloads favourites from the server in the background, replacing currentChannels with the
     * returned vector and mirroring it into ChannelManager; onPostExecute then binds a
     * CustomeFavoriteAdapter with the TV or phone row layout.
     */
    public class getAllFavChannelsTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strs) {

            try {
                ChannelManager.favoriteChannels.clear();
                currentChannels.clear();
                // currentChannels now refers to the server's vector, so grid positions in the
                // favourites view index it directly.
                currentChannels = StalkerProtocol.getAllFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                ChannelManager.updateFavoriteChannels(currentChannels);
                Log.d(TAG, "doInBackground: " + currentChannels.size() + " " + ChannelManager.getfavoriteChannels().size());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Runs on the UI thread; it binds the favourites grid even when the fetch failed, using
         * whatever currentChannels then holds.
         */
        @Override
        protected void onPostExecute(final String a) {
            if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
                customeFavoriteAdapter = new CustomeFavoriteAdapter(ChannelsNewActivity3.this, R.layout.text_item7, currentChannels);
                customeFavoriteAdapter.notifyDataSetChanged();
                chanList.setAdapter(customeFavoriteAdapter);
            } else {
                customeFavoriteAdapter = new CustomeFavoriteAdapter(ChannelsNewActivity3.this, R.layout.text_item6, currentChannels);
                customeFavoriteAdapter.notifyDataSetChanged();
                chanList.setAdapter(customeFavoriteAdapter);
            }
        }
    }

    /**
     * Working values for the paging check in onItemSelected: five pages' worth of rows, the
     * 1-based selected position and their remainder.
     */
    int selVal = 0;
    int selPos = 0;
    int selModResult = 0;

}
