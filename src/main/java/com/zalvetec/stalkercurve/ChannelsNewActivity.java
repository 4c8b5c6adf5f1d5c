/*
 * Shows a two-pane browser: a list of channel categories beside a grid of channels, filled from a
 * portal through StalkerProtocol and cached in ChannelManager. All fetching goes through one
 * queue: downloadMovieList appends a DownloadItem, dequeueDownload starts one DownloadMovieList
 * task for the queue head, and onMovieListDownloaded removes that head and starts the next, with
 * gettingMovieList marking a task in flight. A null category loads the category list first, which
 * publishProgress turns into the category adapter, and then the first category's channels; a real
 * category loads one page range. Category selection is debounced through catInfoTimer before the
 * grid switches to that category or to favorites read from FavChannelsDB, and MovieAdapter queues
 * more pages as unloaded grid slots come into view. Clicks open another activity chosen by device
 * type and favorites mode, and long presses add or remove favorites.
 */
package com.zalvetec.stalkercurve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Implements PinListener; onApplyPin and onCancelPin near the end are its callbacks.
 */
public class ChannelsNewActivity extends Activity implements PinListener {

    final String TAG = "ChannelsNewActivity";
    /**
     * Set to this at the end of onCreate and returned by getInstance, so other code can reach the
     * last created instance.
     */
    static ChannelsNewActivity currentInstance = null;

    /**
     * Screen size read in onCreate and snapped to common sizes; shared statically through
     * getScreenWidth and getScreenHeight.
     */
    static int displayWidth;
    static int displayHeight;

    /**
     * False until the category list's first onItemSelected has passed; that first selection event
     * is skipped so it does not arm catInfoTimer.
     */
    boolean execOncePlease;
    /**
     * Position and row id of the last selected category row; catInfoTimer reads them once the
     * selection has settled.
     */
    int indexIs;
    long rowIndexIs;

    Channel playingChannel = null;
    RelativeLayout mainBack;

    /**
     * Cleared by setConnecting.
     */
    static boolean isConnectRead = false;

    /**
     * Task started by dequeueDownload for the head of downloads; cancelled in onDestroy.
     */
    DownloadMovieList currentDownloadTask = null;
    /**
     * Category last given to MovieAdapter.setCategory; the grid's selection listener pages through
     * it.
     */
    Category currentCategory = null;

    ListView catsList = null;
    GridView chanList = null;
    ImageView sampleImg = null;

    DisplayMetrics metrics;

    FavChannelsDB favChDatabase;
    CustomeFavoriteAdapter customeFavoriteAdapter;
    /**
     * True while the grid shows curFavChannels through customeFavoriteAdapter rather than a
     * category through adapter; the click, long-click and selection handlers branch on it.
     */
    boolean favoriteClicked;

    /**
     * Kept so that onMovieListDownloaded shows at most one error dialog at a time.
     */
    AlertDialog errorDialog = null;

    /**
     * Set in onDestroy so that a download finishing afterwards does not touch views.
     */
    boolean destroying = false;
    /**
     * True from the moment dequeueDownload starts a task until onMovieListDownloaded handles its
     * result; while it is set, new queue entries wait.
     */
    boolean gettingMovieList = false;

