/*
 * Lets the user browse and search TV series, with a list of categories on one side and a grid of
 * series that fills page by page from the server through StalkerProtocol. Fetches from the
 * category list and the grid go through one queue, downloads. downloadMovieList adds a request
 * unless an equal one is already waiting, dequeueDownload starts a DownloadMovieList task for the
 * head, and onMovieListDownloaded drops the head, starts the next one and shows a dialog when the
 * protocol reported an error. Moving through categories is debounced by catInfoTimer, and the grid
 * adapter asks for missing pages while it draws. Typed searches fill movieSearchList, and searchNo
 * makes stale search tasks drop their results. Clicking a series with files opens
 * TvSeriesDetailActivity, while the PIN path resolves a play URL on a worker thread and then opens
 * PlayerActivity.
 */
package com.zalvetec.stalkercurve;

import android.app.ActionBar;
import android.app.Activity;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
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

public class TvSeriesActivity extends Activity implements PinListener, SeriesListener, SearchMovieListener, SearchView.OnQueryTextListener {
    final String TAG = "TvSeriesActivity";
    Thread currentDownloadThread;
    /**
     * Task for the head of the queue. dequeueDownload replaces it, and the back key and onDestroy
     * cancel it.
     */
    DownloadMovieList currentDownloadTask;
    GridView chanList;
    ListView catsList;
    ImageView sampleImg;
    TextView vodText;
    /**
     * Uptime in milliseconds of the latest category selection. catInfoTimer waits until 500 ms
     * have passed since this moment.
     */
    long lastCatShowing;
    /**
     * Position of the latest selected category. catInfoTimer reads it only when it finally fires,
     * so only the last of a quick run of selections is loaded.
     */
    int indexIs;
    /**
     * Debounce for the category list. onItemSelected posts it once, and it reposts itself every
     * 100 ms until the selection has stayed put for 500 ms. Then it points the grid adapter at
     * that category and fetches page 0 if needed.
     */
    Runnable catInfoTimer = new Runnable() {
        @Override
        public void run() {
            try {

                // With selections at 0, 200 and 400 ms, the checks at 100 ms steps all fail until
                // about 900 ms. Only the category chosen at 400 ms is then loaded.
                if (SystemClock.uptimeMillis() - lastCatShowing > 500) {
                    // Marks the wait as finished so no further repost is made. Hiding sampleImg
                    // lets the next selection start a fresh timer instead of only moving
                    // lastCatShowing.
                    dismissCatInfoLayout = true;
                    sampleImg.setVisibility(View.GONE);

                    // indexIs indexes ChannelManager.getSeriesCategories(), the same list the
                    // category adapter was built from in onMoviesListUpdate.
                    SeriesCateogory cat = ChannelManager.getSeriesCategories().get(indexIs);
                    if (adapter == null)
                        adapter = new MovieAdapter(TvSeriesActivity.this);

                    adapter.setCategory(cat);

                    // The non-search "*" category keeps its series in
                    // ChannelManager.getSeriesList(), while every other category keeps them in its
                    // own getVodChannels(). Page 0 is fetched only while less than one page is
                    // held.
                    if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                        if (ChannelManager.getSeriesList().size() < cat.getMaxPageItems())
                            downloadMovieList(cat, 0, 1);
                    } else {
                        // A category also gets page 0 when its total is still zero, which is the
                        // case before anything was fetched for it.
                        if (cat.getTotalItems() == 0 || cat.getVodChannels().size() < cat.getMaxPageItems()) {
                            downloadMovieList(cat, 0, 1);
                        }
                    }
                    // Setting the adapter again makes the grid rebuild its cells for the new
                    // category instead of reusing the old positions.
                    adapter.notifyDataSetChanged();
                    chanList.setAdapter(adapter);

                } else {


                    // While the wait is still open, check again in 100 ms.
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
     * Grid adapter shared by the whole activity. It is created lazily by whichever of
     * catInfoTimer, onMovieListDownloaded or onMoviesListUpdate needs it first, and after that
     * only its category is switched.
     */
    MovieAdapter adapter;
    /**
     * Set in onDestroy so that late download callbacks and the one-second timer do nothing.
     */
    boolean destroying;
    /**
     * False until the first category selection event, which is skipped, so that event alone does
     * not start the debounce.
     */
    boolean execOncePlease;
    /**
     * Series waiting for the parental PIN. onApplyPin and onCancelPin consume it.
     */
    SeriesChannel waitPinChannel;
    /**
     * When set, the back key cancels it.
     */
    AsyncTuneRunnable asyncTuneThread;
    /**
     * Text of the latest search. The running task reads it when it sends its search request, not
     * when the request was queued.
     */
    String searchedMovie = null;
    /**
     * When this is set and searchedMovie is null, a search task returns without asking the server.
     */
    String abcMovie = null;
    // Counts the searches typed: a search task that started before the latest drops its results.
    volatile int searchNo;
    /**
     * Category that holds the search results. It is also the lock taken by the helper methods
     * below, since the download thread adds to it.
     */
    SeriesCateogory movieSearchList = new SeriesCateogory();
    /**
     * First-in first-out list of requested fetches. While gettingMovieList is true, index 0 is the
     * one being run.
     */
    List<DownloadItem> downloads = new ArrayList<>();
    /**
     * True from dequeueDownload until onMovieListDownloaded. It keeps a second task from starting
     * while one runs.
     */
    boolean gettingMovieList;
    /**
     * True until the category list first arrives. onMoviesListUpdate uses it to install the
     * category adapter once.
     */
    boolean catsListEmpty = true;
    /**
     * True once catInfoTimer has fired, which stops it from reposting. onItemSelected sets it
     * false again when it starts a new wait.
     */
    boolean dismissCatInfoLayout;
    DisplayMetrics metrics;
    /**
     * Read from the isTablet resource. On tablets the action bar is hidden, and it is hidden again
     * whenever the system bars come back.
     */
    boolean tabletSize;
    Utils checkUtils;
    RelativeLayout mainBack;
    private SearchView searchView;
    /**
     * Kept so that a second error does not stack another dialog while one is still showing.
     */
    AlertDialog errorDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The display metrics chosen here also decide the grid columns, the smart TV spacing and
        // the item layout used later by the adapter.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "onCreate: " + metrics.densityDpi + " " + metrics.density + " " + metrics.widthPixels + " " + metrics.heightPixels);

        UiModeManager uiModeManager = (UiModeManager) this.getSystemService(UI_MODE_SERVICE);

        // Smart TVs get activity_tv_series and other devices get activity_new_tv_series. getView
        // repeats the same test to pick the matching item layout.
        if (HomeActivity.isItSmartTv(uiModeManager, metrics.densityDpi))
            setContentView(R.layout.activity_tv_series);
        else
            setContentView(R.layout.activity_new_tv_series);

        tabletSize = getResources().getBoolean(R.bool.isTablet);
        if (tabletSize) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);



            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();

            // hideActionBar is called again on Lollipop and later; it acts only on tablets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                hideActionBar();
        } else {
            // Phones and TVs stay fullscreen and keep the screen on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        try {

            mainBack = findViewById(R.id.top_relative_layout);

            // The background image loads through Glide. While it loads, or if it fails, a plain
            // setting color stands in.
            Glide.with(this).load(R.drawable.player_selection_background).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBack.setBackground(resource);
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(TvSeriesActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    mainBack.setBackgroundColor(ContextCompat.getColor(TvSeriesActivity.this, R.color.colorSettingBackground));

                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } catch (Exception e) {
            // If Glide throws while the request is set up, the plain color is used instead.
            mainBack.setBackgroundColor(ContextCompat.getColor(TvSeriesActivity.this, R.color.colorSettingBackground));

            e.printStackTrace();
        }

        // The shared series list and categories are cleared so this screen starts empty, and the
        // first download fills them again.
        ChannelManager.seriesList.clear();
        ChannelManager.seriesCategories.clear();

        SeriesCateogory.clear();
        SeriesChannel.clear();

        execOncePlease = false;

        checkUtils = new Utils();
        searchView = findViewById(R.id.searchView1);
        setupSearchView();

        // The search view becomes visible 1.5 seconds after start.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.setVisibility(View.VISIBLE);
            }
        }, 1500);


        catsList = findViewById(R.id.cat_list);
        chanList = findViewById(R.id.vod_chan_list);
        sampleImg = findViewById(R.id.sample_img);
        vodText = findViewById(R.id.vod_movie);

        catsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {

                    indexIs = position;

                    // The first selection event only sets execOncePlease. After that, a selection
                    // while sampleImg is visible only moves the 500 ms wait forward; otherwise it
                    // shows sampleImg and starts catInfoTimer.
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

        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // Nothing opens without an active connection; a toast says so instead.
                    if (isNetworkAvailable()) {
                        SeriesCateogory cat = adapter.getCategory();
                        SeriesChannel drama = null;

                        // Looks up the clicked series in the same list the adapter draws for this
                        // category. An unloaded position leaves drama null, and nothing opens.
                        if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                            if (ChannelManager.getSeriesList().size() > position) {
                                drama = ChannelManager.getSeriesList().get(position);
                            }
                        } else {
                            if (cat.getVodChannels().size() > position) {
                                drama = cat.getVodChannels().get(position);
                            }
                        }

                        if (drama != null) {
                            // Stored in ChannelManager so the next screen can read the chosen
                            // series.
                            ChannelManager.setSeriesChannel(drama);

                            // Only series that report files open the detail screen, and their
                            // category is stored along with them.
                            if (drama.getHasFiles() > 0) {
                                ChannelManager.setSeriesCat(cat);

                                Log.d(TAG, "onItemClick: drama viva");
                                Intent intent = new Intent(TvSeriesActivity.this, TvSeriesDetailActivity.class);
                                startActivity(intent);
                            }
                        }

                    } else
                        Toast.makeText(TvSeriesActivity.this, "Please make sure that device is properly connected to network.", Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    e.printStackTrace();

                    // Any exception during the click is shown to the user as a toast with its
                    // message.
                    Toast.makeText(TvSeriesActivity.this, "e: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        if (!HomeActivity.isItSmartTv(uiModeManager, metrics.densityDpi)) {
                if (!tabletSize) {
                    // Phones at 480 dpi, that are neither smart TVs nor tablets, get four grid
                    // columns.
                    if (metrics.densityDpi == 480) {
                        chanList.setNumColumns(4);
                    }
                }
        }

        // On smart TVs the grid gets 15 px vertical spacing and a bottom margin of 15 density
        // units, which is 30 px at density 2, and the heading text grows to 25.
        if (HomeActivity.isItSmartTv(uiModeManager, metrics.densityDpi)) {
            chanList.setVerticalSpacing(15);
            vodText.setTextSize(25.0f);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chanList.getLayoutParams();
            params.bottomMargin = (int) (metrics.density * 15);
            chanList.setLayoutParams(params);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {

                        // The value is not used. Reading it does have one effect: for an unloaded
                        // position, getItem queues the page that holds it.
                        SeriesChannel channel = (SeriesChannel) adapter.getItem(position);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        catsList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Right on the category list moves focus to the first grid item. Returning false
                // still lets the list run its own key handling.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        try {

                            chanList.setSelection(0);
                            chanList.requestFocus();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return false;
            }
        });

        chanList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        try {

                            if (chanList != null) {

                                // Position modulo the column count (five, or four on 480 dpi
                                // phones) is the column, so with five, positions 0, 5, 10 and so
                                // on are the leftmost one. Pressing left there moves focus to the
                                // category list. Returning false keeps the default key handling.
                                int pos = chanList.getSelectedItemPosition() % chanList.getNumColumns();

                                Log.d(TAG, "onKey: " + pos);

                                if (pos == 0) {

                                    // searchView is made unfocusable first so focus goes to the
                                    // category list rather than the search field.
                                    searchView.setFocusable(false);
                                    catsList.requestFocus();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return false;
            }
        });

        // The first request, with no category, fetches the category list and then pages 0 to 1 of
        // the "*" category.
        downloadMovieList(null, 0, 1);

        destroying = false;

        // Starts the one-second timer loop.
        new Handler().postDelayed(timer, 1000);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 5000);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the navigation or fullscreen flag is cleared, the bars are hidden again
                // after 2 seconds. hideActionBar does nothing off tablets.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                        || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            hideActionBar();
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * Only tablets hide the action bar, and they do it through HomeActivity.
     */
    private void hideActionBar() {
        if (tabletSize)
            HomeActivity.hideActionBar(TvSeriesActivity.this);
    }

    /**
     * Clears the results under the lock, so a search task cannot add items while the list is being
     * emptied.
     */
    private void clearMovieSearchList() {
        synchronized (movieSearchList) {
            movieSearchList.clearVodChannels();
        }
    }

    /**
     * Runs on the download thread. A null result returns at once, and censored series are skipped.
     */
    private void updateMovieSearchList(Vector<SeriesChannel> chans, int no) {

        if (chans == null)
            return;

        synchronized (movieSearchList) {
            // Nor do the results of a search that started before the latest one was typed.
            if (no != searchNo)
                return;
            for (SeriesChannel m : chans) {

                if (!m.isCensored())
                    movieSearchList.addVodChannel(m);
            }
        }
    }

    private SeriesChannel getMovieSearchList(int id) {
        synchronized (movieSearchList) {
            // get throws for an index outside the current results.
            return movieSearchList.getVodChannels().get(id);
        }
    }

    private int sizeMovieSearchList() {
        synchronized (movieSearchList) {
            return movieSearchList.getVodChannels().size();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports that it is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void showProgress() {
    }

    void hideProgress() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode);

        hideProgress();

        // Request code 100 with no categories loaded starts the category download again. The
        // player opened by openPlayer uses request code 0, so it does not trigger this.
        if (requestCode == 100 && ChannelManager.getSeriesCategories().isEmpty())
            downloadMovieList(null, 0, 1);

        hideActionBar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed here and does nothing.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideProgress();

            // Back cancels any pending tune and the current download, then falls through to the
            // default handling. Cancel only sets a flag, so a running DownloadMovieList still
            // reports through onPostExecute.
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
     * One queued fetch: a category, where null means the category list, and a page range from
     * start to end.
     */
    class DownloadItem {
        public DownloadItem(SeriesCateogory cat, int start, int end) {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DownloadItem) {
                DownloadItem item = (DownloadItem) obj;

                // Two requests with no category are the same fetch. With one null and one not,
                // they differ.
                if (item.cat == null && cat == null) {
                    return true;
                } else if (item.cat == null || cat == null) {
                    return false;
                } else {

                    // The search flag and the id, compared ignoring case, must match. Then the
                    // start and end of the range decide. For example, two requests for pages 2 to
                    // 3 of "*" are equal, but a search and a browse of the same id are not.
                    if (item.cat.isSearch() != cat.isSearch())
                        return false;

                    if (!item.cat.getId().equalsIgnoreCase(cat.getId()))
                        return false;
                }

                if (item.start == start && item.end == end)
                    return true;
            }

            return false;
        }

        public SeriesCateogory cat;
        public int start, end;
    }

    /**
     * Queues a fetch and tries to start it. For example, typing "ab" starts a search at the head.
     * Typing "abc" adds a second search because the head is already running. Typing "abcd" then
     * matches that waiting second search and adds nothing, but the second search reads the newest
     * text when it runs.
     */
    public void downloadMovieList(SeriesCateogory cat, int start, int end) {
        DownloadItem item = new DownloadItem(cat, start, end);
        boolean exists = false;

        for (DownloadItem dl : downloads) {
            // A match blocks the new request, except when it is a search and the match is the head
            // that is already running, since that one has read its text already.
            if (dl.equals(item) && !(cat != null && cat.isSearch() && gettingMovieList && dl == downloads.get(0))) {
                exists = true;

                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }

        if (!exists)
            downloads.add(item);

        dequeueDownload();
    }

    /**
     * Runs only one download at a time. The head item stays in the queue while it runs, so
     * duplicate checks also match the running request, unless it is a search, which has read its
     * text already. onMovieListDownloaded removes the head and calls back here to start the next
     * one.
     */
    void dequeueDownload() {
        // Nothing starts while gettingMovieList is true, so the tasks run strictly one after
        // another in queue order.
        if (!downloads.isEmpty() && !gettingMovieList) {
            DownloadItem dl = downloads.get(0);
            gettingMovieList = true;

            if (currentDownloadTask != null) {
                // Cancelling the previous task only stops its retry loop.
                currentDownloadTask.Cancel();
            }

            Log.d(TAG, "dequeueDownload: ");

            // dl.cat is null for the category list, and start and end are page indexes, not item
            // indexes.
            currentDownloadTask = new DownloadMovieList(this, dl.cat, dl.start, dl.end);
            currentDownloadTask.execute();

            showProgress();
        }
    }

    @Override
    public void onDestroy() {
        // Set first so that callbacks still on their way return early in onMovieListDownloaded.
        destroying = true;

        if (currentDownloadTask != null)
            currentDownloadTask.cancel(true);

        currentDownloadTask = null;

        if (currentDownloadThread != null && currentDownloadThread.isAlive())
            currentDownloadThread.stop();

        currentDownloadThread = null;

        super.onDestroy();
    }

    /**
     * Runs one queued fetch off the UI thread. It refreshes the login token when needed, fetches
     * the category list or a page of series, or runs a search, and reports back through
     * onProgressUpdate and onPostExecute.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        TvSeriesActivity context;
        int start, end;
        SeriesCateogory cat;
        boolean canceled;

        final int searchNo;

        public DownloadMovieList(TvSeriesActivity context, SeriesCateogory cat, int start, int end) {

            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
            // Taken here, on the UI thread: a search typed before this task runs drops its results.
            this.searchNo = context.searchNo;
        }

        /**
         * Stops only the retry loop. onPostExecute still runs, so the queue still advances.
         */
        public void Cancel() {
            canceled = true;
        }

        @Override
        protected String doInBackground(String... args) {

            // Also set on the background thread; dequeueDownload has set it already.
            context.gettingMovieList = true;

            Log.d(TAG, "doInBackground: called movies");

            int fails;
            boolean retry;

            retry = false;
            fails = 0;
            do {
                // A new token is fetched on a retry, or when none is stored. A profile status of 0
                // means ready. Status 2 on a server that uses credentials gets one login and a
                // second profile check. Any other outcome returns null, and onPostExecute still
                // reports.
                if (retry || (StalkerThread.getAuth() == null)) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (profileStatus == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword())) {
                            return null;
                        }
                        profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                        if (profileStatus != 0)
                            return null;
                    } else if (profileStatus != 0)
                        return null;
                }

                // Search requests read the shared searchedMovie only now, and end is sent as the
                // search page. The results are added only if searchNo still matches.
                if (cat != null && cat.isSearch() && searchedMovie != null) {
                    Vector<SeriesChannel> result = StalkerProtocol.searchTvSeries(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(),
                            cat, end, searchedMovie);
                    updateMovieSearchList(result, searchNo);
                    return null;
                }

                // A search with only abcMovie set returns without a request.
                if (cat != null && cat.isSearch() && abcMovie != null)
                    return null;

                // With no category, the category list is fetched. A 403 retries with a new token,
                // up to three requests: fails 1 and 2 retry, and 3 stops.
                if (cat == null) {
                    Vector<SeriesCateogory> tvSeries = StalkerProtocol.getTvSeriesCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());

                    if (StalkerProtocol.getLastError() == 403) {
                        if (++fails < 3) {
                            retry = true;
                        } else
                            retry = false;
                    } else
                        retry = false;

                    if (!tvSeries.isEmpty()) {

                        ChannelManager.updateSeriesCategories(tvSeries, context);
                        // publishProgress makes onMoviesListUpdate run on the UI thread, so the
                        // categories can show before the first page of series arrives.
                        publishProgress(args);

                        // Only the "*" category has a page fetched here, from start to end, and
                        // the search stops at the first match.
                        for (SeriesCateogory c : tvSeries) {
                            Log.d(TAG, "doInBackground: " + c.getId());
                            if (c.getId().equalsIgnoreCase("*")) {

                                ChannelManager.updateSeriesList(StalkerProtocol.getSeriesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(),
                                        c, start, end));

                                break;
                            }
                        }
                    }
                } else {
                    // A given category has its pages, from start to end, fetched into
                    // ChannelManager.
                    ChannelManager.updateSeriesList(StalkerProtocol.getSeriesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(),
                            cat, start, end));
                }
            } while (retry && !canceled);

            return null;
        }

        @Override
        protected final void onProgressUpdate(String... progress) {
            // Runs on the UI thread after publishProgress.
            TvSeriesActivity.this.onMoviesListUpdate(cat);
        }

        @Override
        protected final void onPostExecute(String result) {
            // Runs for every outcome, the early returns included, which keeps the queue moving.
            context.onMovieListDownloaded(cat);
        }
    }

    /**
     * Called when Movie list is received
     */
    public void onMovieListDownloaded(SeriesCateogory list) {
        // After onDestroy the queue is left as it is and nothing is drawn.
        if (destroying)
            return;

        try {
            Log.d(TAG, "onMovieListDownloaded: movies");

            if (adapter == null) {
                Log.d(TAG, "onMovieListDownloaded: if movies");

                // With no category given, the grid starts on the "*" category, if it exists.
                if (list == null) {
                    list = SeriesCateogory.lookupCategoryByNumber("*");
                }

                if (list != null) {
                    Log.d(TAG, "onMovieListDownloaded: comes in else movies " + list.getChannels().size());
                    adapter = new MovieAdapter(this);
                    adapter.setCategory(list);
                    chanList.setAdapter(adapter);
                }
            } else {
                Log.d(TAG, "onMovieListDownloaded: else movies");

                // A finished search switches the grid to the results unless it already shows a
                // search. A browse result keeps the current category.
                if (list != null && list.isSearch() && !adapter.getCategory().isSearch())
                    adapter.setCategory(list);

                adapter.notifyDataSetChanged();

                // Below KitKat the adapter is set again and the selection is restored to the last
                // position given to getItemId. Newer versions only redraw.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                    int lastId = adapter.getLastId();
                    chanList.setAdapter(adapter);

                    chanList.setSelection(lastId);

                } else {
                    chanList.invalidate();
                }
            }

            // The head is removed only here, after its task finished, so duplicates of the running
            // request stay blocked until now.
            downloads.remove(0);
            gettingMovieList = false;

            hideProgress();

            // Read before the next task starts and resets it.
            int lastError = StalkerProtocol.getLastError();
            dequeueDownload();

            // An error from the finished request shows one dialog at a time, and dismissing that
            // dialog closes the activity.
            if (lastError != 0 && (errorDialog == null || !errorDialog.isShowing())) {
                // Protocol status 1 gets the account text; any other status gets the connection
                // text.
                if (Constants.stalkerProtocolStatus == 1) {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Account Expired");
                    errorDialog.setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");

                    errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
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
                } else {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Error");

                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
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
                }

                try {
                    // Failures to show the dialog are ignored.
                    errorDialog.show();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on download progress, after the category list is received
     */
    public void onMoviesListUpdate(SeriesCateogory list) {

        // The first call installs the category list adapter over ChannelManager's categories.
        // Later calls refresh the grid instead.
        if (catsListEmpty) {
            Log.d(TAG, "onMoviesListUpdate: called if");
            catsList.setAdapter(new CustomArrayAdapter5(this, ChannelManager.getSeriesCategories()));
            catsList.invalidate();

            catsListEmpty = false;
        } else {
            Log.d(TAG, "onMoviesListUpdate: called else");

            if (list == null) {
                list = SeriesCateogory.lookupCategoryByNumber("*");
            }

            // With no adapter, one is made for the given category or for "*". With an adapter, the
            // grid refreshes only while a download is running.
            if (adapter == null && list != null) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(list);
                chanList.setAdapter(adapter);

                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                if (list.isSearch() && !adapter.getCategory().isSearch())
                    adapter.setCategory(list);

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
     * Grid adapter over one category. It reports the server's total count, draws loaded series,
     * and for positions not yet loaded it queues the page that holds them and shows Loading...
     */
    class MovieAdapter extends BaseAdapter {
        private Context context;
        SeriesCateogory cat;
        /**
         * Last position given to getItemId, or -1 before that. Below KitKat it is used to restore
         * the selection after a refresh.
         */
        int lastId = -1;
        private LayoutInflater inflater;

        public MovieAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCategory(SeriesCateogory c) {
            cat = c;
        }

        public SeriesCateogory getCategory() {
            return cat;
        }

        public int getLastId() {
            return lastId;
        }

        /**
         * This is the server's total, not the number loaded, so the grid has cells for unloaded
         * items, and those cells draw as Loading...
         */
        public int getCount() {
            return cat.getTotalItems();
        }

        public Object getItem(int position) {
            // A negative position returns null without queueing anything.
            if (position < 0)
                return null;

            // Loaded items come from ChannelManager's series list for "*", and from the category's
            // own list otherwise.
            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                if (position >= ChannelManager.getSeriesList().size()) {
                    if (position >= cat.getTotalItems()) {
                        return ChannelManager.getSeriesList().get(position);
                    }
                } else {
                    return ChannelManager.getSeriesList().get(position);
                }
            } else {
                if (position >= cat.getVodChannels().size()) {
                    if (position >= cat.getTotalItems()) {
                        return cat.getVodChannels().get(position);
                    }
                } else {
                    return cat.getVodChannels().get(position);
                }
            }

            // item not loaded yet: request the page that holds it
            int start = position / cat.getMaxPageItems();

            // With 14 items per page, position 30 gives page 2 and queues pages 2 to 3. Positions
            // 28 to 41 all map to page 2, and downloadMovieList keeps only one such request.
            downloadMovieList(cat, start, start + 1);

            // Null means the item is still loading.
            return null;
        }

        public long getItemId(int position) {
            // Records the position for the selection restore done below KitKat.
            lastId = position;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Below KitKat the item is also read, which queues its page if it is not loaded.
                SeriesChannel chan = (SeriesChannel) getItem(lastId);
            }

            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Smart TVs use category_text_item94 and other devices use category_text_item93,
            // matching the screen layout chosen in onCreate.
            if (HomeActivity.isItSmartTv((UiModeManager) TvSeriesActivity.this.getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.category_text_item94, parent,false);
                }

                TextView label = convertView.findViewById(R.id.label);
                ImageView imageView = convertView.findViewById(R.id.vod_image);

                TextView pub_date = convertView.findViewById(R.id.pub_date);

                // For "*" the loaded series come from ChannelManager. A position past the loaded
                // ones but below the total queues its page and shows Loading... with an empty
                // date.
                if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                    if (position >= ChannelManager.getSeriesList().size()) {
                        if (position < cat.getTotalItems()) {
                            int start = position / cat.getMaxPageItems();
                            downloadMovieList(cat, start, start + 1);

                            label.setText("Loading...");
                            pub_date.setText("");

                        } else {
                            SeriesChannel chan = ChannelManager.getSeriesList().get(position);

                            label.setText(chan.channelName());

                            try {
                                // A publish date that is the text "null" shows as January 1970.
                                // Other dates go through Utils and then getPublishDay, and any
                                // exception leaves the old text in place.
                                if (chan.getPubDate().equals("null")) {
                                    pub_date.setText("January 1970");
                                } else {
                                    pub_date.setText(getPublishDay(checkUtils.getPublishDate(chan.getPubDate())));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // Picasso fits the poster to the image view and shows the
                                // placeholder until the poster loads. Errors are only logged.
                                Picasso.with(TvSeriesActivity.this).load(chan.logoUrl()).fit().placeholder(R.drawable.movies_pholder).into(imageView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {

                        SeriesChannel chan = ChannelManager.getSeriesList().get(position);

                        label.setText(chan.channelName());

                        try {
                            if (chan.getPubDate().equals("null")) {
                                pub_date.setText("January 1970");
                            } else {
                                pub_date.setText(getPublishDay(checkUtils.getPublishDate(chan.getPubDate())));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Picasso.with(TvSeriesActivity.this).load(chan.logoUrl()).fit().placeholder(R.drawable.movies_pholder).into(imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    // Other categories, searches included, read their own list with the same
                    // loading rule.
                    if (position >= cat.getVodChannels().size()) {
                        if (position < cat.getTotalItems()) {
                            int start = position / cat.getMaxPageItems();
                            downloadMovieList(cat, start, start + 1);

                            label.setText("Loading...");
                            pub_date.setText("");

                        } else {
                            SeriesChannel chan = cat.getVodChannels().get(position);

                            label.setText(chan.channelName());

                            try {
                                if (chan.getPubDate().equals("null")) {
                                    pub_date.setText("January 1970");
                                } else {
                                    pub_date.setText(getPublishDay(checkUtils.getPublishDate(chan.getPubDate())));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                Picasso.with(TvSeriesActivity.this).load(chan.logoUrl()).fit().placeholder(R.drawable.movies_pholder).into(imageView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {

                        SeriesChannel chan = cat.getVodChannels().get(position);

                        label.setText(chan.channelName());

                        try {
                            if (chan.getPubDate().equals("null")) {
                                pub_date.setText("January 1970");
                            } else {
                                pub_date.setText(getPublishDay(checkUtils.getPublishDate(chan.getPubDate())));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Picasso.with(TvSeriesActivity.this).load(chan.logoUrl()).fit().placeholder(R.drawable.movies_pholder).into(imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

            } else {

                // Phones and tablets fill their item layout in the same way as the TV branch
                // above.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.category_text_item93, parent,false);
                }

                TextView label = convertView.findViewById(R.id.label);
                ImageView imageView = convertView.findViewById(R.id.vod_image);

                TextView pub_date = convertView.findViewById(R.id.pub_date);
                ImageView movieLock = convertView.findViewById(R.id.movie_lock);

                if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                    if (position >= ChannelManager.getSeriesList().size()) {
                        if (position < cat.getTotalItems()) {
                            int start = position / cat.getMaxPageItems();
                            downloadMovieList(cat, start, start + 1);

                            label.setText("Loading...");
                            pub_date.setText("");

                        } else {
                            SeriesChannel chan = ChannelManager.getSeriesList().get(position);

                            label.setText(chan.channelName());

                            try {
                                if (chan.getPubDate().equals("null")) {
                                    pub_date.setText("January 1970");
                                } else {
                                    pub_date.setText(getPublishDay(checkUtils.getPublishDate(chan.getPubDate())));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                Picasso.with(TvSeriesActivity.this).load(chan.logoUrl()).fit().placeholder(R.drawable.movies_pholder).into(imageView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {

                        SeriesChannel chan = ChannelManager.getSeriesList().get(position);

                        label.setText(chan.channelName());

                        try {
                            if (chan.getPubDate().equals("null")) {
                                pub_date.setText("January 1970");
                            } else {
                                pub_date.setText(getPublishDay(checkUtils.getPublishDate(chan.getPubDate())));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Picasso.with(TvSeriesActivity.this).load(chan.logoUrl()).fit().placeholder(R.drawable.movies_pholder).into(imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    if (position >= cat.getVodChannels().size()) {
                        if (position < cat.getTotalItems()) {
                            int start = position / cat.getMaxPageItems();
                            downloadMovieList(cat, start, start + 1);

                            label.setText("Loading...");
                            pub_date.setText("");

                        } else {
                            SeriesChannel chan = cat.getVodChannels().get(position);

                            label.setText(chan.channelName());

                            try {
                                if (chan.getPubDate().equals("null")) {
                                    pub_date.setText("January 1970");
                                } else {
                                    pub_date.setText(getPublishDay(checkUtils.getPublishDate(chan.getPubDate())));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                Picasso.with(TvSeriesActivity.this).load(chan.logoUrl()).fit().placeholder(R.drawable.movies_pholder).into(imageView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {

                        SeriesChannel chan = cat.getVodChannels().get(position);

                        label.setText(chan.channelName());

                        try {
                            if (chan.getPubDate().equals("null")) {
                                pub_date.setText("January 1970");
                            } else {
                                pub_date.setText(getPublishDay(checkUtils.getPublishDate(chan.getPubDate())));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Picasso.with(TvSeriesActivity.this).load(chan.logoUrl()).fit().placeholder(R.drawable.movies_pholder).into(imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }

            }

            return convertView;
        }
    }

    /**
     * Runnable version of the category and page fetch done by DownloadMovieList, without the
     * search path or progress updates. It reports on the UI thread unless cancelled.
     */
    class MovieListDownloadThread implements Runnable {
        TvSeriesActivity context;
        SeriesCateogory cat;
        int start, end;
        boolean canceled;

        public void Cancel() {
            canceled = true;
        }

        public MovieListDownloadThread(TvSeriesActivity context, SeriesCateogory cat, int start, int end) {
            this.context = context;
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        public void run() {
            context.gettingMovieList = true;
            int fails;
            boolean retry;

            retry = false;
            fails = 0;
            do {
                if (retry || (StalkerThread.getAuth() == null)) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    // Here a failed login or profile check breaks out of the loop, and the result
                    // is then still reported.
                    if (profileStatus == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword()))
                            break;
                        profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                        if (profileStatus != 0)
                            break;
                    } else if (profileStatus != 0)
                        break;
                }

                if (cat == null) {
                    Vector<SeriesCateogory> tvSeries = StalkerProtocol.getTvSeriesCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());

                    // As in DownloadMovieList, a 403 on the category list retries up to three
                    // requests.
                    if (StalkerProtocol.getLastError() == 403) {
                        if (++fails < 3){
                            retry = true;
                        } else
                            retry = false;
                    } else
                        retry = false;

                    if (!tvSeries.isEmpty()) {

                        ChannelManager.updateSeriesCategories(tvSeries, context);

                        for (SeriesCateogory c : tvSeries) {
                            if (c.getId().equalsIgnoreCase("*")) {

                                ChannelManager.updateSeriesList(StalkerProtocol.getSeriesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(),
                                        c, start, end));

                                break;
                            }
                        }
                    }
                } else {
                        ChannelManager.updateSeriesList(StalkerProtocol.getSeriesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(),
                                cat, start, end));
                }
            } while (retry && !canceled);

            // A cancelled run skips the UI callback.
            if (canceled)
                return;

            context.runOnUiThread(new Runnable() {
                public void run() {
                    context.onMovieListDownloaded(cat);
                }
            });
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Empty text returns false. Otherwise the keyboard closes and focus leaves the field, and
        // onQueryTextChange has already started the search.
        if (query.isEmpty())
            return false;

        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

            searchChannel(query);
            searchView.clearFocus();
        } catch (Exception e) {
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {

        try {
            // Every text change starts a search. Returning false keeps the view's default
            // handling.
            onMainSearch(s, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search ....");

        try {
            // Platform view ids are looked up by name to change the magnifier icon and to hide and
            // shrink the close button. A missing view throws, and the exception is logged.
            int search_mag_icon_id = getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView mag_image = searchView.findViewById(search_mag_icon_id);
            mag_image.setImageResource(R.drawable.searchicon);

            int search_close_id = getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView close_image = searchView.findViewById(search_close_id);
            close_image.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            close_image.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The search plate background is made transparent, and its text is white with a grey hint.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        final View searchPlate = searchView.findViewById(id);

        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }

        if (searchPlate != null) {

            int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            final EditText searchSrcText = searchPlate.findViewById(searchTextId);

            if (searchSrcText != null) {
                searchSrcText.setTextColor(Color.WHITE);
                searchSrcText.setHintTextColor(Color.parseColor("#BDBDBD"));
            }

            try {
                // Sets the cursor drawable through reflection. Any failure leaves the default
                // cursor.
                Field cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
                cursorField.setAccessible(true);
                cursorField.set(searchSrcText, R.drawable.searchview_cursor_color); // custom cursor drawable for the search text
            } catch (Exception e) {
            }
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Gaining focus selects all of the text, so typing replaces the last query, and
                // opens the keyboard. Losing focus hands it to the grid.
                if (hasFocus) {
                    if (searchPlate != null) {
                        int searchTextId = searchPlate.getContext().getResources()
                                .getIdentifier("android:id/search_src_text", null, null);
                        EditText mSearchTextView = searchPlate.findViewById(searchTextId);
                        if (mSearchTextView != null)
                            mSearchTextView.selectAll();
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(v.findFocus(), 0);

                    boolean isFocus = !searchView.getQuery().toString().isEmpty();
                } else {

                    try {

                        chanList.requestFocus();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reposts itself every second until destroying is set, and does nothing else.
     */
    Runnable timer = new Runnable() {
        public void run() {
            if (destroying)
                return;

            if (!destroying)
                new Handler().postDelayed(timer, 1000);
        }
    };

    private void searchChannel(String searchKey) {
    }

    /**
     * Starts a search for the typed text inside the category now on screen.
     */
    public void onMainSearch(final String txt, final String abcsearch) {

        // Spaces are encoded, so "the office" is sent as "the%20office".
        searchedMovie = txt.replaceAll(" ", "%20");
        abcMovie = abcsearch;
        // The search takes the id, title and alias of the category on screen, so the adapter must
        // exist by now. onQueryTextChange catches the exception if it does not.
        SeriesCateogory cat = adapter.getCategory();

        // Raising searchNo before clearing makes any task still running for an older search drop
        // its results.
        searchNo++;
        clearMovieSearchList();

        movieSearchList.setIds(cat.getId(), cat.getTitle(), cat.getAlias());
        movieSearchList.setSearch(true);
        // Page range 0 to 0; for searches, end is the page that gets sent.
        downloadMovieList(movieSearchList, 0, 0);
    }

    @Override
    public void onApplyPin(String pin) {

        // Only the matching parental password plays. Any other PIN just clears the pending series.
        if (pin.equalsIgnoreCase(StalkerProtocol.getParentPassword())) {

            if (waitPinChannel.useCustomProtocol()) {
                showProgress();
                // Custom protocol: the last space-separated word of the stream url becomes the
                // command, and the play URL is resolved on a new thread. waitPinChannel stays set
                // on this path.
                String[] params = waitPinChannel.streamUrl().split(" ");
                new Thread(new AsyncTuneRunnable(this, params[params.length - 1], waitPinChannel)).start();
                return;
            } else
                openPlayer(waitPinChannel.streamUrl(), waitPinChannel.getActors(), waitPinChannel.logoUrl(), waitPinChannel.channelName(), 0);
        }

        // A direct play and a wrong PIN both clear the pending series.
        waitPinChannel = null;
    }

    @Override
    public void onCancelPin() {
        waitPinChannel = null;
    }

    /**
     * Resolves a play URL for one series on a worker thread, refreshing the token as
     * DownloadMovieList does, and then hands the URL to asyncTune on the UI thread unless
     * cancelled.
     */
    class AsyncTuneRunnable implements Runnable {
        TvSeriesActivity context;
        String cmd;
        SeriesChannel channel;
        String streamUrl;
        boolean canceled;

        public AsyncTuneRunnable(TvSeriesActivity context, String cmd, SeriesChannel c) {
            this.context = context;
            this.cmd = cmd;
            channel = c;
        }

        public void Cancel() {
            canceled = true;
        }

        public void run() {
            streamUrl = "";
            boolean retry;
            int fails = 0;

            retry = false;
            fails = 0;
            do {
                if (retry || (StalkerThread.getAuth() == null)) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (profileStatus == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword()))
                            break;
                        profileStatus = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                        if (profileStatus != 0)
                            break;
                    } else if (profileStatus != 0)
                        break;
                }

                // The default path is /media/ followed by the channel number and .mpg. A stream
                // url without an http, https, rtmp or rtsp scheme is used as the path itself.
                String path = "/media/" + channel.channelNumber() + ".mpg";
                String selectedSerie = channel.getSelectedSerie();

                if (!channel.streamUrl().startsWith("http://")
                        && !channel.streamUrl().startsWith("https://")
                        && !channel.streamUrl().startsWith("rtmp://")
                        && !channel.streamUrl().startsWith("rtsp://")) {
                    path = channel.streamUrl();
                }

                String command = "";

                // The selected episode is sent with the path, and the command is empty.
                streamUrl = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), path, selectedSerie, command);
                // A 403 retries once with a new token, so there are two requests at most.
                if (StalkerProtocol.getLastError() == 403) {
                    if (++fails < 2) {
                        retry = true;
                    } else
                        retry = false;
                } else
                    retry = false;
            } while (retry && !canceled);

            if (canceled)
                return;

            context.runOnUiThread(new Runnable() {
                public void run() {
                    context.asyncTune(channel, streamUrl);
                }
            });
        }
    }

    /**
     * Runs on the UI thread with the resolved URL.
     */
    public void asyncTune(SeriesChannel channel, String url) {
        // Any error left by the last protocol call shows a cannot-play dialog instead of the
        // player. Both status branches show the same text.
        if (StalkerProtocol.getLastError() != 0) {

            AlertDialog alertDialog;
            if (Constants.stalkerProtocolStatus == 1) {

                alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Cannot Play at this time. please try later.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
            } else {

                alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Error");

                alertDialog.setMessage("Cannot Play at this time. please try later.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
            }

            try {
                alertDialog.show();
            } catch (Exception e) {
            }

            return;
        }

        // A null or empty resolved URL falls back to the series' own stream url.
        if (url == null || url.isEmpty()) {
            url = channel.streamUrl();
        }

        Log.d("Orin", "go to player...");
        openPlayer(url, channel.getActors(), channel.logoUrl(), channel.channelName(), 0);
    }

    @Override
    public void onCancelSerie() {

    }

    @Override
    public void onOpenSerie(String url) {

    }

    /**
     * Search from a listener. The text is used as given, without space encoding, and page range 1
     * to 1 of the search category is queued.
     */
    @Override
    public void onSearch(String search, String abc) {

        searchedMovie = search;
        abcMovie = abc;

        SeriesCateogory cat = adapter.getCategory();

        searchNo++;
        clearMovieSearchList();

        movieSearchList.setIds(cat.getId(), cat.getTitle(), cat.getAlias());
        movieSearchList.setSearch(true);

        downloadMovieList(movieSearchList, 1, 1);
    }

    /**
     * True while a queued download is running.
     */
    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    @Override
    public void onSearchDone() {
    }

    /**
     * Day, month and year without leading zeros, used for both of the dates compared.
     */
    public static final String DATE_FORMAT = "d/M/yyyy";

    private String getPublishDay(String date) {

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String currentDate = (sdf.format(cal.getTime()));
        long days = 0;

        // Days between the publish date and today, both written in DATE_FORMAT.
        days = checkUtils.getDaysBetweenDates(date, currentDate);

        // 0 gives Today and 1 gives Yesterday. Values from 2 to 7 give Last Week. Anything else,
        // negatives included, shows the month and year of the date, so a date ten days back shows
        // that month's name and year.
        if (days == 0) {
            return "Today";
        } else if (days == 1) {
            return "Yesterday";
        } else if (days == 2 || days == 3 || days == 4 || days == 5 || days == 6 || days == 7) {
            return "Last Week";
        } else {
            try {
                SimpleDateFormat month_date = new SimpleDateFormat("MMMM yyyy");


                Date dt = new SimpleDateFormat(DATE_FORMAT).parse(date);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(dt);

                return month_date.format(cal2.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                // A date that cannot be parsed shows the word month.
                return "month";
            }
        }
    }

    /**
     * Sends url, description, logo and name as extras to PlayerActivity. The result comes back to
     * onActivityResult with the given request code.
     */
    protected void openPlayer(String url, String summary, String logo, String name, int requestCode) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("description", summary);
        intent.putExtra("logo", logo);
        intent.putExtra("name", name);

        startActivityForResult(intent, requestCode);
    }


}
