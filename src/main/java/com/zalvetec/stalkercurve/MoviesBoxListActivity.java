/*
 * Shows video-on-demand categories in one list and the movies of the chosen category in another,
 * fetched page by page through StalkerProtocol. Every fetch goes through one FIFO queue.
 * downloadMovieList adds a DownloadItem, and dequeueDownload starts a DownloadMovieList task for
 * the head when none is running. The task's onProgressUpdate installs the category list, and its
 * onPostExecute calls onMovieListDownloaded, which refreshes the rows, drops the head, starts the
 * next item and, on an error, shows a dialog whose dismissal finishes the activity. Category moves
 * are debounced by catInfoTimer, MovieAdapter queues the page of any row not loaded yet, and
 * search refills the shared movieSearchList, with searchNo discarding outdated results.
 */
package com.zalvetec.stalkercurve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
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

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Receives the pin dialog's outcome through PinListener and every edit of the search field through
 * the query listener; all UI state below is touched on the main thread except where a lock is
 * noted.
 */
public class MoviesBoxListActivity extends Activity implements PinListener, SearchView.OnQueryTextListener {

    /**
     * Title and poster of the movie row that currently has focus, filled by the movie list's
     * selection listener on KitKat and later.
     */
    TextView vod_name;
    ImageView vod_logo;

    final String TAG = "MoviesBoxListActivity";
    /**
     * Categories from ChannelManager; moving the selection here starts the catInfoTimer debounce
     * rather than loading at once.
     */
    ListView catsList;
    /**
     * Rows of whichever category the movie adapter holds; DPAD left from here moves focus back to
     * the category list.
     */
    ListView chanList;
    // re-schedules itself every second until the activity is destroyed
    Runnable timer = new Runnable() {
        public void run() {
            if (!destroying) {
                new Handler().postDelayed(timer, 1000);
            }
        }
    };
    /**
     * Pending fetches in arrival order. The head is the item in flight while gettingMovieList is
     * set, and onMovieListDownloaded removes index 0 on the assumption that it is the one that
     * just finished, so items must only be started from the head.
     */
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();
    /**
     * Set by dequeueDownload when a task starts and cleared in onMovieListDownloaded; while set,
     * dequeueDownload starts nothing and onMoviesListUpdate may refresh movie rows.
     */
    boolean gettingMovieList;
    Thread currentDownloadThread;
    /**
     * The most recently started fetch task; BACK and onDestroy cancel it, and dequeueDownload
     * flags it before replacing it.
     */
    DownloadMovieList currentDownloadTask;
    /**
     * BACK calls Cancel on this tune task, if one is stored here, so it does not open the player
     * afterwards.
     */
    AsyncTuneRunnable asyncTuneThread;
    /**
     * True until the first onMoviesListUpdate installs the category adapter; later calls refresh
     * the movie rows instead.
     */
    boolean catsListEmpty = true;
    /**
     * Movie that waits for the parental pin; onApplyPin reads it and both pin callbacks clear it,
     * except the custom-protocol path, which returns before clearing.
     */
    VodChannel waitPinChannel;
    private SearchView searchView;
    /**
     * From the isTablet boolean resource; picks the fullscreen handling in onCreate and the long
     * month name in getPublishDay.
     */
    boolean tabletSize;
    RelativeLayout mainBackLayout;
    /**
     * Kept so a second failed download does not stack another dialog on one that is still showing.
     */
    AlertDialog errorDialog = null;
    LinearLayout mainMovieLayout, vodCatLayout, vodChanLayout, vodSearchLayout;
    DisplayMetrics metrics;