    /**
     * Sends favorite channel info to the portal off the UI thread; onCreate starts it with an
     * empty string as params[0], and any exception is only printed.
     */
    public class sendFavChannelsInfoTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                StalkerProtocol.sendFavChannels(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }
    }

    /**
     * One queued download request: a category, where null means the category list, and the page
     * range passed to getChannelsOfCat.
     */
    class DownloadItem {
        public Category cat;
        public int start;
        public int end;

        public DownloadItem(Category cat, int start, int end) {
            super();
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                DownloadItem it = (DownloadItem) o;
                if (it.cat == null && cat == null) return true;
                if (it.cat != null && cat != null && it.cat.getId().equalsIgnoreCase(cat.getId()) && it.start == start && it.end == end)
                    return true;
            }
            return false;
        }
    }

    /**
     * Background loader for one DownloadItem. With a category it fetches one page range of that
     * category's channels; with null it fetches the categories, publishes progress so the UI
     * builds the category list, then fetches the first category's channels. On normal completion,
     * including the early null returns, onPostExecute reports to onMovieListDownloaded, which
     * advances the queue.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        Category cat;
        int start;
        int end;
        ChannelsNewActivity context;
        boolean canceled;

        /**
         * Only sets a flag checked by the retry loop in doInBackground; unlike AsyncTask.cancel it
         * neither stops the task nor skips onPostExecute.
         */
        public void Cancel() {
            this.canceled = true;
        }

        public DownloadMovieList(ChannelsNewActivity context, Category cat, int start, int end) {
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
        }

        @Override
        protected String doInBackground(String... params) {
            // Marks the download in flight on the activity; dequeueDownload has already set the
            // same flag.
            context.gettingMovieList = true;
            boolean retry = false;
            int authFailedCnt = 0;

            // The loop repeats only when the category request left last error 403 and retries
            // remain, and only while Cancel has not been called.
            do {
                String auth = StalkerThread.getAuth();
                // A fresh token is requested when none is stored or when the previous pass asked
                // for a retry; the profile call must then succeed before any list is fetched.
                if (auth == null || retry) {
                    auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int err = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    // Profile error 2 with server credentials configured triggers a login with the
                    // stored username and password and then a second profile call; any failure
                    // returns null, which still reaches onPostExecute so the queue moves on.
                    if (err == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (StalkerProtocol.doAuth(StalkerThread.getMac(),
                                StalkerThread.getHost(),
                                auth,
                                StalkerThread.getActiveServer().getUsername(),
                                StalkerThread.getActiveServer().getPassword())) {
                            if (StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context) != 0)
                                return null;
                        } else
                            return null;
                    } else if (err != 0) {
                        return null;
                    }
                }

                // Page range fetch for a known category; the retry flag is never set on this path,
                // so the do-while runs once.
                if (cat != null) {
                    Log.d(TAG, "doInBackground: " + start + " " + end + cat.getTitle());
                    Vector<Channel> result = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                    // Counter kept in an activity field. The fetch repeats while the reply is
                    // empty: with the counter at 1, 2, 3 and 4 another request goes out, and the
                    // loop breaks after the one made at 4, so an always-empty reply costs five
                    // requests in all.
                    channelsRetry1 = 1;

                    while (result.isEmpty()) {
                        Log.e(TAG, "doInBackground: empty result " + start + " " + end + " " + channelsRetry1);
                        result = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);

                        if (channelsRetry1 > 3) {
                            break;
                        }

                        channelsRetry1++;
                    }

                    // Only a category titled ALL, in any case, replaces ChannelManager's channel
                    // list with this page.
                    if (cat.getTitle().equalsIgnoreCase("ALL"))
                        ChannelManager.updateChannelList(result);

                } else {
                    // Category path: the genre list is requested with the current token.
                    Vector<Category> result = StalkerProtocol.getGenres(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());

                    // authFailedCnt only grows on a 403 because && short-circuits; the first two
                    // 403s ask for another pass with a new token and the third gives up, so at
                    // most three genre requests are made.
                    if (StalkerProtocol.getLastError() == 403 && ++authFailedCnt < 3) {
                        retry = true;
                    } else {
                        retry = false;
                    }

                    // An empty category list falls through to the loop condition, which repeats
                    // only after a 403; otherwise the task ends with null.
                    if (!result.isEmpty()) {
                        // Categories are stored before publishProgress so that onMoviesListUpdate,
                        // running on the UI thread, finds them when it builds the category list.
                        ChannelManager.updateCategories(result, ChannelsNewActivity.this);
                        publishProgress(params);

                        Log.d(TAG, "doInBackground: " + start + " " + end);

                        // The first category's channels are fetched with the same five-request
                        // limit on empty replies, and the task returns here, ending any retry
                        // loop.
                        if (!ChannelManager.getCategories().isEmpty()) {
                            Vector<Channel> firstCategoryChannels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(),
                                    StalkerThread.getAuth(), ChannelManager.getCategories().get(0), start, end);

                            channelsRetry = 1;
                            while (firstCategoryChannels.isEmpty()) {
                                Log.e(TAG, "doInBackground: empty result " + start + " " + end + " " + channelsRetry);

                                firstCategoryChannels = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(),
                                        StalkerThread.getAuth(), ChannelManager.getCategories().get(0), start, end);

                                if (channelsRetry > 3) {
                                    break;
                                }
                                channelsRetry++;
                            }

                            ChannelManager.updateChannelList(firstCategoryChannels);
                            return null;
                        }
                    }
                }
            } while (retry && !canceled);
            return null;
        }

        @Override
        protected final void onProgressUpdate(String... file_url) {
            onMoviesListUpdate(cat);
        }

        @Override
        protected final void onPostExecute(String result) {
            context.onMovieListDownloaded(cat);
        }
    }

    /**
     * Grid adapter over one Category. Its count is the category's total rather than the loaded
     * channels, so slots beyond the loaded ones exist; showing or fetching such a slot queues the
     * page that holds it.
     */
    class MovieAdapter extends BaseAdapter {

        Category cat = null;
        private LayoutInflater inflater = null;
        int lastId = -1;
        private Context context;

        /**
         * Also stores the category in the activity's currentCategory, which the grid's selection
         * listener uses for prefetching.
         */
        public void setCategory(Category cat) {
            this.cat = cat;
            currentCategory = cat;
        }

        public Category getCategory() {
            return this.cat;
        }

        /**
         * Position last passed to getItemId; onMovieListDownloaded uses it to restore the grid
         * selection after resetting the adapter on older API levels.
         */
        public int getLastId() {
            return this.lastId;
        }

        public MovieAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Uses the server's total so the grid can scroll past loaded items; the category must be
         * set before the adapter is attached.
         */
        public int getCount() {
            return cat.getTotalItems();
        }

        /**
         * Negative positions give null. A position past the loaded channels but below the total
         * queues its page and returns null; with 14 items per page, position 30 queues page 2 as
         * downloadMovieList(cat, 2, 3). Both id branches apply this same rule.
         */
        public Object getItem(int position) {
            if (position < 0)
                return null;

            if (cat.getId().equalsIgnoreCase("*")) {
                if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                    int pos = position / cat.getMaxPageItems();
                    Log.d(TAG, "getItem: if " + pos);
                    downloadMovieList(cat, pos, pos + 1);
                    return null;
                }
                return cat.getChannels().get(position);
            } else {
                if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                    int pos = position / cat.getMaxPageItems();
                    Log.d(TAG, "getItem: another if " + pos);
                    downloadMovieList(cat, pos, pos + 1);
                    return null;
                }
                return cat.getChannels().get(position);
            }
        }

        /**
         * Records the position for getLastId; below KitKat the getItem call can also queue the
         * page of an unloaded position.
         */
        public long getItemId(int position) {
            lastId = position;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Channel movie = (Channel) getItem(lastId);
            }

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Channel movie;
            View v;
            TextView name;
            ImageView logo;

            if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {

                if (convertView == null) {
                    v = inflater.inflate(R.layout.text_item_ch_tv, parent, false);
                } else v = convertView;

                name = v.findViewById(R.id.chan_name);
                logo = v.findViewById(R.id.chan_logo);

                if (cat.getId().equalsIgnoreCase("*")) {
                    // Page index is integer division by the page size: position 45 with 20 per
                    // page gives page 2 and queues the range 2 to 3; repeated calls for the same
                    // page are dropped by DownloadItem.equals.
                    if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                        int pos = position / cat.getMaxPageItems();
                        Log.d(TAG, "getView: if " + position + " " + cat.getMaxPageItems());
                        downloadMovieList(cat, pos, pos + 1);
                        name.setText("Loading...");
                    } else {
                        movie = cat.getChannels().get(position);
                        if (movie.channelNumber() != null && !movie.channelNumber().isEmpty())
                            name.setText(movie.channelNumber() + "  " + movie.channelName());
                        else
                            name.setText(movie.channelName());

                        movie.getArchive().equals("0");

                        // Picasso errors are only printed, and the row view is still returned.
                        try {
                            if (movie.logoUrl().isEmpty()) {
                                Picasso.with(ChannelsNewActivity.this).load(R.drawable.placefinal2).into(logo);
                            } else {
                                Picasso.with(ChannelsNewActivity.this)
                                        .load(movie.logoUrl())
                                        .placeholder(R.drawable.placefinal2)
                                        .into(logo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                } else {
                    if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                        int pos = position / cat.getMaxPageItems();
                        Log.d(TAG, "getView: else " + pos);
                        downloadMovieList(cat, pos, pos + 1);
                        name.setText("Loading...");
                    } else {
                        movie = cat.getChannels().get(position);
                        if (movie.channelNumber() != null && !movie.channelNumber().isEmpty())
                            name.setText(movie.channelNumber() + "  " + movie.channelName());
                        else
                            name.setText(movie.channelName());

                        movie.getArchive().equals("0");

                        try {
                            if (movie.logoUrl().isEmpty()) {
                                Picasso.with(ChannelsNewActivity.this).load(R.drawable.placefinal2).into(logo);
                            } else {
                                Picasso.with(ChannelsNewActivity.this)
                                        .load(movie.logoUrl())
                                        .placeholder(R.drawable.placefinal2)
                                        .into(logo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

            } else {

                if (convertView == null) {
                    v = inflater.inflate(R.layout.text_item, parent, false);
                } else v = convertView;

                name = v.findViewById(R.id.chan_name);
                logo = v.findViewById(R.id.chan_logo);

                if (cat.getId().equalsIgnoreCase("*")) {
                    if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                        int pos = position / cat.getMaxPageItems();
                        Log.d(TAG, "getView: if " + position + " " + cat.getMaxPageItems());
                        downloadMovieList(cat, pos, pos + 1);
                        name.setText("Loading...");
                    } else {
                        movie = cat.getChannels().get(position);
                        if (movie.channelNumber() != null && !movie.channelNumber().isEmpty())
                            name.setText(movie.channelNumber() + "  " + movie.channelName());
                        else
                            name.setText(movie.channelName());

                        movie.getArchive().equals("0");

                        try {
                            if (movie.logoUrl().isEmpty()) {
                                Picasso.with(ChannelsNewActivity.this).load(R.drawable.placefinal2).into(logo);
                            } else {
                                Picasso.with(ChannelsNewActivity.this)
                                        .load(movie.logoUrl())
                                        .placeholder(R.drawable.placefinal2)
                                        .into(logo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                } else {
                    if (position >= cat.getChannels().size() && position < cat.getTotalItems()) {
                        int pos = position / cat.getMaxPageItems();
                        Log.d(TAG, "getView: else " + pos);
                        downloadMovieList(cat, pos, pos + 1);
                        name.setText("Loading...");
                    } else {
                        movie = cat.getChannels().get(position);
                        if (movie.channelNumber() != null && !movie.channelNumber().isEmpty())
                            name.setText(movie.channelNumber() + "  " + movie.channelName());
                        else
                            name.setText(movie.channelName());

                        movie.getArchive().equals("0");

                        try {
                            if (movie.logoUrl().isEmpty()) {
                                Picasso.with(ChannelsNewActivity.this).load(R.drawable.placefinal2).into(logo);
                            } else {
                                Picasso.with(ChannelsNewActivity.this)
                                        .load(movie.logoUrl())
                                        .placeholder(R.drawable.placefinal2)
                                        .into(logo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

            }
            return v;
        }
    }

    /**
     * Created lazily by onMovieListDownloaded, onMoviesListUpdate or catInfoTimer, then reused for
     * every category by swapping its Category.
     */
    MovieAdapter adapter = null;
    /**
     * FIFO queue of pending downloads; the head entry is the one in flight while gettingMovieList
     * is set, and onMovieListDownloaded removes index 0 when it finishes.
     */
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();
    Thread currentDownloadThread = null;

    /**
     * True until onMoviesListUpdate first attaches the category adapter; catInfoTimer changes
     * nothing in the grid while it is set.
     */
    boolean catsListEmpty = true;

    /**
     * Set once catInfoTimer acts and cleared when a new selection arms the timer; while clear and
     * the selection is still recent, the timer reposts itself.
     */
    boolean dismissCatInfoLayout;

    /**
     * Uptime of the latest category selection; the timer waits until 500 ms have passed since it.
     */
    long lastCatShowing;

    /**
     * From the isTablet resource; decides fullscreen handling, grid columns, the activity launched
     * on click and whether hideActionBar does anything.
     */
    boolean tabletSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "metrics density: " + metrics.density);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Heights strictly between 1000 and 1400 are reported as 1080 and those between 650 and
        // 800 as 720; a raw 1200 becomes 1080 while 900 is kept. Widths below snap to 1920 or 1280
        // in the same way.
        displayHeight = windowManager.getDefaultDisplay().getHeight();
        Log.d(TAG, "Height: " + displayHeight);
        if (displayHeight > 1000 && displayHeight < 1400) {
            displayHeight = 1080;
        } else if (displayHeight > 650 && displayHeight < 800) {
            displayHeight = 720;
        }

        displayWidth = windowManager.getDefaultDisplay().getWidth();
        Log.d(TAG, "Width: " + displayWidth);
        if (displayWidth > 1850 && displayWidth < 2000) {
            displayWidth = 1920;
        } else if (displayWidth > 1200 && displayWidth < 1350) {
            displayWidth = 1280;
        }


        Log.d(TAG, "onCreate: " + metrics.densityDpi + " " + metrics.density + " " + metrics.widthPixels + " " + metrics.heightPixels);
        // HomeActivity.isItSmartTv picks the TV layout here; the same check later picks item
        // layouts and click targets.
        if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
            setContentView(R.layout.activity_tv_channels_new);

        } else {
            setContentView(R.layout.activity_channels_new);
        }

        tabletSize = getResources().getBoolean(R.bool.isTablet);

        // Tablets go fullscreen with the action bar hidden; other devices go fullscreen and keep
        // the screen on.
        if (tabletSize) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                hideActionBar();
            }

        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try {
            mainBack = findViewById(R.id.top_relative_layout);
            // Glide loads the background image into the root layout; the settings background color
            // shows while loading, on failure, or when the load throws.
            Glide.with(this).load(R.drawable.player_selection_background).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    mainBack.setBackground(resource);
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });
        } catch (Exception e) {
            mainBack.setBackgroundColor(ContextCompat.getColor(ChannelsNewActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        // Resets the selection and click state that catInfoTimer and the click handlers write
        // later.
        authenticateAdult = true;
        clickedChannelIndex = 0;
        listItemsRowId = 0;
        listItemsPosition = 0;

        execOncePlease = false;

        favChDatabase = new FavChannelsDB(ChannelsNewActivity.this);
        favoriteClicked = false;

        // The favorites report is sent only while the chonce preference is not good; the flag is
        // written right away with commit, so later launches skip the report even if the request
        // fails.
        if (!getSharedPreferences("Preferences", MODE_PRIVATE).getString("chonce", "").equals("good")) {
            sendFavChannelsInfoTask task = new sendFavChannelsInfoTask();
            task.execute("");
            SharedPreferences pref = getSharedPreferences("Preferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("chonce", "good");
            editor.commit();
        }

        catsList = findViewById(R.id.cat_list);
        chanList = findViewById(R.id.chan_list);

        // Six columns on TV and tablets, five otherwise; the DPAD-left handler below depends on
        // the column count.
        if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
            chanList.setNumColumns(6);
        } else if (tabletSize) {
            chanList.setNumColumns(6);
        } else {
            chanList.setNumColumns(5);
        }

        sampleImg = findViewById(R.id.sample_img);

        catsList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // DPAD right on the category list moves focus to the first channel; returning
                // false still lets default key handling run.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        Log.d(TAG, "onKey: calls");
                        chanList.setSelection(0);
                        chanList.requestFocus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        chanList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                    try {
                        if (chanList != null) {
                            // Column of the selected item; only from the first column does DPAD
                            // left jump back to the categories. With 6 columns, position 12 gives
                            // 0 and moves focus, while 13 gives 1 and does not.
                            int selectedPos = chanList.getSelectedItemPosition() % chanList.getNumColumns();
                            Log.d(TAG, "onKey: " + selectedPos);

                            if (selectedPos == 0) {
                                catsList.requestFocus();
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        // Empties the shared channel and category lists and the static Category and Channel state,
        // so this screen starts from empty lists before the first download.
        ChannelManager.channelList.clear();
        ChannelManager.categories.clear();
        Category.clear();
        Channel.clear();

        // Debounce for category selection, polled every 100 ms. It acts only once 500 ms have
        // passed since lastCatShowing, so scrolling through several rows loads just the row the
        // selection stops on.
        catInfoTimer = new Runnable() {
            @Override
            public void run() {
                try {
                    if (SystemClock.uptimeMillis() - lastCatShowing > 500) {
                        dismissCatInfoLayout = true;

                        sampleImg.setVisibility(View.GONE);

                        if (catsListEmpty)
                            return;

                        try {

                            authenticateAdult = true;

                            listItemsRowId = rowIndexIs;
                            listItemsPosition = indexIs;

                            // Row 0 shows categories[0], row 1 shows favorites, and a row n from 2
                            // on shows categories[n-1]; row 3, for example, shows the category at
                            // index 2.
                            if (indexIs == 0) {
                                favoriteClicked = false;

                                Category cat = ChannelManager.getCategories().get(0);
                                if (adapter == null)
                                    adapter = new MovieAdapter(ChannelsNewActivity.this);
                                adapter.setCategory(cat);
                                // A page is queued when the category has no total yet or fewer
                                // loaded channels than one page; the adapter is then refreshed and
                                // attached.
                                if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems())
                                    downloadMovieList(cat, 0, 1);

                                adapter.notifyDataSetChanged();
                                chanList.setAdapter(adapter);


                            } else if (indexIs == 1) {

                                try {
                                    // Favorites are reread from FavChannelsDB for the connected
                                    // server into curFavChannels, pushed to ChannelManager, and
                                    // shown through a new CustomeFavoriteAdapter with the TV or
                                    // standard item layout.
                                    favoriteClicked = true;
                                    chanList.setAdapter(null);
                                    ChannelManager.favoriteChannels.clear();
                                    curFavChannels.clear();
                                    Channel.clear();

                                    if (favChDatabase != null) {
                                        curFavChannels.addAll(favChDatabase.getFavChannelsData(Constants.connectedServerName));
                                        ChannelManager.updateFavoriteChannels(curFavChannels);

                                        if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
                                            customeFavoriteAdapter = new CustomeFavoriteAdapter(ChannelsNewActivity.this, R.layout.text_item_ch_tv, curFavChannels);
                                            customeFavoriteAdapter.notifyDataSetChanged();
                                            chanList.setAdapter(customeFavoriteAdapter);
                                        } else {
                                            customeFavoriteAdapter = new CustomeFavoriteAdapter(ChannelsNewActivity.this, R.layout.text_item, curFavChannels);
                                            customeFavoriteAdapter.notifyDataSetChanged();
                                            chanList.setAdapter(customeFavoriteAdapter);
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                favoriteClicked = false;

                                Category cat = ChannelManager.getCategories().get(indexIs - 1);
                                if (adapter == null)
                                    adapter = new MovieAdapter(ChannelsNewActivity.this);
                                adapter.setCategory(cat);
                                if (cat.getTotalItems() == 0 || cat.getChannels().size() < cat.getMaxPageItems())
                                    downloadMovieList(cat, 0, 1);
                                adapter.notifyDataSetChanged();
                                chanList.setAdapter(adapter);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (dismissCatInfoLayout == false) {
                        Handler handler = new Handler();
                        handler.postDelayed(catInfoTimer, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        catsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // While the hint image is visible a timer is already pending, so only the
                    // timestamp moves; otherwise the timer is armed and the image shown.
                    if (execOncePlease) {
                        rowIndexIs = id;
                        indexIs = position;

                        if (sampleImg.getVisibility() == View.VISIBLE) {
                            lastCatShowing = SystemClock.uptimeMillis();
                        } else {
                            dismissCatInfoLayout = false;
                            Handler handler = new Handler();
                            handler.postDelayed(catInfoTimer, 100);
                            lastCatShowing = SystemClock.uptimeMillis();
                            sampleImg.setVisibility(View.VISIBLE);
                        }
                    }
                    execOncePlease = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Clicks are ignored while a long-press dialog is open; onLongClick is cleared
                    // only by that dialog's buttons, since the dialog is not cancelable.
                    if (onLongClick) {
                        return;
                    }
                    Channel movie;
                    // The position indexes curFavChannels in favorites mode, else the current
                    // category's loaded channels, so it must fall within the loaded range.
                    if (favoriteClicked) {
                        movie = curFavChannels.get(position);
                    } else {
                        movie = adapter.getCategory().getChannels().get(position);
                    }
                    if (movie != null) {
                        // TV and tablets open FavoriteChannelsActivity for favorites or
                        // MainChannelsPlayer otherwise; phones open the mobile variants. Each
                        // intent carries the position, the channel, the category row id and
                        // position, and the favorites flag; only non-favorite launches use
                        // startActivityForResult, whose result onActivityResult only logs before
                        // hiding the bars.
                        if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
                            Log.d(TAG, "onItemClick: " + movie.getArchiveDuration() + listItemsPosition);

                            if (favoriteClicked) {
                                Intent intent = new Intent(ChannelsNewActivity.this, FavoriteChannelsActivity.class);
                                intent.putExtra(CURRENT_CHANNEL_INDEX, position);
                                intent.putExtra(CURRENT_CHANNEL, movie);
                                intent.putExtra(LIST_ITEM_ROW_ID, listItemsRowId);
                                intent.putExtra(LIST_ITEM_POSITION, listItemsPosition);
                                intent.putExtra(SEND_FAV_OR_NOT, favoriteClicked);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(ChannelsNewActivity.this, MainChannelsPlayer.class);
                                intent.putExtra(CURRENT_CHANNEL_INDEX, position);
                                intent.putExtra(CURRENT_CHANNEL, movie);
                                intent.putExtra(LIST_ITEM_ROW_ID, listItemsRowId);
                                intent.putExtra(LIST_ITEM_POSITION, listItemsPosition);
                                intent.putExtra(SEND_FAV_OR_NOT, favoriteClicked);
                                startActivityForResult(intent, 9890);
                            }

                        } else if (tabletSize) {

                            Log.d(TAG, "onItemClick: " + movie.getArchiveDuration() + listItemsPosition);
                            if (favoriteClicked) {
                                Intent intent = new Intent(ChannelsNewActivity.this, FavoriteChannelsActivity.class);
                                intent.putExtra(CURRENT_CHANNEL_INDEX, position);
                                intent.putExtra(CURRENT_CHANNEL, movie);
                                intent.putExtra(LIST_ITEM_ROW_ID, listItemsRowId);
                                intent.putExtra(LIST_ITEM_POSITION, listItemsPosition);
                                intent.putExtra(SEND_FAV_OR_NOT, favoriteClicked);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(ChannelsNewActivity.this, MainChannelsPlayer.class);
                                intent.putExtra(CURRENT_CHANNEL_INDEX, position);
                                intent.putExtra(CURRENT_CHANNEL, movie);
                                intent.putExtra(LIST_ITEM_ROW_ID, listItemsRowId);
                                intent.putExtra(LIST_ITEM_POSITION, listItemsPosition);
                                intent.putExtra(SEND_FAV_OR_NOT, favoriteClicked);
                                startActivityForResult(intent, 9890);
                            }
                        } else {
                            if (favoriteClicked) {
                                Intent intent = new Intent(ChannelsNewActivity.this, AndroidPlayerMobileFavoriteActivity.class);
                                intent.putExtra(CURRENT_CHANNEL_INDEX, position);
                                intent.putExtra(CURRENT_CHANNEL, movie);
                                intent.putExtra(LIST_ITEM_ROW_ID, listItemsRowId);
                                intent.putExtra(LIST_ITEM_POSITION, listItemsPosition);
                                intent.putExtra(SEND_FAV_OR_NOT, favoriteClicked);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(ChannelsNewActivity.this, AndroidPlayerMobileActivity.class);
                                intent.putExtra(CURRENT_CHANNEL_INDEX, position);
                                intent.putExtra(CURRENT_CHANNEL, movie);
                                intent.putExtra(LIST_ITEM_ROW_ID, listItemsRowId);
                                intent.putExtra(LIST_ITEM_POSITION, listItemsPosition);
                                intent.putExtra(SEND_FAV_OR_NOT, favoriteClicked);
                                startActivityForResult(intent, 9890);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        chanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Set before the dialog shows so that onItemClick skips clicks until a dialog
                    // button clears it; the handler returns false, leaving the long press
                    // unconsumed.
                    onLongClick = true;
                    Channel movie;
                    if (favoriteClicked) {
                        movie = curFavChannels.get(position);
                    } else {
                        movie = adapter.getCategory().getChannels().get(position);
                    }
                    if (movie != null) {
                        selectedChannelName = movie.channelName();
                        selectedChannelNumber = String.valueOf(movie.channelId());
                        Log.d(TAG, "onItemLongClick: " + movie.channelId());
                        final Dialog dialog = new Dialog(ChannelsNewActivity.this);
                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.app_fav_dialog, null);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(dialogView);

                        try {
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        TextView favText = dialogView.findViewById(R.id.fav_text);
                        Button dialog_yes = dialogView.findViewById(R.id.dialog_okay);
                        Button dialog_no = dialogView.findViewById(R.id.dialog_cancel);

                        // In favorites mode the dialog offers removal; otherwise it offers adding
                        // the channel to favorites for the connected server.
                        if (favoriteClicked) {
                            dialog.setCancelable(false);
                            favText.setText("Do you want to remove channel " + selectedChannelName + " from Favorite?");
                            dialog_yes.setText("Remove");
                            dialog_yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        if (favChDatabase != null) {
                                            // After deleting, curFavChannels is refilled from the
                                            // database, ChannelManager is updated and the
                                            // favorites adapter is notified.
                                            favChDatabase.deleteFavChannel(movie, Constants.connectedServerName);
                                            ChannelManager.favoriteChannels.clear();
                                            curFavChannels.clear();
                                            curFavChannels.addAll(favChDatabase.getFavChannelsData(Constants.connectedServerName));
                                            ChannelManager.updateFavoriteChannels(curFavChannels);
                                            customeFavoriteAdapter.notifyDataSetChanged();
                                            chanList.invalidate();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    onLongClick = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            });

                            dialog_no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        onLongClick = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            dialog.show();
                        } else {
                            dialog.setCancelable(false);
                            favText.setText("Do you want to add channel " + selectedChannelName + " to Favourite?");
                            dialog_yes.setText("Add");
                            dialog_yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (favChDatabase != null) {
                                        // A channel id already stored for this server shows a
                                        // toast instead of inserting it twice.
                                        if (favChDatabase.checkAlreadyExist(movie.channelId(), Constants.connectedServerName)) {
                                            Toast.makeText(ChannelsNewActivity.this.getBaseContext(), "Channel Already Added.", Toast.LENGTH_LONG).show();
                                        } else {
                                            favChDatabase.insertCatData(movie, Constants.connectedServerName);
                                            Toast.makeText(ChannelsNewActivity.this.getBaseContext(), "Added To Favourites.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    onLongClick = false;
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            });

                            dialog_no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        onLongClick = false;
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            dialog.show();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Prefetch while moving through the grid, skipped in favorites mode and when
                    // the favorites row was last applied. A page is queued when the selection
                    // reaches the last loaded channel, more remain, and that count is a multiple
                    // of three pages: with 14 per page, 42 loaded and position 41 selected, selPos
                    // 42 equals the loaded count and 42 % 42 is 0, so page 3 is queued.
                    if (!favoriteClicked) {

                        int catSize = adapter.getCategory().getChannels().size();
                        selPos = position + 1;
                        if (listItemsPosition != 1) {
                            selVal = (currentCategory.getMaxPageItems() * 3);
                            selModResult = (selPos % selVal);
                            Log.d(TAG, "onItemSelected: " + selModResult + " " + catSize);
                            if (catSize < currentCategory.getTotalItems() && selPos == catSize && selModResult == 0) {
                                int pos = selPos / currentCategory.getMaxPageItems();
                                downloadMovieList(currentCategory, pos, pos + 1);
                            }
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


        // Starts the first download with a null category, which loads the category list and then
        // the first category's channels.
        downloadMovieList(null, 0, 1);
        destroying = false;
        currentInstance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Whenever the status or navigation bar becomes visible, hideActionBar runs two seconds
        // later; it only acts on tablets.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Re-hide the bars shortly after either the status or the navigation bar shows up.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            hideActionBar();
                        }
                    }, 2000);
                }
            }
        });

    }

    /**
     * Only tablets hide the system bars, through HomeActivity.
     */
    private void hideActionBar() {
        if (tabletSize)
            HomeActivity.hideActionBar(ChannelsNewActivity.this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True only when an active network exists and reports connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows the connecting indicator, only on KitKat and later.
     */
    void showProgresss() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.connecting_indicator).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Intent extra keys put on every launch from the grid.
     */
    static final String LIST_ITEM_ROW_ID = "listItemRowId";
    static final String LIST_ITEM_POSITION = "listItemPosition";
    static final String CURRENT_CHANNEL_INDEX = "currentChannelIndex";
    static final String CURRENT_CHANNEL = "currentChannelObj";
    static final String SEND_FAV_OR_NOT = "sendfavornot";

    public static int getScreenWidth() {
        return displayWidth;
    }

    public static int getScreenHeight() {
        return displayHeight;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode + "listpos=" + listItemsPosition);
        hideActionBar();
    }

    /**
     * Stores the connecting state in the shared static and resets isConnectRead.
     */
    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
        isConnectRead = false;
    }

    static boolean isConnecting = false;

    /**
     * Queues a request unless an equal DownloadItem is already waiting, then tries to start the
     * queue; a page asked for by many getView calls is thus fetched once while it waits.
     */
    public void downloadMovieList(Category cat, int start, int end) {
        DownloadItem it = new DownloadItem(cat, start, end);
        boolean found = false;

        for (Iterator iterator = downloads.iterator(); iterator.hasNext(); ) {
            DownloadItem item = (DownloadItem) iterator.next();
            if (it.equals(item)) {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }

        if (!found) downloads.add(it);

        Log.d(TAG, "downloadMovieList: called");
        dequeueDownload();
    }

    /**
     * Starts a task for the queue head only when nothing is in flight; the head stays in downloads
     * until onMovieListDownloaded removes it, so that removal pairs with the task started here.
     */
    void dequeueDownload() {
        if (!downloads.isEmpty() && !gettingMovieList) {
            DownloadItem item = downloads.get(0);
            gettingMovieList = true;

            // Only sets the previous task's retry flag.
            if (currentDownloadTask != null)
                currentDownloadTask.Cancel();

            Log.d(TAG, "dequeueDownload: ");

            currentDownloadTask = new DownloadMovieList(ChannelsNewActivity.this, item.cat, item.start, item.end);
            currentDownloadTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        // destroying stops late results from touching views, and AsyncTask.cancel(true) also keeps
        // onPostExecute from running.
        destroying = true;

        if (currentDownloadTask != null) {
            currentDownloadTask.cancel(true);

        }

        currentDownloadTask = null;

        if (currentDownloadThread != null && currentDownloadThread.isAlive())
            currentDownloadThread.stop();

        currentDownloadThread = null;

        super.onDestroy();
    }

    /**
     * Called after each task. Attaches an adapter on the first result, using the first category
     * when cat is null, or refreshes the grid; below KitKat the adapter is set again and the last
     * id reselected. It then removes the finished head, clears gettingMovieList, starts the next
     * item, and finally shows an error dialog when the portal reported an error.
     */
    public void onMovieListDownloaded(Category cat) {
        if (destroying) return;

        Log.d(TAG, "onMovieListDownloaded:");

        try {
            if (adapter == null) {

                Log.d(TAG, "onMovieListDownloaded: if");

                if (cat == null && !ChannelManager.getCategories().isEmpty())
                    cat = ChannelManager.getCategories().get(0);


                if (cat != null) {
                    Log.d(TAG, "onMovieListDownloaded: comes in else " + cat.getChannels().size());
                    adapter = new MovieAdapter(ChannelsNewActivity.this);
                    adapter.setCategory(cat);
                    chanList.setAdapter(adapter);
                }

            } else {
                Log.d(TAG, "onMovieListDownloaded: else");

                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int lastIdx = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastIdx);
                } else {
                    chanList.invalidate();
                }
            }

            // Removal and dequeue happen before the error check, so queued pages still run after a
            // failed one.
            downloads.remove(0);

            gettingMovieList = false;

            dequeueDownload();

            // Any nonzero last error shows one dialog at a time: protocol status 1 shows the
            // expiry message, anything else the connection message; dismissing either finishes the
            // activity.
            if (StalkerProtocol.getLastError() != 0) {

                if (errorDialog == null || (errorDialog != null && !errorDialog.isShowing())) {
                    if (Constants.stalkerProtocolStatus == 1) {
                        errorDialog = new AlertDialog.Builder(this).create();
                        errorDialog.setTitle("Account Expired");
                        errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and then Press MENU button from remote to connect again.");
                        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ChannelsNewActivity.this.finish();
                            }
                        });
                    } else {
                        errorDialog = new AlertDialog.Builder(this).create();
                        errorDialog.setTitle("Error ");
                        errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and then Press MENU button from remote to connect again.");

                        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ChannelsNewActivity.this.finish();
                            }
                        });
                    }

                    try {
                        // Failures to show the dialog are ignored.
                        errorDialog.show();
                    } catch (Exception e) {

                    }
                }


                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The first call builds the category list from ChannelManager's category names with the TV or
     * standard adapter, focuses it and selects row 0. Later calls fall back to the first category
     * when cat is null, attach the grid adapter if none exists, or refresh it while a download is
     * in flight.
     */
    public void onMoviesListUpdate(Category cat) {
        if (catsListEmpty) {
            Log.d(TAG, "onMoviesListUpdate: called if ");
            if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
                catsList.setAdapter(new ChannelCustomTvArrayAdapter(ChannelsNewActivity.this, ChannelManager.getCategoriesString()));
                catsList.invalidate();
                catsListEmpty = false;
                catsList.requestFocus();
                catsList.setSelection(0);
            } else {
                catsList.setAdapter(new ChannelCustomArrayAdapter(ChannelsNewActivity.this, ChannelManager.getCategoriesString()));
                catsList.invalidate();
                catsListEmpty = false;
                catsList.requestFocus();
                catsList.setSelection(0);
            }

        } else {
            Log.d(TAG, "onMoviesListUpdate: called else");
            if (cat == null) {
                Log.d(TAG, "onMoviesListUpdate: cat is null");
                cat = ChannelManager.getCategories().get(0);
            }
            if (adapter == null && cat != null) {
                adapter = new MovieAdapter(ChannelsNewActivity.this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int lastIdx = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastIdx);
                } else {
                    chanList.invalidate();
                }
            }
        }
    }

    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    /**
     * Returns the instance last set in onCreate.
     */
    public static ChannelsNewActivity getInstance() {
        return currentInstance;
    }

    /**
     * Counters for DownloadMovieList's empty-reply loops, kept on the activity.
     */
    int channelsRetry = 1;
    int channelsRetry1 = 1;

    /**
     * Working values of the grid's prefetch check.
     */
    int selVal;
    int selModResult;
    int selPos;

    public Channel getPlayingChannel() {
        return playingChannel;
    }

    @Override
    public void onApplyPin(String pin) {
        // Reads the parent password from StalkerProtocol; exceptions are only printed.
        try {
            String passFromServer = StalkerProtocol.getParentPassword();
            Log.d(TAG, "onApplyPin");
            // The comparison result is not used.
            pin.equalsIgnoreCase(passFromServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Channel selectedChannel = null;
    int clickedChannelIndex;
    boolean authenticateAdult = true;
    String selectedChannelName = "";
    String selectedChannelNumber;
    /**
     * True from a long press until a button of its dialog is pressed; onItemClick returns early
     * while set.
     */
    boolean onLongClick = false;
    /**
     * Favorites of the connected server as last read from FavChannelsDB; indexed by grid position
     * in favorites mode.
     */
    Vector<Channel> curFavChannels = new Vector<>();
    /**
     * Category row id and position last applied by catInfoTimer; passed in every launch intent,
     * and position 1 marks favorites for the prefetch check.
     */
    long listItemsRowId = 0;
    int listItemsPosition = 0;

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    @Override
    public void onCancelPin() {
    }


    /**
     * Built in onCreate; posted by the category selection listener and reposted by itself.
     */
    Runnable catInfoTimer;

}
