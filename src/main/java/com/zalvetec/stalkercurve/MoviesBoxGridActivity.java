/*
 * Runs a video-on-demand browser: a category list beside a paged grid of titles, with a search box
 * and a PIN check for locked categories. Each fetch request becomes a DownloadItem in the FIFO
 * queue downloads, and dequeueDownload starts the head item only when no fetch is running. A
 * DownloadMovieList task signs in if needed and fetches categories, a page of titles or search
 * results. Its onPostExecute calls onMovieListDownloaded, which removes the head, refreshes the
 * grid and starts the next item. The grid adapter reports the server's total count and queues a
 * page download whenever it reaches a position that is not loaded yet. The gettingMovieList flag,
 * the adapter and the searchedMovie and abcMovie fields are shared between the UI thread and the
 * background task, while movieSearchList is guarded by its own monitor.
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

public class MoviesBoxGridActivity extends Activity implements PinListener, SearchView.OnQueryTextListener {


    final String TAG = "MoviesBoxGridActivity";
    ListView catsList;
    TextView vodText;
    ImageView sampleImg;
    /**
     * Stays false until the category list reports its first selection. That first event only sets
     * it, so no category load starts from it.
     */
    boolean execOncePlease;
    /**
     * Uptime in milliseconds of the latest category selection. catInfoTimer loads a category only
     * once 500 ms have passed since this value.
     */
    long lastCatShowing;
    /**
     * Set false when a poll chain of catInfoTimer starts and true when that chain loads a
     * category. While it is false and the 500 ms have not passed, the timer posts itself again.
     */
    boolean dismissCatInfoLayout;
    Utils checkUtils;
    boolean tabletSize;
    /**
     * True from the moment dequeueDownload starts the head of downloads until
     * onMovieListDownloaded removes it. While it is set, dequeueDownload starts nothing, so at
     * most one queued fetch runs at a time.
     */
    boolean gettingMovieList;
    /**
     * The task for the current head of the queue. Its Cancel only sets a flag that ends its retry
     * loop; the request in flight still finishes.
     */
    DownloadMovieList currentDownloadTask;
    Thread currentDownloadThread;
    /**
     * One reused category object that holds search results. The background task adds to it while
     * the UI thread reads it, so every access goes through the synchronized helpers below.
     */
    VodCategory movieSearchList = new VodCategory();
    private SearchView searchView;
    /**
     * Position of the most recently selected category, which catInfoTimer uses to pick from
     * ChannelManager.getVodCategories().
     */
    int indexIs;
    /**
     * Search text with spaces encoded as %20. DownloadMovieList reads it when it runs, not when it
     * is queued.
     */
    String searchedMovie = null;
    /**
     * Second search input, handed to pickVod. The task uses it only when searchedMovie is null.
     */
    String abcMovie = null;
    // Counts the searches typed: a search task that started before the latest drops its results.
    volatile int searchNo;
    DisplayMetrics metrics;
    /**
     * The error dialog currently shown, if any. onMovieListDownloaded creates no second one while
     * this one is showing.
     */
    AlertDialog errorDialog = null;

    /**
     * Unpadded day/month/year pattern. getPublishDay uses it both to format today's date and to
     * parse a title's published date, so both strings must follow it.
     */
    public static final String DATE_FORMAT = "d/M/yyyy";


    GridView chanList;
    /**
     * FIFO queue of pending fetches. The head is the fetch in progress while gettingMovieList is
     * set, and it stays in the list until onMovieListDownloaded removes it.
     */
    List<DownloadItem> downloads = new ArrayList<>();
    MovieAdapter adapter;


    /**
     * Set in onDestroy. It stops the timer from posting itself again and makes
     * onMovieListDownloaded ignore results that arrive late.
     */
    boolean destroying;
    boolean catsListEmpty = true;
    /**
     * Posts itself again every 1000 ms until destroying is set.
     */
    Runnable timer = new Runnable() {
        public void run() {
            if(!destroying) {
                new Handler().postDelayed(timer, 1000);
            }
        }
    };
    /**
     * A background stream-URL lookup that the back key cancels.
     */
    AsyncTuneRunnable asyncTuneThread;
    /**
     * Channel waiting for a PIN. onApplyPin and onCancelPin read it and then clear it.
     */
    VodChannel waitPinChannel;

    RelativeLayout mainBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Display density picks the layout: the TV layout when HomeActivity.isItSmartTv accepts
        // the UI mode service and this dpi, otherwise the box layout.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int device_dpi= metrics.densityDpi;
        Log.d(TAG, "onCreate: "+device_dpi);
        if (HomeActivity.isItSmartTv(((UiModeManager)getSystemService(UI_MODE_SERVICE)),device_dpi)) {
            setContentView(R.layout.activity_movies_tv_grid);
        } else {
            setContentView(R.layout.activity_movies_box_grid);
        }

        mainBackLayout = findViewById(R.id.top_relative_layout);
        try {
            // Glide loads the background asynchronously. The solid setting color is shown while it
            // loads and if it fails, and the catch block applies the same color if the request
            // itself throws.
            Glide.with(this).load(R.drawable.player_selection_background).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    mainBackLayout.setBackground(resource);
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    mainBackLayout.setBackgroundColor(ContextCompat.getColor(MoviesBoxGridActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    mainBackLayout.setBackgroundColor(ContextCompat.getColor(MoviesBoxGridActivity.this, R.color.colorSettingBackground));
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }catch (Exception e){
            mainBackLayout.setBackgroundColor(ContextCompat.getColor(MoviesBoxGridActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }

        tabletSize = getResources().getBoolean(R.bool.isTablet);

        // Both branches make the window fullscreen. Tablets also hide the action bar, and other
        // devices keep the screen on.
        if (tabletSize) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            hideActionBar();
        } else {
            this.getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

        checkUtils=new Utils();



        execOncePlease = false;

        // Empties the static lists shared through ChannelManager, VodCategory and VodChannel each
        // time the screen is created, so data from an earlier visit is not shown.
        ChannelManager.movieList.clear();
        ChannelManager.vodCategories.clear();
        VodCategory.clear();
        VodChannel.clear();

        searchView = findViewById(R.id.searchView1);
        setupSearchView();

        // The search box becomes visible 1.5 seconds after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.setVisibility(View.VISIBLE);
            }
        }, 1500);

        catsList = findViewById(R.id.cat_list);
        chanList = findViewById(R.id.vod_chan_list);
        vodText = findViewById(R.id.vod_movie);
        sampleImg = findViewById(R.id.sample_img);
        // On non-TV devices that are not tablets, a 480 dpi screen gets a four-column grid. Every
        // other device keeps the column count from its layout.
        if (!HomeActivity.isItSmartTv(((UiModeManager)getSystemService(UI_MODE_SERVICE)),device_dpi)) {

            if(tabletSize){

            }else{
                if(device_dpi == 480){
                    chanList.setNumColumns(4);
                }
            }
        }

        // TV tuning. The bottom margin is 15 density-independent units converted to pixels, so a
        // density of 2.0 gives 30 px. The cast requires the grid's parent to be a LinearLayout.
        if (HomeActivity.isItSmartTv(((UiModeManager)getSystemService(UI_MODE_SERVICE)),device_dpi)) {
            chanList.setVerticalSpacing(15);
            vodText.setTextSize(25);
            float bottomMarginPx = 15 * metrics.density;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chanList.getLayoutParams();
            params.bottomMargin = (int)bottomMarginPx;
            chanList.setLayoutParams(params);
        }

        // Selection only records the position and the time. If sampleImg is hidden, no poll is
        // running, so one is started and sampleImg is shown. If sampleImg is visible, a poll is
        // already running and only its 500 ms window is pushed forward. Three selections 200 ms
        // apart therefore load only the last category, 500 ms after it.
        catsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                try {
                    indexIs = position;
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
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Items not loaded yet are ignored, because their position is beyond the loaded list. For
        // the "*" category outside search, titles come from ChannelManager's movie list; for every
        // other category they come from the category's own list.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    if(isNetworkAvailable()){
                        VodCategory cat = adapter.getCategory();
                        VodChannel ch = null;

                        if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                            if (ChannelManager.getMovieList().size() <= position)
                                return;

                            ch = ChannelManager.getMovieList().get(position);
                        } else {
                            if (cat.getVodChannels().size() <= position)
                                return;

                            ch = cat.getVodChannels().get(position);
                        }
                        if(ch!= null){
                            // The chosen title goes through ChannelManager to the next screen. A
                            // title with files goes to the files detail screen, which also gets
                            // the category. A title with series goes to the series detail screen.
                            // Any other title opens the single-movie screen.
                            ChannelManager.setVodChannel(ch);

                            if(ch.getHasFiles() > 0){
                                ChannelManager.setVodCat(cat);
                                Intent intent = new Intent(MoviesBoxGridActivity.this, MoviesVivaDramaDetailActivity.class);
                                startActivity(intent);
                                return;
                            }

                            if (ch.getSeries() != null && ch.getSeries().size() > 0) {
                                Intent intent = new Intent(MoviesBoxGridActivity.this, MoviesDramaDetailActivity.class);
                                startActivity(intent);
                                return;
                            }

                            Intent intent = new Intent(MoviesBoxGridActivity.this, MoviesSingleActivity.class);
                            startActivity(intent);

                        }

                    }
                    else{
                        Toast.makeText(MoviesBoxGridActivity.this,"Please make sure that device is properly connected to network.",Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(MoviesBoxGridActivity.this,"e: "+e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
                }

            }
        });
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                }
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        }
        // Pressing right on the category list moves focus to the first grid cell. Returning false
        // lets the list handle the key as well.
        catsList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event.getAction() == KeyEvent.ACTION_DOWN) )
                {
                    try {
                        chanList.setSelection(0);
                        chanList.requestFocus();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        chanList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (event.getAction() == KeyEvent.ACTION_DOWN) )
                {
                    try {
                        if(chanList != null){
                            // Position modulo the column count (five, or four on 480 dpi phones) is
                            // the column; only column 0 hands focus back to the category list on
                            // left.
                            int selectedPos = chanList.getSelectedItemPosition() % chanList.getNumColumns();
                            Log.d(TAG, "onKey: "+selectedPos);
                            if(selectedPos == 0){
                                searchView.setFocusable(false);
                                catsList.requestFocus();
                            }
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        // With no categories cached, a null item is queued, meaning categories plus the first page
        // of "*". Otherwise the lists are built from the cache and onMovieListDownloaded(null)
        // refreshes the grid.
        if( ChannelManager.getVodCategories().isEmpty() ){
            downloadMovieList(null, 0, 1);
        }
        else{
            catsList.setAdapter(new CustomArrayAdapter1(this, ChannelManager.getVodCategories()));
            catsList.invalidate();
            catsListEmpty = false;
            VodCategory foundCat = VodCategory.lookupCategoryByNumber("*");
            if( foundCat != null ) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(foundCat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            }

            onMovieListDownloaded(null);
        }

        destroying = false;
        new Handler().postDelayed(timer, 1000);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 5000);



        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) ==0 || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) ==0){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 2000);

                }
            }
        });


    }


    private void hideActionBar(){
        if(tabletSize) {
            HomeActivity.hideActionBar(MoviesBoxGridActivity.this);
        }
    }


    /**
     * Shows a PIN dialog for a locked category. A matching PIN attaches the category to the
     * adapter and queues its first page under the same rule catInfoTimer uses, then closes the
     * dialog. An empty field or a wrong PIN shows a toast and leaves the dialog open.
     */
    public void showLockDialog(VodCategory cat) {

        try {
            final Dialog lockDialog = new Dialog(MoviesBoxGridActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.lock_dialog, null);

            final EditText reqET = layout.findViewById(R.id.lock_et);
            Button ok = layout.findViewById(R.id.lock_ok_button);
            Button cancel = layout.findViewById(R.id.lock_cancel_button);

            lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            lockDialog.setContentView(layout);

            try {
                lockDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!reqET.getText().toString().equals("") && !reqET.getText().toString().isEmpty()) {
                        if (StalkerProtocol.getParentPassword().equals(reqET.getText().toString())) {

                            if (adapter == null) {
                                adapter = new MovieAdapter(MoviesBoxGridActivity.this);
                            }
                            adapter.setCategory(cat);

                            // A first page is queued when fewer than one page (getMaxPageItems) is
                            // loaded. Other categories also qualify when their total is still 0.
                            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                                if (ChannelManager.getMovieList().size() < cat.getMaxPageItems())
                                    downloadMovieList(cat, 0, 1);
                            } else {
                                if (cat.getTotalItems() == 0 || cat.getVodChannels().size() < cat.getMaxPageItems())
                                    downloadMovieList(cat, 0, 1);
                            }
                            adapter.notifyDataSetChanged();
                            chanList.setAdapter(adapter);
                            if(lockDialog.isShowing()){
                                lockDialog.dismiss();
                            }
                        } else {
                            Toast.makeText(MoviesBoxGridActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(MoviesBoxGridActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(lockDialog.isShowing()){
                        lockDialog.dismiss();
                    }
                }
            });
            lockDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when an active network exists and reports that it is connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() )
            return true;
        else
            return false;
    }



    /**
     * The search key focuses the search box. The two blue keys from Constants toggle its focus.
     * Back cancels a pending URL lookup and the current fetch and then falls through to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        if( keyCode == KeyEvent.KEYCODE_SEARCH )
        {
            searchView.requestFocus();
            return (true);
        }
        if(keyCode == Constants.blueKeyCode || keyCode == Constants.blueKeyCode2){
            if(searchView != null){
                if(searchView.hasFocus()){
                    searchView.clearFocus();
                }else{
                    searchView.requestFocus();
                }
            }
            return (true);
        }

        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            hideProgress();
            if( asyncTuneThread != null ) {
                asyncTuneThread.Cancel();
                asyncTuneThread = null;
            }
            // The head item stays in downloads. The task's onPostExecute still runs and removes
            // it, unless the activity is being destroyed.
            if( currentDownloadTask != null ) {
                currentDownloadTask.Cancel();
                currentDownloadTask = null;
            }
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Called on the UI thread with the URL that AsyncTuneRunnable resolved. Any nonzero last
     * protocol error shows the same error dialog from either branch and stops. Otherwise an empty
     * uri falls back to ch.streamUrl(), and the player opens with request code 0.
     */
    public void asyncTune(VodChannel ch, String uri) {
        if (StalkerProtocol.getLastError() != 0)
        {
            AlertDialog errorDialog;
            if( Constants.stalkerProtocolStatus == 1 ){
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Error");
                errorDialog.setMessage("Cannot Play at this time. please try later.");
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new Dialog.OnClickListener() {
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
            else{
                errorDialog = new AlertDialog.Builder(this).create();
                errorDialog.setTitle("Error");
                errorDialog.setMessage("Cannot Play at this time. please try later.");
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new Dialog.OnClickListener() {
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

        if( uri == null || uri.isEmpty() )
            uri = ch.streamUrl();

        Log.d("Bala", "go to player...");
        openPlayer(uri, ch.getActors(), ch.logoUrl(), ch.channelName(), 0);
    }

    /**
     * Resolves a playable URL for a channel off the UI thread and passes the result back to
     * asyncTune on the UI thread unless it was canceled.
     */
    class AsyncTuneRunnable implements Runnable {
        boolean canceled;
        MoviesBoxGridActivity context;
        VodChannel ch;
        String cmd;
        String streamUrl;

        public AsyncTuneRunnable(MoviesBoxGridActivity context, String cmd, VodChannel ch) {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        public void Cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            streamUrl = "";
            int retryCount = 0;
            boolean retryNow = false;
            // A profile result of 2 with stored credentials triggers a login and a second profile
            // fetch. Any other nonzero result, or a failed login, breaks out with streamUrl still
            // empty, and asyncTune then decides what to show.
            do {
                // re-authenticate on retry or when no token is present yet
                if (retryNow || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);

                    int res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (res == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean ok = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if (!ok || StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context) != 0)
                            break;
                    } else if (res != 0)
                        break;
                }

                // Absolute http, https, rtmp or rtsp stream URLs are replaced by a path built from
                // the channel number. Any other stream URL is passed to createVodTmpUrl unchanged.
                String movieUrl = "/media/" + ch.channelNumber() + ".mpg";
                String selectedSerie = ch.getSelectedSerie();

                if (!ch.streamUrl().startsWith("http://") && !ch.streamUrl().startsWith("https://") &&
                        !ch.streamUrl().startsWith("rtmp://") && !ch.streamUrl().startsWith("rtsp://")) {
                    movieUrl = ch.streamUrl();
                }

                streamUrl = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), movieUrl , selectedSerie, "");
                // At most two attempts: the first 403 raises retryCount to 1, which is below 2, so
                // the loop retries. A second 403 raises it to 2, which ends the loop.
                if (StalkerProtocol.getLastError() == 403 && (++retryCount) < 2)
                    retryNow = true;
                else
                    retryNow = false;
            } while (retryNow && !canceled);

            // A canceled lookup reports nothing, so no player opens.
            if( canceled )
                return;
            context.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    context.asyncTune(ch, streamUrl);
                }
            });
        }
    }


    private void clearMovieSearchList() {
        synchronized( movieSearchList ) {
            movieSearchList.clearVodChannels();
        }
    }

    /**
     * Keeps only the results of the newest search: the number is checked under the same lock that
     * clearMovieSearchList takes, so a newer search cannot clear the list in the middle of adding.
     * Censored titles are never added.
     */
    private void updateMovieSearchList(Vector<VodChannel> vodChannels, int no) {
        if( vodChannels == null )
            return;
        synchronized( movieSearchList ) {
            if( no != searchNo )
                return;
            for( VodChannel ch : vodChannels ) {
                if(!ch.isCensored())
                    movieSearchList.addVodChannel(ch);
            }
        }
    }

    /**
     * The index is not bounds-checked, so callers must stay below sizeMovieSearchList().
     */
    private VodChannel getMovieSearchList(int i) {
        synchronized( movieSearchList ) {
            return movieSearchList.getVodChannels().get(i);
        }
    }

    private int sizeMovieSearchList() {
        synchronized( movieSearchList ) {
            return movieSearchList.getVodChannels().size();
        }
    }


    /**
     * Only request code 100 causes a refetch, and only when the category cache is empty. The
     * player is started with code 0, which is ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode);
        hideProgress();
        if( requestCode == 100 ) {
            if( ChannelManager.getVodCategories().isEmpty() )
                downloadMovieList(null, 0, 1);
        }
    }

    /**
     * Queues a fetch of pages start..end for cat, where a null cat means "categories plus the
     * first page of the * category". A request equal to one already queued (including the one
     * running, unless it is a search, which has read its text already) is not added again.
     */
    public void downloadMovieList(VodCategory cat, int start, int end) {
        DownloadItem check = new DownloadItem(cat, start, end);
        boolean found = false;
        for (DownloadItem it: downloads) {
            // A search request is re-queued while a search is running at the head, because the
            // running one already read the old text; a duplicate anywhere else in the queue is
            // skipped.
            if( it.equals(check) && !(cat != null && cat.isSearch() && gettingMovieList && it == downloads.get(0)) ) {
                found = true;
                Log.d("downloads", "found same download item "+start+" "+end);
                break;
            }
        }
        if(!found)
            downloads.add(check);

        dequeueDownload();
    }

    /**
     * Starts the head item only when nothing is running. The head is not removed here, so
     * downloadMovieList's duplicate check still sees it while it runs.
     */
    void dequeueDownload() {
        if( !downloads.isEmpty() && !gettingMovieList ) {
            DownloadItem item = downloads.get(0);
            gettingMovieList = true;
            if( currentDownloadTask != null ) {
                currentDownloadTask.Cancel();
            }
            currentDownloadTask = new DownloadMovieList(this, item.cat, item.start, item.end);
            currentDownloadTask.execute();
            showProgress();
        }
    }

    /**
     * cancel(true) on the AsyncTask stops its onPostExecute from running, and destroying makes any
     * result that still arrives a no-op.
     */
    @Override
    public void onDestroy() {
        destroying = true;
        if( currentDownloadTask != null )
            currentDownloadTask.cancel(true);
        currentDownloadTask = null;
        if( currentDownloadThread != null && currentDownloadThread.isAlive() )
            currentDownloadThread.stop();
        currentDownloadThread = null;
        super.onDestroy();
    }

    /**
     * Completion step for the head of the queue, on the UI thread. It creates the adapter on first
     * use, showing "*" when cat is null. It switches to the search category only when a search
     * result arrives while the grid shows something else. Then it removes the head, clears the
     * busy flag and starts the next item.
     */
    public void onMovieListDownloaded(VodCategory cat )
    {
        if( destroying )
            return;

        try {
            if (adapter == null) {
                if (cat == null)
                    cat = VodCategory.lookupCategoryByNumber("*");
                if (cat != null) {
                    adapter = new MovieAdapter(this);
                    adapter.setCategory(cat);
                    chanList.setAdapter(adapter);
                }
            } else {
                if (cat != null && cat.isSearch() && !adapter.getCategory().isSearch()) {
                    adapter.setCategory(cat);
                }
                adapter.notifyDataSetChanged();
                // Before KitKat the adapter is set again and the selection is restored to the last
                // position the grid asked for. Later releases only redraw.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    int idx = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(idx);
                }
                else{
                    chanList.invalidate();
                }
            }
            downloads.remove(0);
            gettingMovieList = false;
            hideProgress();
            // Read before the next task starts and resets it.
            int lastError = StalkerProtocol.getLastError();
            dequeueDownload();

            // Dismissing either dialog closes the activity. The account message is used when
            // stalkerProtocolStatus is 1, the connection message otherwise.
            if( lastError != 0 ){
                if( errorDialog != null && errorDialog.isShowing() ) {
                    return;
                }
                if( Constants.stalkerProtocolStatus == 1 ){
                    errorDialog = new AlertDialog.Builder(MoviesBoxGridActivity.this).create();
                    errorDialog.setTitle("Account Expired");
                    errorDialog.setMessage("Please contact your provider.\nOR "+
                            "\nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            MoviesBoxGridActivity.this.finish();
                        }
                    });
                }
                else{
                    errorDialog = new AlertDialog.Builder(MoviesBoxGridActivity.this).create();
                    errorDialog.setTitle("Error");
                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\nOR "+
                            "\nExit dialog and go to servers option. and connect to your server again.");
                    errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            MoviesBoxGridActivity.this.finish();
                        }
                    });
                }
                try {
                    errorDialog.show();
                }
                catch(Exception e){
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return;
    }

    /**
     * Runs through publishProgress after categories are saved, before the first page arrives. The
     * first call only fills the category list. Later calls create the grid adapter, or refresh it
     * while a fetch is running.
     */
    public void onMoviesListUpdate(VodCategory cat) {
        if( catsListEmpty ) {
            catsList.setAdapter(new CustomArrayAdapter1(this, ChannelManager.getVodCategories()));
            catsList.invalidate();
            catsListEmpty = false;
        } else {
            if (cat == null)
                cat = VodCategory.lookupCategoryByNumber("*");
            if (adapter == null && cat != null ) {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList) {
                if (cat.isSearch() && !adapter.getCategory().isSearch()) {
                    adapter.setCategory(cat);
                }
                adapter.notifyDataSetChanged();
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    int idx = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(idx);
                } else {
                    chanList.invalidate();
                }
            }
        }
    }

    /**
     * Runs one queued fetch. Authentication failures and finished searches return early, yet
     * onPostExecute still runs, so the queue always advances.
     */
    class DownloadMovieList extends AsyncTask<String, String, String> {
        boolean canceled;
        MoviesBoxGridActivity context;
        VodCategory cat;
        int start, end;

        public void Cancel() {
            canceled = true;
        }

        final int searchNo;

        public DownloadMovieList(MoviesBoxGridActivity context, VodCategory cat, int start, int end) {
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
            // Taken here, on the UI thread: a search typed before this task runs drops its results.
            this.searchNo = context.searchNo;
        }

        @Override
        protected String doInBackground(String... params) {
            context.gettingMovieList = true;

            int retryCount = 0;
            boolean retryNow = false;
            // Continuing means retrying: a 403 while fetching categories repeats the loop with a
            // fresh token, and so does an empty result.
            do {
                // re-authenticate on retry or when no token is present yet
                if (retryNow || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (res == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean ok = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if (!ok)
                            return null;
                        res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                        if (res != 0)
                            return null;
                    } else if (res != 0)
                        return null;
                }
                // Both search branches read the activity's current text when the task runs, pass
                // the task's searchNo so stale results are dropped, and return without retrying.
                if ( cat != null && cat.isSearch() && context.searchedMovie != null) {
                    Vector<VodChannel> vodChannels = StalkerProtocol.searchVod(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, end, context.searchedMovie);

                    context.updateMovieSearchList(vodChannels, searchNo);

                    return null;
                }
                if ( cat != null && cat.isSearch() && context.abcMovie != null) {
                    Vector<VodChannel> vodChannels = StalkerProtocol.pickVod(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, end, context.abcMovie);

                    context.updateMovieSearchList(vodChannels, searchNo);

                    return null;
                }
                if (cat == null) {
                    Vector<VodCategory> vodCategory = StalkerProtocol.getVodCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                    // At most three attempts: retryCount values 1 and 2 retry, and 3 stops. An
                    // empty category list goes straight to the loop test, so it is retried only
                    // when a 403 was also seen.
                    if (StalkerProtocol.getLastError() == 403 && (++retryCount) < 3)
                        retryNow = true;
                    else
                        retryNow = false;

                    if (vodCategory.isEmpty())
                        continue;

                    ChannelManager.updateVodCategories(vodCategory, MoviesBoxGridActivity.this);
                    // Shows the category list on the UI thread before the first page of "*" is
                    // fetched.
                    publishProgress(params);
                    for (VodCategory vcat : vodCategory) {
                        if (vcat.getId().equalsIgnoreCase("*")) {
                            ChannelManager.updateMovieList(StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), vcat, start, end));
                            break;
                        }
                    }
                } else {
                    ChannelManager.updateMovieList(StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end));
                }
            } while (retryNow && !canceled);
            return null;
        }

        @Override
        protected final void onProgressUpdate(String... progress) {
            MoviesBoxGridActivity.this.onMoviesListUpdate(this.cat);
        }

        @Override
        protected final void onPostExecute(final String result) {
            context.onMovieListDownloaded(this.cat);
        }
    }

    /**
     * Queue entry for one fetch. Two entries are equal when both categories are null, or when the
     * search flag, the id (ignoring case), start and end all match. For example, ("*", 0, 1)
     * equals ("*", 0, 1), but a search and a normal category with the same id differ.
     */
    class DownloadItem {
        public VodCategory cat;
        public int start, end;

        public DownloadItem(VodCategory cat, int start, int end) {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        public boolean equals(Object other) {
            if( other instanceof DownloadItem) {
                DownloadItem item = (DownloadItem)other;
                if( item.cat == null && cat == null )
                    return true;
                if( item.cat == null || cat == null )
                    return false;
                if( item.cat.isSearch() != cat.isSearch() )
                    return false;
                if( !item.cat.getId().equalsIgnoreCase(cat.getId()) )
                    return false;
                if( item.start != start || item.end != end )
                    return false;
                return true;
            }
            return false;
        }
    }
    /**
     * Grid adapter for one category. getCount returns the server's total, not the loaded count, so
     * the grid has cells for titles not fetched yet. Reaching such a cell queues its page: with 14
     * items per page, position 30 gives page 2, queued as (2, 3).
     */
    class MovieAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        VodCategory cat;

        /**
         * Last position passed to getItemId, used before KitKat to restore the selection after the
         * adapter is set again.
         */
        int lastId = -1;

        public MovieAdapter(Context context){
            this.context = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        @Override
        public int getCount() {
            return cat.getTotalItems();
        }

        @Override
        public Object getItem(int position) {

            // A loaded position returns its title. A position that is not loaded but is below the
            // total queues its page and returns null.
            if( position < 0 )
                return null;

            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                if (position >= ChannelManager.getMovieList().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    return null;
                }
                return ChannelManager.getMovieList().get(position);
            } else {
                if (position >= cat.getVodChannels().size() && position < cat.getTotalItems()) {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    return null;
                }
                return cat.getVodChannels().get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            lastId = position;
            // On older releases the lookup is kept only for its side effect: it queues the page of
            // a position that is not loaded yet.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT){
                VodChannel ch = (VodChannel)getItem(lastId);
            }
            return position;
        }

        /**
         * The TV and non-TV branches differ only in the row layout. Each shows "Loading..." and
         * queues the page for a cell not yet loaded, or else fills in the name, a date label, a
         * poster with a placeholder image and the lock icon for censored titles.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (HomeActivity.isItSmartTv(((UiModeManager)getSystemService(UI_MODE_SERVICE)),metrics.densityDpi)){
                if(view == null){
                    view = inflater.inflate(R.layout.category_text_item94, viewGroup, false);
                }

                TextView label = view.findViewById(R.id.label);
                ImageView vodImgView = view.findViewById(R.id.vod_image);
                TextView pubDate = view.findViewById(R.id.pub_date);
                ImageView lockImage = view.findViewById(R.id.movie_lock);
                if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                    if (i >= ChannelManager.getMovieList().size() && i < cat.getTotalItems()) {
                        int page = i / cat.getMaxPageItems();
                        downloadMovieList(cat, page, page + 1);
                        label.setText("Loading...");
                        pubDate.setText("");
                        return view;
                    }
                    VodChannel ch = ChannelManager.getMovieList().get(i);

                    label.setText(ch.channelName());
                    // A published date equal to the text "null" gets a fixed label instead of
                    // going through getPublishDay.
                    if(ch.getPubDate().equals("null")){
                        pubDate.setText("January 1970");
                    }else{
                        pubDate.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                    }
                    try {
                        if (ch.logoUrl().isEmpty()) {
                            Picasso.with(MoviesBoxGridActivity.this).load(R.drawable.movies_pholder).fit().into(vodImgView);
                        } else {
                            Picasso.with(MoviesBoxGridActivity.this).load(ch.logoUrl()).fit().placeholder(R.drawable.movies_pholder).into(vodImgView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(ch.isCensored()){
                        lockImage.setVisibility(View.VISIBLE);
                    }else{
                        lockImage.setVisibility(View.GONE);
                    }
                } else {
                    if (i >= cat.getVodChannels().size() && i < cat.getTotalItems()) {
                        int page = i / cat.getMaxPageItems();
                        downloadMovieList(cat, page, page + 1);
                        label.setText("Loading...");
                        pubDate.setText("");
                        return view;
                    }
                    VodChannel ch = cat.getVodChannels().get(i);

                    label.setText(ch.channelName());
                    if(ch.getPubDate().equals("null")){
                        pubDate.setText("January 1970");

                    }else{
                        pubDate.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                    }
                    try {
                        if (ch.logoUrl().isEmpty()) {
                            Picasso.with(MoviesBoxGridActivity.this).load(R.drawable.movies_pholder).fit().into(vodImgView);
                        } else {
                            Picasso.with(MoviesBoxGridActivity.this).load(ch.logoUrl()).fit().placeholder(R.drawable.movies_pholder).into(vodImgView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(ch.isCensored()){
                        lockImage.setVisibility(View.VISIBLE);
                    }else{
                        lockImage.setVisibility(View.GONE);
                    }

                }
            }
            else{
                if(view == null){
                    view = inflater.inflate(R.layout.category_text_item93, viewGroup, false);
                }

                TextView label = view.findViewById(R.id.label);
                ImageView vodImgView = view.findViewById(R.id.vod_image);
                TextView pubDate = view.findViewById(R.id.pub_date);
                ImageView lockImage = view.findViewById(R.id.movie_lock);
                if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch()) {
                    if (i >= ChannelManager.getMovieList().size() && i < cat.getTotalItems()) {
                        int page = i / cat.getMaxPageItems();
                        downloadMovieList(cat, page, page + 1);
                        label.setText("Loading...");
                        pubDate.setText("");
                        return view;
                    }
                    VodChannel ch = ChannelManager.getMovieList().get(i);

                    label.setText(ch.channelName());
                    if(ch.getPubDate().equals("null")){
                        pubDate.setText("January 1970");
                    }else{
                        pubDate.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                    }

                    try {
                        if (ch.logoUrl().isEmpty()) {
                            Picasso.with(MoviesBoxGridActivity.this).load(R.drawable.movies_pholder).fit().into(vodImgView);
                        } else {
                            Picasso.with(MoviesBoxGridActivity.this).load(ch.logoUrl()).fit().placeholder(R.drawable.movies_pholder).into(vodImgView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(ch.isCensored()){
                        lockImage.setVisibility(View.VISIBLE);
                    }else{
                        lockImage.setVisibility(View.GONE);
                    }
                } else {
                    if (i >= cat.getVodChannels().size() && i < cat.getTotalItems()) {
                        int page = i / cat.getMaxPageItems();
                        downloadMovieList(cat, page, page + 1);
                        label.setText("Loading...");
                        pubDate.setText("");
                        return view;
                    }
                    VodChannel ch = cat.getVodChannels().get(i);

                    label.setText(ch.channelName());
                    if(ch.getPubDate().equals("null")){
                        pubDate.setText("January 1970");

                    }else{
                        pubDate.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                    }
                    try {
                        if (ch.logoUrl().isEmpty()) {
                            Picasso.with(MoviesBoxGridActivity.this).load(R.drawable.movies_pholder).fit().into(vodImgView);
                        } else {
                            Picasso.with(MoviesBoxGridActivity.this).load(ch.logoUrl()).fit().placeholder(R.drawable.movies_pholder).into(vodImgView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(ch.isCensored()){
                        lockImage.setVisibility(View.VISIBLE);
                    }else{
                        lockImage.setVisibility(View.GONE);
                    }

                }
            }

            return view;
        }
    }
    /**
     * Polls every 100 ms until 500 ms pass with no new category selection, then hides sampleImg
     * and opens the category at indexIs. A category with censored equal to 0 opens directly; any
     * other value asks for the PIN first.
     */
    Runnable catInfoTimer = new Runnable() {

        @Override
        public void run() {
            try{
                if (SystemClock.uptimeMillis() - lastCatShowing > 500) {
                    dismissCatInfoLayout = true;
                    sampleImg.setVisibility(View.GONE);
                    final VodCategory cat = ChannelManager.getVodCategories().get(indexIs);
                    if(cat.censored == 0){
                        if (adapter == null) {
                            adapter = new MovieAdapter(MoviesBoxGridActivity.this);
                        }
                        adapter.setCategory(cat);
                        if (cat.getId().equalsIgnoreCase("*") && ! cat.isSearch()) {
                            if (ChannelManager.getMovieList().size() < cat.getMaxPageItems())
                                downloadMovieList(cat, 0, 1);
                        }
                        else{
                            if( cat.getTotalItems() == 0 || cat.getVodChannels().size() < cat.getMaxPageItems() )
                                downloadMovieList(cat, 0, 1);
                        }
                        adapter.notifyDataSetChanged();
                        chanList.setAdapter(adapter);
                    }
                    else{
                        showLockDialog(cat);
                    }

                } else if (!dismissCatInfoLayout) {
                    new Handler().postDelayed(catInfoTimer, 100);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Same fetch as DownloadMovieList without the search branches and without the early category
     * update. It reports back through runOnUiThread, and not at all once canceled.
     */
    class MovieListDownloadThread implements Runnable {
        boolean canceled;
        MoviesBoxGridActivity context;
        VodCategory cat;
        int start, end;

        public void Cancel() {
            canceled = true;
        }

        public MovieListDownloadThread(MoviesBoxGridActivity context, VodCategory cat, int start, int end) {
            this.context = context;
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        @Override
        public void run() {
            context.gettingMovieList = true;

            int retryCount = 0;
            boolean retryNow = false;
            do {
                // re-authenticate on retry or when no token is present yet
                if (retryNow || StalkerThread.getAuth() == null) {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int res = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (res == 2 && StalkerThread.getActiveServer().isCredetialUsed()) {
                        boolean ok = StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth,
                                StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword());
                        if (!ok || StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context) != 0)
                            break;
                    } else if (res != 0)
                        break;
                }
                if (cat == null) {
                    Vector<VodCategory> vodCategory = StalkerProtocol.getVodCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                    if (StalkerProtocol.getLastError() == 403 && (++retryCount) < 3)
                        retryNow = true;
                    else
                        retryNow = false;

                    if (vodCategory.isEmpty())
                        continue;

                    ChannelManager.updateVodCategories(vodCategory, MoviesBoxGridActivity.this);
                    for (VodCategory vcat : vodCategory) {
                        if (vcat.getId().equalsIgnoreCase("*")) {
                            ChannelManager.updateMovieList(StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), vcat, start, end));
                            break;
                        }
                    }
                } else {
                    ChannelManager.updateMovieList(StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end));
                }
            } while (retryNow && !canceled);

            if (canceled)
                return;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.onMovieListDownloaded(cat);
                }
            });
        }
    }
    /**
     * Counts days from the published date to today, both in DATE_FORMAT. 0 gives "Today", 1
     * "Yesterday" and 2 to 7 "Last Week". Anything else, including negative counts, gives a month
     * and year: the full month name on tablets and TVs, the short name elsewhere. A parse failure
     * returns "month".
     */
    private String getPublishDay(String formattedDate ){
        String monthLabel = "";
        Calendar mCalendar = Calendar.getInstance();
        SimpleDateFormat mdformat = new SimpleDateFormat(DATE_FORMAT);
        String strDate = mdformat.format(mCalendar.getTime());

        long daysBetween = checkUtils.getDaysBetweenDates(formattedDate, strDate);

        if(daysBetween == 0){
            return "Today";
        }
        else if(daysBetween == 1){
            return "Yesterday";
        }
        else if(daysBetween == 2 || daysBetween == 3 || daysBetween == 4 || daysBetween == 5 || daysBetween == 6 || daysBetween ==7){
            return "Last Week";
        }
        else{
            try {
                SimpleDateFormat monthFormat = null;

                if (tabletSize) {
                    monthFormat = new SimpleDateFormat("MMMM yyyy");
                }else if(HomeActivity.isItSmartTv(((UiModeManager) getSystemService(UI_MODE_SERVICE)), metrics.densityDpi)){
                    monthFormat = new SimpleDateFormat("MMMM yyyy");
                }
                else {
                    monthFormat = new SimpleDateFormat("MMM yyyy");
                }
                Date d = mdformat.parse(formattedDate);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                monthLabel = monthFormat.format(c.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                monthLabel="";
                return "month";
            }
            return monthLabel;
        }


    }
    void showProgress() {
    }

    void hideProgress() {
    }
    public boolean isGettingMovieList() {
        return gettingMovieList;
    }

    /**
     * Framework views inside the SearchView are found by resource name. The close button is hidden
     * and given zero size. The cursor drawable is set through reflection, and a failure there is
     * ignored.
     */
    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search ....");

        try {
            int searchIconId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView searchIcon = searchView.findViewById(searchIconId);
            searchIcon.setImageResource(R.drawable.searchicon);

            int id = this.getResources().getIdentifier("android:id/search_close_btn", null, null);
            final ImageView closeButton = this.searchView.findViewById(id);
            closeButton.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            closeButton.setVisibility(View.GONE);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);

            int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            EditText searchText = searchPlate.findViewById(searchTextId);
            if (searchText != null) {
                searchText.setTextColor(Color.WHITE);
                searchText.setHintTextColor(Color.parseColor("#BDBDBD"));
            }

            try {
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchText, R.drawable.searchview_cursor_color); // custom cursor drawable for the search text
            } catch (Exception e) {
            }

        }

        searchView.setOnQueryTextListener(this);

        // Gaining focus selects the existing text, so typing replaces it, and opens the soft
        // keyboard.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if( hasFocus ) {
                    if (searchPlate != null) {
                        int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                        EditText searchText = searchPlate.findViewById(searchTextId);
                        if (searchText != null) {
                            searchText.selectAll();
                        }
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(view.findFocus(), 0);
                    }
                    String query = searchView.getQuery().toString();
                    if (query.isEmpty())
                    {
                    }
                }
            }
        });
    }

    /**
     * Every change, including deleting back to an empty query, starts a new search. Returning
     * false leaves the SearchView's default handling in place.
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
     * An empty submit is ignored. Otherwise the keyboard is hidden, and returning true marks the
     * submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if ( query.isEmpty()) {
            return false;
        }
        try
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
            {
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }

            searchChannel(query);
            searchView.clearFocus();

        } catch (Exception e) {
        }
        return true;
    }

    private void searchChannel(String query){

    }

    /**
     * Spaces become %20, so "two words" is sent as "two%20words". The adapter must already exist,
     * because its category supplies the id, title and alias copied to the search list. Raising
     * searchNo before clearing the list makes a running search drop its results.
     */
    public void onMainSearch(String newText, String abc) {
        searchedMovie = newText.replaceAll(" ", "%20");
        abcMovie = abc;
        VodCategory cat = adapter.getCategory();
        searchNo++;
        clearMovieSearchList();
        movieSearchList.setIds(cat.getId(), cat.getTitle(), cat.getAlias());
        movieSearchList.setSearch(true);
        // movieSearchList is the same object every time, so while a search item is still queued,
        // further keystrokes add nothing new. The task reads searchedMovie only when it runs, so a
        // queued search uses the latest text; a running one drops its results for the one queued.
        downloadMovieList(movieSearchList, 0, 0);
    }

    /**
     * The PIN is compared ignoring case, and waitPinChannel must be set. A channel using the
     * custom protocol passes the last space-separated token of its stream URL to a background
     * lookup and returns before clearing waitPinChannel. Any other channel opens the player
     * directly. A wrong PIN only clears the channel.
     */
    @Override
    public void onApplyPin(String pin) {
        if (pin.equalsIgnoreCase(StalkerProtocol.getParentPassword())){

            if( waitPinChannel.useCustomProtocol() ){
                showProgress();
                String[] parts = waitPinChannel.streamUrl().split(" ");
                new Thread(new AsyncTuneRunnable(MoviesBoxGridActivity.this, parts[parts.length - 1],waitPinChannel)).start();
                return;
            }
            else{
                openPlayer(waitPinChannel.streamUrl(),waitPinChannel.getActors(),waitPinChannel.logoUrl(),waitPinChannel.channelName(), 0);
            }

        }
        waitPinChannel = null;
    }

    @Override
    public void onCancelPin() {
        waitPinChannel = null;
    }

    /**
     * Starts the player with url, description, logo and name extras. resultNo is the request code
     * that onActivityResult receives.
     */
    protected void openPlayer(String aUrl, String description, String logo, String channelName, int resultNo){

        Intent intent = new Intent(MoviesBoxGridActivity.this, ExoMoviesPlayerActivity.class);
        intent.putExtra("url",aUrl);
        intent.putExtra("description",description);
        intent.putExtra("logo",logo);
        intent.putExtra("name",channelName);
        startActivityForResult(intent, resultNo);
    }

}