    //search related variables
    String searchedMovie = null, abcMovie = null;
    // Counts the searches typed: a search task that started before the latest drops its results.
    volatile int searchNo;
    /**
     * The one category object used for all search results; it is refilled on every search and is
     * also the lock for every read and write of its channels.
     */
    VodCategory movieSearchList = new VodCategory();
    TextView vodMovie;
    ImageView sampleImg;
    /**
     * Set when the debounce has fired so catInfoTimer stops rescheduling itself; the selection
     * listener clears it when it starts a new round.
     */
    boolean dismissCatInfoLayout;
    /**
     * Position of the category most recently selected; catInfoTimer loads this one when it fires.
     */
    int indexIs;
    /**
     * Uptime in milliseconds of the latest category selection, measured against by catInfoTimer to
     * wait for half a second of no movement.
     */
    long lastCatShowing;
    /**
     * onCreate resets it, onDestroy sets it. While it is set, the timer stops rescheduling and
     * downloads that finish do not touch the UI.
     */
    boolean destroying = false;
    Utils checkUtils;
    /**
     * Debounce for the category list. It polls every 100 ms and loads the selected category only
     * once more than 500 ms have passed since the last move. Example: moves at 0 ms and 300 ms; at
     * the 800 ms tick the elapsed time is exactly 500, which is not enough, so the category at
     * indexIs loads on the following tick. sampleImg stays visible for the whole wait and doubles
     * as the "timer running" flag for the selection listener.
     */
    Runnable catInfoTimer = new Runnable() {
        public void run() {
            try {
                long catElapsed = SystemClock.uptimeMillis() - lastCatShowing;
                if (catElapsed > 500) {
                    dismissCatInfoLayout = true;
                    sampleImg.setVisibility(View.GONE);
                    // Read by index from ChannelManager, so the position must still match the
                    // category adapter's order.
                    VodCategory cat = ChannelManager.getVodCategories().get(indexIs);
                    // A censored category asks for the pin first; showLockDialog performs the same
                    // loading steps once the right pin is entered.
                    if(cat.censored == 0) {
                        if (adapter == null) {
                            adapter = new MovieAdapter(MoviesBoxListActivity.this);
                        }
                        adapter.setCategory(cat);
                        // The non-search "*" category keeps its movies in ChannelManager's global
                        // movie list rather than in its own channels, so the page check looks
                        // there. The first page is requested only when less than one full page is
                        // loaded.
                        if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                            if (ChannelManager.getMovieList().size() < cat.getMaxPageItems()) {
                                downloadMovieList(cat, 0, 1);
                            }
                        } else {
                            // Other categories fetch their first page when their total is still
                            // unknown (zero) or fewer than one page of channels is present;
                            // downloadMovieList drops the request if an equal one is already
                            // queued.
                            if (cat.getTotalItems() == 0 || cat.getVodChannels().size() < cat.getMaxPageItems()) {
                                downloadMovieList(cat, 0, 1);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // Setting the adapter again, not only notifying it, resets the list to the
                        // top for the new category.
                        chanList.setAdapter(adapter);
                    } else {
                        showLockDialog(cat);
                    }
                } else {
                    // Keep polling while this round has not fired; once dismissCatInfoLayout is
                    // set, the pending chain ends.
                    if (!dismissCatInfoLayout) {
                        new Handler().postDelayed(catInfoTimer, 100);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    MovieAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_box_list);
        mainBackLayout = findViewById(R.id.main_rel);
        // The background image loads asynchronously through Glide; the plain settings color is
        // shown while it loads, when it fails, and when Glide throws synchronously.
        try {
            Glide.with(this)
                    .load(R.drawable.niceback)
                    .into(new CustomTarget<Drawable>() {

                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            mainBackLayout.setBackground(resource);
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            mainBackLayout.setBackgroundColor(ContextCompat.getColor(MoviesBoxListActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            mainBackLayout.setBackgroundColor(ContextCompat.getColor(MoviesBoxListActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        } catch (Exception e) {
            mainBackLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        // Both branches go fullscreen; only the tablet branch also hides the action bar, and only
        // the other branch keeps the screen on.
        tabletSize = getResources().getBoolean(R.bool.isTablet);
        if (tabletSize) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar ab = getActionBar();
            if (ab != null) {
                ab.hide();
            }
            hideActionBar();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        mainMovieLayout = findViewById(R.id.main_movie_layout);
        vodCatLayout = findViewById(R.id.vod_cat_layout);
        vodChanLayout = findViewById(R.id.vod_chan_layout);
        vodSearchLayout = findViewById(R.id.vod_search_layout);
        vodMovie = findViewById(R.id.vod_movie);
        sampleImg = findViewById(R.id.sample_img);
        checkUtils = new Utils();
        // Reset so the category list's first selection event, fired when its adapter is installed,
        // does not start a category load.
        execOncePlease = false;
        // Clears the shared channel and category stores so this screen starts from an empty state
        // and refills them through the download queue.
        ChannelManager.movieList.clear();
        ChannelManager.vodCategories.clear();
        VodCategory.clear();
        VodChannel.clear();
        searchView = findViewById(R.id.searchView1);
        setupSearchView();
        // The search field appears 1.5 s after creation; a search edits the adapter's category, so
        // it needs the movie adapter to exist by then.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                searchView.setVisibility(View.VISIBLE);
            }
        }, 1500);
        vod_name = findViewById(R.id.vod_name);
        vod_logo = findViewById(R.id.vod_logo);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Smart-TV layout tweaks given in dp and scaled by the display density; for example, at
        // density 2.0 the 40 dp left margin of the title becomes 80 px.
        if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
            vodMovie.setTextSize(24.0f);
            RelativeLayout.LayoutParams vodMovieParams = (RelativeLayout.LayoutParams) vodMovie.getLayoutParams();
            vodMovieParams.leftMargin = (int) (40 * metrics.density);
            vodMovie.setLayoutParams(vodMovieParams);
            RelativeLayout.LayoutParams mainMovieLayParams = (RelativeLayout.LayoutParams) mainMovieLayout.getLayoutParams();
            mainMovieLayParams.leftMargin = (int) (30 * metrics.density);
            mainMovieLayParams.rightMargin = (int) (30 * metrics.density);
            mainMovieLayParams.bottomMargin = (int) (35 * metrics.density);
            mainMovieLayout.setLayoutParams(mainMovieLayParams);
            vod_name.setTextSize(14.0f);
            RelativeLayout.LayoutParams vodLogoParams = (RelativeLayout.LayoutParams) vod_logo.getLayoutParams();
            vodLogoParams.width = (int) (130 * metrics.density);
            vodLogoParams.height = (int) (192 * metrics.density);
            vodLogoParams.topMargin = (int) (35 * metrics.density);
            vod_logo.setLayoutParams(vodLogoParams);
            LinearLayout.LayoutParams vodCatLayoutParams = (LinearLayout.LayoutParams) vodCatLayout.getLayoutParams();
            vodCatLayoutParams.topMargin = (int) (55 * metrics.density);
            vodCatLayout.setLayoutParams(vodCatLayoutParams);
            LinearLayout.LayoutParams vodChanLayoutParams = (LinearLayout.LayoutParams) vodChanLayout.getLayoutParams();
            vodChanLayoutParams.topMargin = (int) (55 * metrics.density);
            vodChanLayoutParams.leftMargin = (int) (5 * metrics.density);
            vodChanLayout.setLayoutParams(vodChanLayoutParams);
            LinearLayout.LayoutParams vodSearchLayoutParams = (LinearLayout.LayoutParams) vodSearchLayout.getLayoutParams();
            vodSearchLayoutParams.topMargin = (int) (15 * metrics.density);
            vodSearchLayoutParams.leftMargin = (int) (5 * metrics.density);
            vodSearchLayout.setLayoutParams(vodSearchLayoutParams);
        }

        catsList = findViewById(R.id.cat_list);


        chanList = findViewById(R.id.vod_chan_list);
        // Selection, not click, drives category loading, so moving a D-pad focus through the list
        // is enough to load a category after the debounce.
        catsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    indexIs = position;
                    // If the timer is already pending (sampleImg visible), only the timestamp
                    // moves forward and the wait restarts; otherwise a new polling round begins.
                    if (execOncePlease) {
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
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Opens the clicked movie only when a network is connected; the row comes from the same
        // store the adapter reads for this category, and a row past the loaded data yields no
        // action.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (isNetworkAvailable()) {
                        VodChannel ch = null;
                        VodCategory cat = adapter.getCategory();

                        if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                            if (ChannelManager.getMovieList().size() > position) {
                                ch = ChannelManager.getMovieList().get(position);
                            }
                        } else {
                            if (cat.getVodChannels().size() > position) {
                                ch = cat.getVodChannels().get(position);
                            }
                        }
                        if (ch != null) {
                            ChannelManager.setVodChannel(ch);
                            // Movies with files go to one detail screen, which also needs the
                            // category in ChannelManager; movies with a non-empty series list go
                            // to another; anything else opens the single-movie screen.
                            if (ch.getHasFiles() > 0) {
                                ChannelManager.setVodCat(cat);
                                Intent intent = new Intent(MoviesBoxListActivity.this, MoviesVivaDramaDetailActivity.class);
                                startActivity(intent);
                                return;
                            }
                            if (ch.getSeries() != null && ch.getSeries().size() > 0) {
                                Intent intent = new Intent(MoviesBoxListActivity.this, MoviesDramaDetailActivity.class);
                                startActivity(intent);
                                return;
                            }
                            Intent intent = new Intent(MoviesBoxListActivity.this, MoviesSingleActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(MoviesBoxListActivity.this, "Please make sure that device is properly connected to network.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MoviesBoxListActivity.this, "e: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }

        });

        // On KitKat and later the title and poster follow the focused row; below that the adapter
        // is reset after each load instead, as in onMovieListDownloaded.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            chanList.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            try {
                                // getItem returns null for a row whose page is not loaded yet and
                                // queues that page, so the header stays unchanged until the data
                                // arrives.
                                VodChannel ch = (VodChannel) adapter.getItem(i);
                                if (ch != null) {
                                    vod_name.setText(ch.channelName());
                                    try {
                                        Picasso.with(MoviesBoxListActivity.this)
                                                .load(ch.logoUrl())
                                                .placeholder(R.drawable.movies_pholder)
                                                .into(vod_logo);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    }
            );
        }
        // On DPAD left press, focus moves to the category list; returning false lets the list also
        // handle the key.
        chanList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        try {
                            catsList.requestFocus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }
        });
        // With no categories, the queue fetches the category list and the first page of "*";
        // otherwise the lists are built from what ChannelManager already holds.
        if (ChannelManager.getVodCategories().isEmpty()) {
            downloadMovieList(null, 0, 1);
        } else {
            catsList.setAdapter(new CustomArrayAdapter(MoviesBoxListActivity.this, ChannelManager.getVodCategories()));
            catsList.invalidate();
            catsListEmpty = false;
            VodCategory cat = VodCategory.lookupCategoryByNumber("*");
            if (cat != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            }
            // Passing null makes onMovieListDownloaded fall back to the "*" category when it has
            // to create the adapter.
            onMovieListDownloaded(null);
        }
        destroying = false;
        // Starts the once-a-second timer chain, which ends only when destroying is set.
        new Handler().postDelayed(timer, 1000);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        new Handler().postDelayed(new Runnable() {
            public void run() {
            }
        }, 5000);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * Only tablets hide the action bar through HomeActivity; other devices keep it.
     */
    public void hideActionBar() {
        if (tabletSize) {
            HomeActivity.hideActionBar(this);
        }
    }

    /**
     * False until the first category selection event has been seen; see onCreate and the selection
     * listener.
     */
    boolean execOncePlease;

    /**
     * Asks for the parental pin before showing a censored category. A matching pin installs the
     * category in the adapter with the same first-page rule as catInfoTimer and closes the dialog;
     * a wrong or empty pin keeps the dialog open with a toast.
     */
    public void showLockDialog(final VodCategory cat) {
        try {
            LayoutInflater inflater = getLayoutInflater();
            final Dialog lockDialog = new Dialog(MoviesBoxListActivity.this);
            View lockDialogView = inflater.inflate(R.layout.lock_dialog, null);
            final EditText reqET = lockDialogView.findViewById(R.id.lock_et);
            Button okButton = lockDialogView.findViewById(R.id.lock_ok_button);
            Button cancelButton = lockDialogView.findViewById(R.id.lock_cancel_button);
            lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            lockDialog.setContentView(lockDialogView);
            try {
                lockDialog.getWindow().setBackgroundDrawableResource(
                        android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reqET.getText().toString().equals("") || reqET.getText().toString().isEmpty()) {
                        Toast.makeText(MoviesBoxListActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else {
                        // The comparison here is exact, unlike onApplyPin, which ignores case.
                        if (StalkerProtocol.getParentPassword().equals(reqET.getText().toString())) {
                            if (adapter == null) {
                                adapter = new MovieAdapter(MoviesBoxListActivity.this);
                            }
                            adapter.setCategory(cat);
                            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                                if (ChannelManager.getMovieList().size() < cat.getMaxPageItems()) {
                                    downloadMovieList(cat, 0, 1);
                                }
                            } else {
                                if (cat.getTotalItems() == 0 || cat.getVodChannels().size() < cat.getMaxPageItems()) {
                                    downloadMovieList(cat, 0, 1);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            chanList.setAdapter(adapter);
                            if (lockDialog.isShowing()) {
                                lockDialog.dismiss();
                            }
                        } else {
                            Toast.makeText(MoviesBoxListActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lockDialog.isShowing()) {
                        lockDialog.dismiss();
                    }
                }
            });
            lockDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when there is an active network and it reports itself connected; a null manager
     * answer counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    void showProgress() {
    }

    void hideProgress() {
    }

    /**
     * Search key focuses the search field, the two blue-key codes toggle its focus, and both are
     * consumed; BACK stops any pending tune or fetch and then falls through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            searchView.requestFocus();
            return true;
        } else if (keyCode == Constants.blueKeyCode || keyCode == Constants.blueKeyCode2) {
            if (searchView != null) {
                if (searchView.hasFocus()) {
                    searchView.clearFocus();
                } else {
                    searchView.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideProgress();
            if (asyncTuneThread != null) {
                asyncTuneThread.Cancel();
                asyncTuneThread = null;
            }
            if (currentDownloadTask != null) {
                currentDownloadTask.Cancel();
                currentDownloadTask = null;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empties the shared search results under their lock before a new search starts filling them.
     */
    private void clearMovieSearchList() {
        synchronized (movieSearchList) {
            movieSearchList.clearVodChannels();
        }
    }

    /**
     * Called from the background task while the UI thread reads the same list, so all access goes
     * through a lock on it. Null input is ignored and censored channels are never added, nor the
     * results of a search that started before the latest one was typed.
     */
    private void updateMovieSearchList(Vector<VodChannel> vod, int no) {
        if (vod == null) {
            return;
        }
        synchronized (movieSearchList) {
            if (no != searchNo) {
                return;
            }
            for (VodChannel chan : vod) {
                if (!chan.isCensored()) {
                    movieSearchList.addVodChannel(chan);
                }
            }
        }
    }

    /**
     * Reads one search result under the same lock the background writer uses.
     */
    private VodChannel getMovieSearchList(int i) {
        VodChannel ret = null;
        synchronized (movieSearchList) {
            ret = movieSearchList.getVodChannels().get(i);
        }
        return ret;
    }

    /**
     * Size of the search results, read under the shared lock.
     */
    private int sizeMovieSearchList() {
        int ret = 0;
        synchronized (movieSearchList) {
            ret = movieSearchList.getVodChannels().size();
        }
        return ret;
    }

    private void searchChannel(String txt) {
    }

    /**
     * Styles the framework SearchView by looking up its internal views by their android resource
     * names; any lookup that returns nothing is skipped, so styling can silently not apply.
     */
    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search ....");
        try {
            int searchIconId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView searchIcon = searchView.findViewById(searchIconId);
            searchIcon.setImageResource(R.drawable.searchicon);
            int closeIconId = getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView closeIcon = searchView.findViewById(closeIconId);
            // The close button is collapsed to zero size as well as hidden, so it takes no room in
            // the search field.
            closeIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            closeIcon.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);

        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }
        if (searchPlate != null) {
            int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchText = searchPlate.findViewById(searchTextId);
            if (searchText != null) {
                searchText.setTextColor(Color.WHITE);
                searchText.setHintTextColor(Color.parseColor("#ffffff"));
            }
            try {
                // Sets the private cursor drawable through reflection; if that field does not
                // exist, the exception is swallowed and the default cursor stays.
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                field.set(searchText, R.drawable.searchview_cursor_color);
            } catch (Exception e) {

            }
        }
        searchView.setOnQueryTextListener(this);
        // On focus the current text is selected, so typing replaces it, and the soft keyboard is
        // requested for the focused view.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (searchPlate != null) {
                        int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                        EditText searchText = searchPlate.findViewById(searchTextId);
                        if (searchText != null) {
                            searchText.selectAll();
                        }
                    }

                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.showSoftInput(v.findFocus(), 0);
                    }
                }
            }
        });
    }

    /**
     * Every change of the text, including clearing it to empty, starts a new search; returning
     * false leaves the SearchView's own handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        try {
            onMainSearch(newText, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A non-empty submit hides the keyboard and drops focus and is reported as handled; an empty
     * submit is left to the SearchView.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!query.isEmpty()) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(
                            searchView.getWindowToken(), 0);
                }
                searchChannel(query);
                searchView.clearFocus();
            } catch (Exception e) {

            }
            return true;
        }
        return false;
    }

    /**
     * Request code 100 reloads the category list if it is still empty when that screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode);
        hideProgress();
        if (requestCode == 100) {
            if (ChannelManager.getVodCategories().isEmpty()) {
                downloadMovieList(null, 0, 1);
            }
        }
    }

    /**
     * Queues a page fetch for a category. A null category means "fetch the category list and the
     * first page of the * category". An item equal to one already queued is not added again, so
     * many getView calls for rows of the same missing page cost one request; but a search that
     * is running has read its text already, so a new one queues behind it. dequeueDownload runs
     * after every call, but it starts something only when nothing is already in flight.
     */
    public void downloadMovieList(VodCategory cat, int start, int end) {
        // Example: getView asks for page 2 of category "x" three times while scrolling; the first
        // call queues (x, 2, 3), and the next two find an equal item and add nothing.
        DownloadItem item = new DownloadItem(cat, start, end);
        boolean found = false;
        for (DownloadItem it : downloads) {
            // An equal item is a duplicate unless it is a search, a fetch is running, and the
            // match is the running head; then a second copy is queued behind it.
            if (it.equals(item) && !(cat != null && cat.isSearch() && gettingMovieList && it == downloads.get(0))) {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }
        if (!found) {
            downloads.add(item);
        }
        dequeueDownload();
    }


    /**
     * Starts the head of the queue unless the queue is empty or a fetch is already running; the
     * head stays in the list until onMovieListDownloaded removes it.
     */
    void dequeueDownload() {
        if (downloads.isEmpty() || gettingMovieList) {
            return;
        }
        DownloadItem item = downloads.get(0);
        gettingMovieList = true;
        // Flags the previous task so its retry loop stops if it is still looping; the new task
        // then becomes the one BACK and onDestroy will stop.
        if (currentDownloadTask != null) {
            currentDownloadTask.Cancel();
        }
        currentDownloadTask = new DownloadMovieList(MoviesBoxListActivity.this, item.cat, item.start, item.end);
        currentDownloadTask.execute();
        showProgress();
    }


    /**
     * Sets destroying first, so callbacks that arrive during teardown return without touching
     * views.
     */
    @Override
    public void onDestroy() {
        destroying = true;
        if (currentDownloadTask != null) {
            // AsyncTask.cancel(true) interrupts the background work, and a cancelled task does not
            // deliver onPostExecute, so no further onMovieListDownloaded comes from it.
            currentDownloadTask.cancel(true);
        }
        currentDownloadTask = null;
        if (currentDownloadThread != null) {
            if (currentDownloadThread.isAlive()) {
                currentDownloadThread.stop();
            }
        }
        currentDownloadThread = null;
        super.onDestroy();
    }

    /**
     * Runs on the main thread after each fetch. It builds or refreshes the movie adapter, removes
     * the finished head from the queue, starts the next fetch, and shows an error dialog if
     * StalkerProtocol reported an error. Returns at once once destroying is set.
     */
    public void onMovieListDownloaded(VodCategory cat) {
        if (destroying) {
            return;
        }
        if (adapter == null) {
            if (cat == null) {
                cat = VodCategory.lookupCategoryByNumber("*");
            }
            if (cat != null) {
                adapter = new MovieAdapter(MoviesBoxListActivity.this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
            }
        } else {

            // A finished search switches the adapter to the search category, so its results
            // replace the rows that were shown before.
            if (cat != null && cat.isSearch() && !adapter.getCategory().isSearch()) {
                adapter.setCategory(cat);
            }
            adapter.notifyDataSetChanged();
            // Below KitKat the adapter is set again and the selection is restored from the last id
            // the adapter reported, keeping the user's position.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                int lastId = adapter.getLastId();
                chanList.setAdapter(adapter);
                chanList.setSelection(lastId);
            } else {
                chanList.invalidate();
            }
        }
        // Clearing the flag before dequeueDownload is what lets the next queued item start.
        downloads.remove(0);
        gettingMovieList = false;

        hideProgress();
        // Read before the next task starts and resets it.
        int lastError = StalkerProtocol.getLastError();
        dequeueDownload();
        if (lastError != 0) {
            // Only one error dialog at a time; if one is still showing, this error adds nothing.
            if (errorDialog == null || !errorDialog.isShowing()) {
                // Status 1 shows the account message; every other status shows the connectivity
                // message. In both, dismissing the dialog finishes the activity.
                if (Constants.stalkerProtocolStatus == 1) {
                    errorDialog = new AlertDialog.Builder(MoviesBoxListActivity.this).create();
                    errorDialog.setTitle("Account Expired");
                    errorDialog.setMessage("Please contact your provider.\n");
                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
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
                    errorDialog = new AlertDialog.Builder(MoviesBoxListActivity.this).create();
                    errorDialog.setTitle("Error");
                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\n");
                    errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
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
    }

    /**
     * Called from onProgressUpdate as soon as categories are stored. The first call installs the
     * category adapter, with a TV layout on smart TVs; later calls create the movie adapter or
     * refresh its rows while a fetch is still running.
     */
    public void onMoviesListUpdate(VodCategory cat) {
        if (catsListEmpty) {
            if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
                catsList.setAdapter(new CustomArrayAdapterTv(MoviesBoxListActivity.this, ChannelManager.getVodCategories()));
                catsList.invalidate();
            } else {
                catsList.setAdapter(new CustomArrayAdapter(MoviesBoxListActivity.this, ChannelManager.getVodCategories()));
                catsList.invalidate();
            }
            catsListEmpty = false;
        } else {
            // Without a category, the "*" category is used, and the adapter is created only if
            // that category exists.
            if (cat == null) {
                cat = VodCategory.lookupCategoryByNumber("*");
            }
            if (adapter == null && cat != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                if (cat.isSearch() && !adapter.getCategory().isSearch()) {
                    adapter.setCategory(cat);
                }
                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    int lastId = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(lastId);
                } else {
                    chanList.invalidate();
                }
            }
        }
    }

    /**
     * Turns a date in DATE_FORMAT into a relative label: 0 days gives "Today", 1 "Yesterday", 2 to
     * 7 "Last Week". Larger or negative gaps give the month and year, spelled out on tablets and
     * TVs and abbreviated elsewhere, in the default locale; an unparsable date gives "month".
     */
    private String getPublishDay(String publishDate) {
        Calendar currentCal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        String currentDate = formatter.format(currentCal.getTime());
        // Today's date is formatted in the same pattern, so Utils compares two strings of the same
        // shape.
        long days = checkUtils.getDaysBetweenDates(publishDate, currentDate);
        if (days == 0) {
            return "Today";
        } else if (days == 1) {
            return "Yesterday";
        } else if (days > 1 && days <= 7) { //general notation for last week
            return "Last Week";
        } else {
            try {
                if (tabletSize) {
                    SimpleDateFormat formatterDate = new SimpleDateFormat("MMMM yyyy");
                    Date d = formatter.parse(publishDate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(d);
                    return formatterDate.format(calendar.getTime());
                } else {
                    if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
                        SimpleDateFormat formatterDate = new SimpleDateFormat("MMMM yyyy");
                        Date d = formatter.parse(publishDate);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(d);
                        return formatterDate.format(calendar.getTime());
                    } else {
                        SimpleDateFormat formatterDate = new SimpleDateFormat("MMM yyyy");
                        Date d = formatter.parse(publishDate);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(d);
                        return formatterDate.format(calendar.getTime());
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return "month";
            }
        }
    }


    /**
     * Day and month without zero padding and a four-digit year; both publish dates and today's
     * date are formatted and parsed with this pattern.
     */
    public static final String DATE_FORMAT = "d/M/yyyy";

    /**
     * Runnable form of the category or page fetch without the search branch; it uses the same auth
     * and retry loop, and posts onMovieListDownloaded to the main thread unless Cancel was called.
     */
    class MovieListDownloadThread implements Runnable {
        MoviesBoxListActivity c;
        VodCategory cat;
        int start;
        int end;
        boolean canceled;

        public void Cancel() {
            canceled = true;
        }

        public MovieListDownloadThread(MoviesBoxListActivity c, VodCategory cat, int start, int end) {
            super();
            this.c = c;
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        @Override
        public void run() {
            // Marks the activity busy from the worker thread for the whole fetch.
            c.gettingMovieList = true;
            boolean retry = false;
            int retryCount = 0;
            do {
                // Fetches a new token when none is stored or after a retry, then loads profiles. A
                // status of 2 on a server that uses credentials runs doAuth and reloads profiles;
                // any other non-zero status, or a failed login, leaves the loop without fetching.
                if (retry || StalkerThread.getAuth() == null) {
                    String access_token = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(access_token);
                    int status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), access_token, c);
                    if ((status == 2 && StalkerThread.getActiveServer().isCredetialUsed())) {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), access_token, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                            break;
                        }
                        status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), access_token, c);
                        if (status != 0) {
                            break;
                        }
                    } else if (status != 0) {
                        break;
                    }
                }
                if (cat == null) {
                    Vector<VodCategory> vodCategories;
                    vodCategories = StalkerProtocol.getVodCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                    // With retryCount < 3, two retries follow a 403, so there are three attempts
                    // at most; each retry forces a new token.
                    retry = StalkerProtocol.getLastError() == 403 && ++retryCount < 3;
                    if (!vodCategories.isEmpty()) {
                        ChannelManager.updateVodCategories(vodCategories, MoviesBoxListActivity.this);
                        for (VodCategory lcat : vodCategories) {
                            if (lcat.getId().equalsIgnoreCase("*")) {
                                ChannelManager.updateMovieList(StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), lcat, start, end));
                                break;
                            }
                        }
                    }
                } else {
                    ChannelManager.updateMovieList(StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end));
                }
            } while (retry && !canceled);
            // A cancelled run posts nothing, so neither the queue nor the busy flag is touched.
            if (canceled) {
                return;
            }
            c.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            c.onMovieListDownloaded(cat);
                        }
                    }
            );

        }


    }

    /**
     * The startAt value goes to startActivityForResult as the request code, and onActivityResult
     * receives it back; callers here pass 0.
     */
    protected void openPlayer(String url, String description, String logo, String name, int startAt) {
        Intent in = new Intent(MoviesBoxListActivity.this, ExoMoviesPlayerActivity.class);
        in.putExtra("url", url);
        in.putExtra("description", description);
        in.putExtra("logo", logo);
        in.putExtra("name", name);
        startActivityForResult(in, startAt);
    }

    /**
     * Called by the pin dialog; a pin that matches the parent password, ignoring case, plays
     * waitPinChannel, and a wrong pin only clears it.
     */
    @Override
    public void onApplyPin(String pin) {
        if (pin.equalsIgnoreCase(StalkerProtocol.getParentPassword())) {
            if (waitPinChannel.useCustomProtocol()) {
                showProgress();
                // For custom-protocol channels, the last space-separated token of the stream URL
                // goes to the tune task as its command; the tune runs on a new thread, and the
                // result arrives through asyncTune.
                String sw[] = waitPinChannel.streamUrl().split(" ");
                new Thread(new AsyncTuneRunnable(MoviesBoxListActivity.this, sw[sw.length - 1], waitPinChannel)).start();
                return;
            }
            openPlayer(waitPinChannel.streamUrl(), waitPinChannel.getActors(), waitPinChannel.logoUrl(), waitPinChannel.channelName(), 0);
        }
        waitPinChannel = null;
    }

    @Override
    public void onCancelPin() {
        waitPinChannel = null;
    }

    /**
     * Resolves a playable URL for one movie on a worker thread, then hands it to asyncTune on the
     * main thread unless cancelled; it uses the same token and profile steps as the download
     * tasks.
     */
    class AsyncTuneRunnable implements Runnable {
        MoviesBoxListActivity c;
        String cmd;
        VodChannel ch;
        String streamUrl;
        boolean canceled;

        public AsyncTuneRunnable(MoviesBoxListActivity c, String cmd, VodChannel ch) {
            super();
            this.c = c;
            this.cmd = cmd;
            this.ch = ch;
        }

        public void Cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            boolean retry = false;
            int retryCount = 0;
            streamUrl = "";
            String sid = "";
            do {
                if (retry || StalkerThread.getAuth() == null) {
                    String access_token = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(access_token);
                    int status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), access_token, c);
                    if ((status == 2 && StalkerThread.getActiveServer().isCredetialUsed())) {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), access_token, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                            break;
                        }
                        status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), access_token, c);
                        if (status != 0) {
                            break;
                        }
                    } else if (status != 0) {
                        break;
                    }
                }

                // Default id built from the channel number; a stream URL that does not start with
                // http, https, rtmp or rtsp is passed through as the id instead.
                String movieId = "/media/" + ch.channelNumber() + ".mpg";
                String serId = ch.getSelectedSerie();
                if (!ch.streamUrl().startsWith("http://") && !ch.streamUrl().startsWith("https://") && !ch.streamUrl().startsWith("rtmp://") && !ch.streamUrl().startsWith("rtsp://")) {
                    movieId = ch.streamUrl();
                }

                streamUrl = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), movieId, serId, sid);
                // retryCount < 2 allows one retry after a 403, so two attempts at most.
                retry = StalkerProtocol.getLastError() == 403 && ++retryCount < 2;
            } while (retry && !canceled);
            if (canceled) {
                return;
            }
            c.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            c.asyncTune(ch, streamUrl);
                        }
                    }
            );

        }

    }

    /**
     * Opens the player with the resolved temporary URL, or with the channel's own stream URL when
     * that came back empty or null. A non-zero last error shows a dialog instead; both status
     * branches show the same message, and dismissing it leaves the activity open.
     */
    public void asyncTune(VodChannel ch, String streamUrl) {
        if (StalkerProtocol.getLastError() != 0) {
            if (Constants.stalkerProtocolStatus == 1) {
                AlertDialog errorDialog = new AlertDialog.Builder(MoviesBoxListActivity.this).create();
                errorDialog.setTitle("Error");
                errorDialog.setMessage("Cannot Play at this time. please try later.");
                errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                try {
                    errorDialog.show();
                } catch (Exception e) {
                }
            } else {
                AlertDialog errorDialog = new AlertDialog.Builder(MoviesBoxListActivity.this).create();
                errorDialog.setTitle("Error");
                errorDialog.setMessage("Cannot Play at this time. please try later.");
                errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                try {
                    errorDialog.show();
                } catch (Exception e) {
                }
            }
            return;
        }
        String url = "";
        if (streamUrl != null && !streamUrl.isEmpty()) {
            url = streamUrl;
        } else {
            url = ch.streamUrl();
        }
        Log.d("Remy", "go to player...");

        openPlayer(url, ch.getActors(), ch.logoUrl(), ch.channelName(), 0);
    }

    /**
     * Needs the movie adapter to exist, since its current category supplies the ids the search
     * category copies. Each call advances searchNo and empties the results before queueing the
     * fetch.
     */
    public void onMainSearch(String searchString, String abc) {
        // Spaces become %20 before the text reaches the search request; for example, "star wars"
        // becomes "star%20wars".
        searchedMovie = searchString.replaceAll(" ", "%20");
        abcMovie = abc;
        VodCategory cat = adapter.getCategory();
        searchNo++;
        clearMovieSearchList();
        movieSearchList.setIds(cat.getId(), cat.getTitle(), cat.getAlias());
        movieSearchList.setSearch(true);
        // With (0, 0), every keystroke produces the same DownloadItem. While one search is queued,
        // further keystrokes add nothing; while one runs, they queue one more, and the running one
        // drops its results.
        downloadMovieList(movieSearchList, 0, 0);
    }

    /**
     * Background fetch for one queue item: a search, the category list with the first "*" page, or
     * one page of a category. Its callbacks run on the main thread; onPostExecute runs even when
     * auth fails and doInBackground returns early, so the queue head is always released.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        MoviesBoxListActivity context;
        VodCategory cat;
        int start;
        int end;
        /**
         * Set by Cancel; it only stops further retries, and the task still reports completion.
         */
        boolean canceled;

        public void Cancel() {
            canceled = true;
        }

        final int searchNo;

        public DownloadMovieList(MoviesBoxListActivity context, VodCategory cat, int start, int end) {
            super();
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
            // Taken here, on the UI thread: a search typed before this task runs drops its results.
            this.searchNo = context.searchNo;
        }

        @Override
        protected String doInBackground(String... params) {
            boolean retry = false;
            // Set again from the background thread; dequeueDownload already set it on the main
            // thread before execute.
            context.gettingMovieList = true;
            int retryCount = 0;
            do {
                // Same token and profile sequence as the other workers; returning null here still
                // leads to onPostExecute and then onMovieListDownloaded.
                if (retry || StalkerThread.getAuth() == null) {
                    String access_token = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(access_token);
                    int status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), access_token, context);
                    if ((status == 2 && StalkerThread.getActiveServer().isCredetialUsed())) {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), access_token, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                            return null;
                        }
                        status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), access_token, context);
                        if (status != 0) {
                            return null;
                        }
                    } else if (status != 0) {
                        return null;
                    }
                }


                // Text search takes priority over the letter pick; both pass end as the page and
                // return after one attempt, without retrying a 403.
                if (cat != null && cat.isSearch() && context.searchedMovie != null) {
                    Vector<VodChannel> vcs = StalkerProtocol.searchVod(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, end, context.searchedMovie);
                    context.updateMovieSearchList(vcs, searchNo);
                    return null;
                } else if (cat != null && cat.isSearch() && context.abcMovie != null) {
                    Vector<VodChannel> vcs = StalkerProtocol.pickVod(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, end, context.abcMovie);
                    context.updateMovieSearchList(vcs, searchNo);
                    return null;
                } else if (cat == null) {
                    Vector<VodCategory> vodCategories;
                    vodCategories = StalkerProtocol.getVodCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                    // Two retries at most on 403, as in the runnable version; the category and
                    // movie updates below run on every attempt that returns categories.
                    retry = StalkerProtocol.getLastError() == 403 && ++retryCount < 3;
                    if (!vodCategories.isEmpty()) {
                        ChannelManager.updateVodCategories(vodCategories, MoviesBoxListActivity.this);
                        // Publishes as soon as categories are stored, so the category list appears
                        // before the first movie page arrives.
                        publishProgress(params);
                        for (VodCategory lcat : vodCategories) {
                            if (lcat.getId().equalsIgnoreCase("*")) {
                                ChannelManager.updateMovieList(StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), lcat, start, end));
                                break;
                            }
                        }
                    }
                } else {
                    ChannelManager.updateMovieList(StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end));
                }
            } while (retry && !canceled);
            return null;
        }

        /**
         * Refreshes the category and movie lists once categories arrive
         */
        @Override
        protected final void onProgressUpdate(String... progress) {
            onMoviesListUpdate(cat);
        }

        /**
         * Hands the finished download back to the activity
         **/
        @Override
        protected final void onPostExecute(String result) {
            context.onMovieListDownloaded(cat);
        }

    }

    /**
     * Lets other code ask whether a fetch is in flight.
     */
    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    /**
     * One queued fetch: a category (null means the category list plus the first "*" page) and the
     * start and end pages. Equality is by content so duplicate requests can be spotted.
     */
    class DownloadItem {
        public VodCategory cat;
        public int start;
        public int end;

        public DownloadItem(VodCategory cat, int start, int end) {
            super();
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        /**
         * Two null categories are equal; otherwise both must be search or both non-search, with
         * ids equal ignoring case and the same start and end. Example: two different objects for
         * category "10" with pages 3 and 4 are equal.
         */
        public boolean equals(Object o) {
            if (o instanceof DownloadItem) {
                DownloadItem in = (DownloadItem) o;
                if (in.cat == null && cat == null) {
                    return true;
                }
                if (in.cat == null || cat == null) {
                    return false;
                }
                if (in.cat.isSearch() != cat.isSearch()) {
                    return false;
                }
                if (in.cat.getId().equalsIgnoreCase(cat.getId()) && in.start == start && in.end == end) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Lists one category's movies. Row count comes from the category's server total, not from what
     * is loaded, so unloaded rows show "Loading..." and queue their page.
     */
    class MovieAdapter extends BaseAdapter {

        /**
         * Last position passed to getItemId, or -1 before any; used below KitKat to restore the
         * selection after the adapter is reset.
         */
        int lastId = -1;
        private Context context;
        private LayoutInflater inflater;
        VodCategory cat;

        public MovieAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCategory(VodCategory cat) {
            this.cat = cat;
        }

        public VodCategory getCategory() {
            return cat;
        }

        public int getLastId() {
            return lastId;
        }

        /**
         * Total reported for the category, so the list can scroll past loaded rows and pull pages
         * on demand.
         */
        @Override
        public int getCount() {
            return cat.getTotalItems();
        }

        /**
         * Returns the movie at row i, or null for negative rows and for rows within the total
         * whose page is not loaded yet, after queueing that page.
         */
        @Override
        public Object getItem(int i) {
            if (i < 0) {
                return null;
            }

            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                if (i >= ChannelManager.getMovieList().size() && i < cat.getTotalItems()) {
                    // Page number by integer division; with 14 items per page, row 30 gives page
                    // 2, and the request covers pages 2 to 3.
                    int request_page = i / cat.getMaxPageItems();
                    downloadMovieList(cat, request_page, request_page + 1);
                    return null;
                }
                return ChannelManager.getMovieList().get(i);
            } else {
                if (i >= cat.getVodChannels().size() && i < cat.getTotalItems()) {
                    int request_page = i / cat.getMaxPageItems();
                    downloadMovieList(cat, request_page, request_page + 1);
                    return null;
                }
                return cat.getVodChannels().get(i);
            }
        }

        /**
         * Records the row as lastId; below KitKat it also calls getItem so an unloaded page is
         * queued for that row.
         */
        @Override
        public long getItemId(int i) {
            lastId = i;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                VodChannel ch = (VodChannel) getItem(lastId);
            }
            return i;
        }

        /**
         * Builds a row with title, relative publish date and lock icon; unloaded rows say
         * "Loading..." and queue their page. Smart TVs use a different row layout, and the logic
         * is the same in both branches.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
                if (view == null) {
                    view = inflater.inflate(R.layout.category_text_item95, viewGroup, false);
                }

                TextView itemText = view.findViewById(R.id.label);
                TextView pubDate = view.findViewById(R.id.pub_date);
                ImageView lockImg = view.findViewById(R.id.movie_lock);
                // The non-search "*" category reads its rows from ChannelManager's global movie
                // list; every other category, including search, reads its own channels.
                if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                    if (i >= ChannelManager.getMovieList().size() && i < cat.getTotalItems()) {
                        int request_page = i / cat.getMaxPageItems();
                        downloadMovieList(cat, request_page, request_page + 1);
                        itemText.setText("Loading...");
                        pubDate.setText("");
                    } else {
                        VodChannel ch = ChannelManager.getMovieList().get(i);
                        itemText.setText(ch.channelName());
                        // The literal text "null" for the publish date gets a fixed label instead
                        // of being passed to the date parser.
                        if (ch.getPubDate().equals("null")) {
                            pubDate.setText("January 1970");
                        } else {
                            pubDate.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                        }
                        // The lock icon is set in both cases because recycled row views may carry
                        // the previous row's state.
                        if(ch.isCensored()) {
                            lockImg.setVisibility(View.VISIBLE);
                        } else {
                            lockImg.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (i >= cat.getVodChannels().size() && i < cat.getTotalItems()) {
                        int request_page = i / cat.getMaxPageItems();
                        downloadMovieList(cat, request_page, request_page + 1);
                        itemText.setText("Loading...");
                        pubDate.setText("");
                    } else {
                        VodChannel ch = cat.getVodChannels().get(i);
                        itemText.setText(ch.channelName());
                        if (ch.getPubDate().equals("null")) {
                            pubDate.setText("January 1970");
                        } else {
                            pubDate.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                        }
                        if(ch.isCensored()) {
                            lockImg.setVisibility(View.VISIBLE);
                        } else {
                            lockImg.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // Non-TV row layout; the rest mirrors the TV branch above.
                if (view == null) {
                    view = inflater.inflate(R.layout.category_text_item92, viewGroup, false);
                }

                TextView itemText = view.findViewById(R.id.label);
                TextView pubDate = view.findViewById(R.id.pub_date);
                ImageView lockImg = view.findViewById(R.id.movie_lock);
                if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                    if (i >= ChannelManager.getMovieList().size() && i < cat.getTotalItems()) {
                        int request_page = i / cat.getMaxPageItems();
                        downloadMovieList(cat, request_page, request_page + 1);
                        itemText.setText("Loading...");
                        pubDate.setText("");
                    } else {
                        VodChannel ch = ChannelManager.getMovieList().get(i);
                        itemText.setText(ch.channelName());
                        if (ch.getPubDate().equals("null")) {
                            pubDate.setText("January 1970");
                        } else {
                            pubDate.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                        }
                        if(ch.isCensored()) {
                            lockImg.setVisibility(View.VISIBLE);
                        } else {
                            lockImg.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (i >= cat.getVodChannels().size() && i < cat.getTotalItems()) {
                        int request_page = i / cat.getMaxPageItems();
                        downloadMovieList(cat, request_page, request_page + 1);
                        itemText.setText("Loading...");
                        pubDate.setText("");
                    } else {
                        VodChannel ch = cat.getVodChannels().get(i);
                        itemText.setText(ch.channelName());
                        if (ch.getPubDate().equals("null")) {
                            pubDate.setText("January 1970");
                        } else {
                            pubDate.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                        }
                        if(ch.isCensored()) {
                            lockImg.setVisibility(View.VISIBLE);
                        } else {
                            lockImg.setVisibility(View.GONE);
                        }
                    }
                }
            }
            return view;
        }
    }

}
