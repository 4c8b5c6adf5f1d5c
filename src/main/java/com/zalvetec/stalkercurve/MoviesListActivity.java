/*
 * Shows a catalogue of categories and movies in two lists, fetches them from the server in pages,
 * and sends a picked movie to a detail screen. Every fetch goes through one queue.
 * downloadMovieList adds a DownloadItem, dequeueDownload starts a DownloadMovieList task when
 * gettingMovieList is false, and onMovieListDownloaded removes the head, clears the flag and
 * starts the next request. The movie adapter reports the server's total count, so drawing a row
 * that is not loaded yet queues that row's page. Categories and the "*" movie list live in static
 * ChannelManager lists shared with the background task, typed searches fill movieSearchList, and
 * censored categories first ask for the parental PIN.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
 * Implements PinListener so a PIN dialog can report back through onApplyPin and onCancelPin. It
 * implements SearchView.OnQueryTextListener so every edit of the search box reaches
 * onQueryTextChange and every submit reaches onQueryTextSubmit.
 */
public class MoviesListActivity extends Activity implements PinListener, SearchView.OnQueryTextListener
{

    /**
     * Pattern with unpadded day and month. getPublishDay formats today with it and parses the
     * value returned by checkUtils.getPublishDate with it, so that value must follow the same
     * pattern or the "month" fallback is used.
     */
    public static final String DATE_FORMAT = "d/M/yyyy";


    final String TAG = "MoviesListActivity";

    /**
     * Filled in onCreate from the default display. Its density scales the smart-TV margins, and
     * its densityDpi feeds every isItSmartTv check in getView, onMoviesListUpdate and
     * getPublishDay, so none of those may run before onCreate has set it.
     */
    DisplayMetrics metrics;

    /**
     * The back key cancels it and then sets it to null; Cancel only raises a flag that the
     * runnable checks after its request loop.
     */
    AsyncTuneRunnable asyncTuneThread;
    /**
     * True from the moment dequeueDownload starts a task until onMovieListDownloaded handles its
     * result. While it is true, dequeueDownload starts nothing and queued requests wait.
     */
    boolean gettingMovieList;
    /**
     * onCreate resets it to false and onDestroy sets it to true, which stops the one-second timer
     * loop and makes late download callbacks return early.
     */
    boolean destroying;
    /**
     * Created lazily. Its category decides whether rows come from the shared "*" movie list, from
     * a category's own list or from the search results, and item clicks read the category back
     * from it.
     */
    MovieAdapter adapter;
    ListView chanList;
    ListView catsList;

    boolean tabletSize;


    TextView vodMovie;
    ImageView vod_logo;
    TextView vod_name;
    LinearLayout vodCatLayout, vodChanLayout, mainMovieLayout, vodSearchLayout;
    /**
     * Category clicks are ignored while this is true, because a position would index a list the
     * category view does not show yet. onMoviesListUpdate also uses it to tell the first delivery
     * of categories apart from later movie refreshes.
     */
    boolean catsListEmpty;
    /**
     * Built in the constructor because it posts itself by name; it does no work besides posting
     * itself again.
     */
    Runnable timer;
    /**
     * Kept so that a failed download does not open a second error dialog while one is still on
     * screen.
     */
    AlertDialog errorDialog = null;
    Thread currentDownloadThread;
    /**
     * The task that dequeueDownload started last. The back key and onDestroy cancel it, and
     * dequeueDownload cancels the previous one before replacing it.
     */
    DownloadMovieList currentDownloadTask;
    /**
     * Channel whose PIN entry is pending. onApplyPin plays it when the PIN is correct, and both
     * PIN callbacks clear it, except the custom-protocol path, which returns before clearing.
     */
    VodChannel waitPinChannel;

    /**
     * Supplies getPublishDate and getDaysBetweenDates for the date column.
     */
    Utils checkUtils;

    private SearchView searchView;

    RelativeLayout mainBackLayout;

    /**
     * Runs before onCreate, so the timer exists by the time onCreate posts it.
     */
    public MoviesListActivity()
    {
        catsListEmpty = true;
        timer = new Runnable()
        {

            @Override
            public void run()
            {
                // Each run posts itself again one second later; once onDestroy sets destroying,
                // the next run ends the chain.
                if (!destroying)
                    new Handler().postDelayed(timer, 1000);
            }

        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_list);


        mainBackLayout = findViewById(R.id.main_rel);

        try
        {

            // Glide loads the background image asynchronously and delivers it to this target.
            // While it loads, and when loading fails, the layout shows the plain settings colour
            // instead, and an exception thrown by the call itself gets the same colour in the
            // catch below.
            Glide.with(this)
                    .load(R.drawable.niceback)
                    .into(new CustomTarget<Drawable>()
                    {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition)
                        {
                            mainBackLayout.setBackground(resource);
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder)
                        {
                            mainBackLayout.setBackgroundColor(ContextCompat.getColor(MoviesListActivity.this, R.color.colorSettingBackground));
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable)
                        {
                            mainBackLayout.setBackgroundColor(ContextCompat.getColor(MoviesListActivity.this, R.color.colorSettingBackground));

                        }

                        // Nothing happens when Glide clears the target, so the background set last
                        // stays in place.
                        @Override
                        public void onLoadCleared(Drawable placeholder)
                        {

                        }

                    });
        } catch (Exception e)
        {
            mainBackLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSettingBackground));
            e.printStackTrace();
        }


        // Read from a resource that can differ per screen configuration. It picks the window setup
        // below and the long month format in getPublishDay.
        tabletSize = getResources().getBoolean(R.bool.isTablet);
        if (tabletSize)
        {
            // Tablets get fullscreen, system UI visibility flags and a hidden action bar, hidden
            // both directly and through HomeActivity.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);

            ActionBar actionBar = getActionBar();
            if (actionBar != null)
            {
                actionBar.hide();
            }
            hideActionBar();

        } else
        {
            // Other devices get fullscreen and also keep the screen on while this list is shown.
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        mainMovieLayout = findViewById(R.id.main_movie_layout);

        vodCatLayout = findViewById(R.id.vod_cat_layout);
        vodChanLayout = findViewById(R.id.vod_chan_layout);
        vodSearchLayout = findViewById(R.id.vod_search_layout);
        vodMovie = findViewById(R.id.vod_movie);

        checkUtils = new Utils();

        // The shared movie and category lists are emptied, and VodCategory.clear and
        // VodChannel.clear are called, so data left from an earlier visit is dropped and the
        // download tasks refill them.
        ChannelManager.movieList.clear();
        ChannelManager.vodCategories.clear();
        VodCategory.clear();
        VodChannel.clear();

        searchView = findViewById(R.id.searchView1);
        setupSearchView();

        // The search box becomes visible 1.5 seconds after creation rather than at once.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                searchView.setVisibility(View.VISIBLE);
            }
        }, 1500);


        vod_name = findViewById(R.id.vod_name);
        vod_logo = findViewById(R.id.vod_logo);

        // Display metrics are read once and reused for every density and TV check in this
        // activity.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        // On a smart TV the text grows and margins are given in density units converted to pixels.
        // For example, with a density of 2.0 the 40-unit left margin of the title becomes 80
        // pixels and the 130 by 192 poster becomes 260 by 384. Each cast expects the view's parent
        // type written here.
        if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi))
        {
            vodMovie.setTextSize(24);
            RelativeLayout.LayoutParams vodMovieParams = (RelativeLayout.LayoutParams) vodMovie.getLayoutParams();
            vodMovieParams.leftMargin = (int) (40.0f * metrics.density);
            vodMovie.setLayoutParams(vodMovieParams);
            RelativeLayout.LayoutParams mainMovieLayParams = (RelativeLayout.LayoutParams) mainMovieLayout.getLayoutParams();
            mainMovieLayParams.leftMargin = (int) (30.0f * metrics.density);
            mainMovieLayParams.rightMargin = (int) (30.0f * metrics.density);
            mainMovieLayParams.bottomMargin = (int) (35.0f * metrics.density);
            mainMovieLayout.setLayoutParams(mainMovieLayParams);
            vod_name.setTextSize(14);
            RelativeLayout.LayoutParams vodLogoParams = (RelativeLayout.LayoutParams) vod_logo.getLayoutParams();
            vodLogoParams.width = (int) (130.0f * metrics.density);
            vodLogoParams.height = (int) (192.0f * metrics.density);
            vodLogoParams.topMargin = (int) (35.0f * metrics.density);
            vod_logo.setLayoutParams(vodLogoParams);
            LinearLayout.LayoutParams vodCatLayoutParams = (LinearLayout.LayoutParams) vodCatLayout.getLayoutParams();
            vodCatLayoutParams.topMargin = (int) (55.0f * metrics.density);
            vodCatLayout.setLayoutParams(vodCatLayoutParams);
            LinearLayout.LayoutParams vodChanLayoutParams = (LinearLayout.LayoutParams) vodChanLayout.getLayoutParams();
            vodChanLayoutParams.topMargin = (int) (55.0f * metrics.density);
            vodChanLayoutParams.leftMargin = (int) (5.0f * metrics.density);
            vodChanLayout.setLayoutParams(vodChanLayoutParams);


            LinearLayout.LayoutParams vodSearchLayoutParams = (LinearLayout.LayoutParams) vodSearchLayout.getLayoutParams();
            vodSearchLayoutParams.topMargin = (int) (15.0f * metrics.density);
            vodSearchLayoutParams.leftMargin = (int) (5.0f * metrics.density);
            vodSearchLayout.setLayoutParams(vodSearchLayoutParams);

        }


        catsList = findViewById(R.id.cat_list);

        chanList = findViewById(R.id.vod_chan_list);


        // Positions index ChannelManager.getVodCategories directly, so the category adapter must
        // be built from that same list in the same order.
        catsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (catsListEmpty)
                    return;

                VodCategory cat = ChannelManager.getVodCategories().get(position);

                // A category whose censored value is not zero opens the PIN dialog instead, which
                // repeats these loading steps once the PIN is correct.
                if (cat.censored == 0)
                {
                    if (adapter == null)
                        adapter = new MovieAdapter(MoviesListActivity.this);
                    adapter.setCategory(cat);
                    // The "*" category, when not a search, keeps its movies in ChannelManager's
                    // shared movie list; other categories keep theirs in their own list. Page 0 to
                    // 1 is fetched only when fewer items are loaded than one page holds. For
                    // example, with 14 items per page and 5 loaded the first page is requested;
                    // with 14 loaded nothing is fetched here, and later pages come from getView.
                    if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch())
                    {
                        if (ChannelManager.getMovieList().size() < cat.getMaxPageItems())
                        {
                            downloadMovieList(cat, 0, 1);
                        }
                    } else if (cat.getTotalItems() == 0 || cat.getVodChannels().size() < cat.getMaxPageItems())
                    {
                        downloadMovieList(cat, 0, 1);
                    }
                    // The adapter is attached after its category changes; rows not loaded yet show
                    // a placeholder and queue their own page.
                    adapter.notifyDataSetChanged();
                    chanList.setAdapter(adapter);
                } else
                {
                    showLockDialog(cat);
                }

            }
        });

        // Looks the movie up in the same list the adapter draws from. A position past the loaded
        // items gives no channel and the click does nothing, which is what happens on rows still
        // showing a placeholder.
        chanList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    if (isNetworkAvailable())
                    {
                        VodCategory cat = adapter.getCategory();
                        VodChannel channel = null;

                        if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch())
                        {
                            if (ChannelManager.getMovieList().size() > position)
                                channel = ChannelManager.getMovieList().get(position);
                        } else
                        {
                            if (cat.getVodChannels().size() > position)
                                channel = cat.getVodChannels().get(position);
                        }
                        if (channel != null)
                        {
                            // The chosen channel is stored in ChannelManager, together with its
                            // category in the files case, because the detail intents below carry
                            // no extras.
                            ChannelManager.setVodChannel(channel);

                            // The screen depends on the movie: one with files goes to the first
                            // detail activity, one with a non-empty series list goes to the
                            // second, and anything else goes to the single-movie activity.
                            if (channel.getHasFiles() > 0)
                            {
                                ChannelManager.setVodCat(cat);
                                Intent intent = new Intent(MoviesListActivity.this, MoviesVivaDramaDetailActivity.class);
                                startActivity(intent);

                            } else if (channel.getSeries() != null && channel.getSeries().size() > 0)
                            {

                                Intent intent = new Intent(MoviesListActivity.this, MoviesDramaDetailActivity.class);
                                startActivity(intent);

                            } else
                            {
                                Intent intent = new Intent(MoviesListActivity.this, MoviesSingleActivity.class);
                                startActivity(intent);
                            }
                        }
                    } else
                    {
                        Toast.makeText(MoviesListActivity.this, "Please make sure that device is properly connected to network.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(MoviesListActivity.this, "e: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

            }
        });


        // The selection listener, which fills the preview name and poster as focus moves, is
        // attached only from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    try
                    {
                        // getItem can return null for a row whose page is not loaded, and calling
                        // it queues that page, so the null check below is needed.
                        VodChannel channel = (VodChannel) adapter.getItem(position);

                        if (channel != null)
                        {
                            vod_name.setText(channel.channelName());
                            try
                            {
                                // Picasso shows the placeholder until the poster loads; if the
                                // request cannot start, a trace is printed and the name stays set.
                                Picasso.with(MoviesListActivity.this).load(channel.logoUrl()).placeholder(R.drawable.movies_pholder).into(vod_logo);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
        }

        // With no categories loaded, a request with a null category fetches the category list and
        // then the first "*" page. Otherwise the loaded categories are shown at once and the "*"
        // category fills the movie list.
        if (ChannelManager.getVodCategories().isEmpty())
        {
            downloadMovieList(null, 0, 1);
        } else
        {
            catsList.setAdapter(new CustomArrayAdapter(this, ChannelManager.getVodCategories()));
            catsList.invalidate();
            catsListEmpty = false;


            VodCategory cat = VodCategory.lookupCategoryByNumber("*");

            if (cat != null)
            {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            }

            onMovieListDownloaded(null);
        }

        // Cleared before the timer is first posted, so the chain keeps running.
        destroying = false;

        new Handler().postDelayed(timer, 1000);

        // Lets the window draw the system bar backgrounds.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
            }
        }, 5000);


        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                // System bars are visible when FULLSCREEN or HIDE_NAVIGATION is cleared
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ||
                        (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * Acts only on tablets, where HomeActivity's helper hides the bar.
     */
    public void hideActionBar()
    {
        if (tabletSize)
        {
            HomeActivity.hideActionBar(this);
        }
    }


    /**
     * Builds a dialog from the lock layout. On a correct PIN it loads the category as a normal
     * category click does and then closes; on a wrong PIN it shows a toast and stays open for
     * another try. Any failure while building the dialog only prints a trace.
     */
    public void showLockDialog(VodCategory cat)
    {
        try
        {

            final Dialog lockDialog = new Dialog(this);
            View lockDialogView = getLayoutInflater().inflate(R.layout.lock_dialog, null);

            final EditText reqET = lockDialogView.findViewById(R.id.lock_et);

            Button okButton = lockDialogView.findViewById(R.id.lock_ok_button);
            Button cancelButton = lockDialogView.findViewById(R.id.lock_cancel_button);

            // requestWindowFeature must come before setContentView, because the platform rejects
            // feature requests once content has been set.
            lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            lockDialog.setContentView(lockDialogView);
            try
            {
                // A transparent window background leaves only the dialog layout's own shape
                // visible.
                lockDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Both tests check for empty input, so empty text gets a toast and is not
                    // compared.
                    if (reqET.getText().toString().equals("") || reqET.getText().toString().isEmpty())
                    {
                        Toast.makeText(MoviesListActivity.this, "Field cannot be empty", Toast.LENGTH_SHORT).show();
                    } else if (StalkerProtocol.getParentPassword().equals(reqET.getText().toString()))
                    {
                        if (adapter == null)
                            adapter = new MovieAdapter(MoviesListActivity.this);
                        adapter.setCategory(cat);
                        if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch())
                        {
                            if (ChannelManager.getMovieList().size() < cat.getMaxPageItems())
                            {
                                downloadMovieList(cat, 0, 1);
                            }
                        } else if (cat.getTotalItems() == 0 || cat.getVodChannels().size() < cat.getMaxPageItems())
                        {
                            downloadMovieList(cat, 0, 1);
                        }
                        adapter.notifyDataSetChanged();
                        chanList.setAdapter(adapter);

                        // Only a correct PIN closes the dialog.
                        if (lockDialog.isShowing())
                            lockDialog.dismiss();

                    } else
                    {
                        Toast.makeText(MoviesListActivity.this, "Incorrect Pin", Toast.LENGTH_SHORT).show();
                    }

                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (lockDialog.isShowing())
                        lockDialog.dismiss();
                }
            });

            lockDialog.show();

        } catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * getActiveNetworkInfo gives null when there is no default network, so the result is true only
     * for an active network that reports itself connected.
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // No progress indicator is shown
    void showProgress()
    {
    }

    // No progress indicator is shown
    void hideProgress()
    {
    }

    /**
     * The search key moves focus to the search box, and either Constants blue key toggles that
     * focus. Back cancels a pending tune and the current download before the default handling,
     * which closes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            searchView.requestFocus();
            return true;
        }

        if (keyCode == Constants.blueKeyCode || keyCode == Constants.blueKeyCode2)
        {
            if (searchView != null)
            {

                if (searchView.hasFocus())
                {
                    searchView.clearFocus();
                } else
                    searchView.requestFocus();
            }
            // Returned even when searchView is null, so the blue keys do not reach the default
            // handling.
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            hideProgress();
            if (asyncTuneThread != null)
            {
                // Cancel only raises the task's flag, which ends its retry loop; the request
                // already in flight still finishes.
                asyncTuneThread.Cancel();
                asyncTuneThread = null;
            }
            if (currentDownloadTask != null)
            {
                currentDownloadTask.Cancel();
                currentDownloadTask = null;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * The list is locked because the search task adds results from its background thread while the
     * UI thread clears it and reads it.
     */
    private void clearMovieSearchList()
    {
        synchronized (movieSearchList)
        {
            movieSearchList.clearVodChannels();
        }
    }

    /**
     * Censored results are dropped, so a search never lists locked titles. A null result adds
     * nothing, nor do the results of a search that started before the latest one was typed.
     */
    private void updateMovieSearchList(Vector<VodChannel> results, int no)
    {
        if (results == null)
            return;

        synchronized (movieSearchList)
        {
            if (no != searchNo)
                return;
            for (VodChannel vodChannel : results)
            {
                if (!vodChannel.isCensored())
                    movieSearchList.addVodChannel(vodChannel);
            }
        }
    }

    /**
     * Reads one result under the same lock; an index at or past the result count throws.
     */
    private VodChannel getMovieSearchList(int idx)
    {
        synchronized (movieSearchList)
        {
            return movieSearchList.getVodChannels().get(idx);
        }
    }

    /**
     * Result count, read under the same lock.
     */
    private int sizeMovieSearchList()
    {
        synchronized (movieSearchList)
        {
            return movieSearchList.getVodChannels().size();
        }
    }

    /**
     * The last typed text with each space replaced by %20. The search task reads it when it runs,
     * not when the request was queued.
     */
    String searchedMovie = null;
    /**
     * Term passed to pickVod; the search task uses it only when searchedMovie is null.
     */
    String abcMovie = null;
    // Counts the searches typed: a search task that started before the latest drops its results.
    volatile int searchNo;

    /**
     * One category object reused for every search. onMainSearch gives it the current category's
     * id, title and alias and marks it as a search.
     */
    VodCategory movieSearchList = new VodCategory();

    /**
     * Restyles the platform SearchView through its internal view ids: a custom magnifier icon, a
     * hidden close button, a transparent plate, white text and hint, and a custom cursor. It then
     * registers this activity and a focus listener.
     */
    private void setupSearchView()
    {
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search ....");
        try
        {
            // getIdentifier returns 0 when an id is not found, findViewById then returns null, and
            // the exception that follows is caught, so the default icons stay.
            int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView v = searchView.findViewById(searchImgId);
            v.setImageResource(R.drawable.searchicon);
            int closeId = getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView iv = searchView.findViewById(closeId);

            // The close button is given zero size as well as GONE, so it takes no space.
            iv.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            iv.setVisibility(View.GONE);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // The plate is looked up once and captured by the focus listener below.
        final View searchPlate = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
        if (searchPlate != null)
        {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }

        if (searchPlate != null)
        {
            EditText searchText = searchPlate.findViewById(searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
            if (searchText != null)
            {
                searchText.setTextColor(Color.WHITE);
                searchText.setHintTextColor(Color.parseColor("#ffffff"));
            }

            // Cursor color
            try
            {
                // Sets TextView's cursor drawable field by reflection. If the field is missing,
                // access is refused or searchText is null, the exception is ignored and the
                // default cursor stays.
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(searchText, R.drawable.searchview_cursor_color);
            } catch (Exception ignored)
            {
            }
        }

        searchView.setOnQueryTextListener(this);


        // On gaining focus the whole query is selected, so typing replaces it, and the soft
        // keyboard is requested.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    if (searchPlate != null)
                    {
                        final EditText searchEditText = searchPlate.findViewById(searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
                        if (searchEditText != null)
                            searchEditText.selectAll();
                    }

                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null)
                    {
                        inputMethodManager.showSoftInput(v.findFocus(), 0);
                    }
                    searchView.getQuery().toString().isEmpty();


                }
            }
        });
    }

    private void searchChannel(final String s)
    {

    }

    /**
     * Every change of text, including clearing it, starts a new search through onMainSearch. An
     * exception there, such as when no movie adapter exists yet, is only printed. Returning false
     * leaves the view's own handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText)
    {
        try
        {
            onMainSearch(newText, null);
        } catch (Exception e)
        {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * An empty submit is left to the view. Otherwise the keyboard is hidden and focus leaves the
     * box, and returning true tells the view the submit was handled; the results themselves come
     * from onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {

        if (query.isEmpty())
        {
            return false;
        }


        try
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm)
            {
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
            searchChannel(query);
            searchView.clearFocus();
        } catch (Exception e)
        {
        }

        return true;
    }


    /**
     * For request code 100, a category list that is still empty is fetched. Other codes, including
     * the 0 that openPlayer passes from both callers, only hide progress.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult req=" + requestCode + ", res=" + resultCode);
        hideProgress();
        if (requestCode == 100)
        {
            if (ChannelManager.getVodCategories().isEmpty())
                downloadMovieList(null, 0, 1);
        }
    }

    /**
     * Identifies one queued request: a category, or null for the category list, and a page range.
     */
    class DownloadItem
    {
        public DownloadItem(VodCategory cat, int start, int end)
        {
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        public VodCategory cat;
        public int start;
        public int end;

        /**
         * Two items are equal when both categories are null, whatever their ranges. They are also
         * equal when both categories are non-null, agree on being a search, have ids equal
         * ignoring case, and share start and end. So page 1 to 2 of "*" matches another page 1 to
         * 2 of "*" but not page 2 to 3.
         */
        @Override
        public boolean equals(Object o)
        {

            if ((o instanceof DownloadItem))
            {
                DownloadItem dit = (DownloadItem) o;


                if (dit.cat == null && cat == null)
                {
                    return true;
                }

                if (dit.cat != null && cat != null)
                {
                    if (dit.cat.isSearch() != cat.isSearch())
                        return false;

                    if (dit.cat.getId().equalsIgnoreCase(cat.getId()) && dit.start == this.start && dit.end == this.end)
                    {
                        return true;
                    }

                }
                return false;
            }
            return false;
        }
    }

    /**
     * Waiting requests in arrival order. While gettingMovieList is true, the head is the request
     * that is running, and onMovieListDownloaded removes it.
     */
    List<DownloadItem> downloads = new ArrayList<DownloadItem>();

    /**
     * Requests already waiting are not queued twice, since getView and getItem ask for the same
     * page once per row. For example, rows 14–27 with 14 items per page all ask for page 1–2. A
     * running search has read its text already, so a new search queues behind it.
     */
    public void downloadMovieList(VodCategory cat, int start, int end)
    {
        DownloadItem td = new DownloadItem(cat, start, end);
        boolean found = false;
        for (DownloadItem it : downloads)
        {
            // For ordinary pages a match with the running head also counts, so a page already
            // being fetched is not queued again.
            if (it.equals(td) && !(cat != null && cat.isSearch() && gettingMovieList && it == downloads.get(0)))
            {
                found = true;
                Log.d("downloads", "found same download item " + start + " " + end);
                break;
            }
        }
        if (!found)
        {
            downloads.add(td);
        }

        // Called even when the request was a duplicate; it starts nothing while a task runs.
        dequeueDownload();
    }

    /**
     * Starts the head request when none is running. The flag is set here on the UI thread before
     * execute, so a second call in the same pass cannot start a second task.
     */
    void dequeueDownload()
    {
        if (!downloads.isEmpty() && !gettingMovieList)
        {
            // The head is not removed here; it stays first until its result has been handled.
            DownloadItem it = downloads.get(0);
            gettingMovieList = true;
            if (currentDownloadTask != null)
                currentDownloadTask.Cancel();
            currentDownloadTask = new DownloadMovieList(this, it.cat, it.start, it.end);
            // execute runs the task on AsyncTask's default executor, and its callbacks come back
            // on the UI thread.
            currentDownloadTask.execute();
            showProgress();
        }
    }

    /**
     * destroying is set first, so the timer chain ends and callbacks that still arrive return
     * early.
     */
    @Override
    public void onDestroy()
    {
        destroying = true;
        // cancel(true) may interrupt the task's thread, and a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute.
        if (currentDownloadTask != null)
            currentDownloadTask.cancel(true);
        currentDownloadTask = null;
        if (currentDownloadThread != null && currentDownloadThread.isAlive())
            currentDownloadThread.stop();
        currentDownloadThread = null;
        super.onDestroy();
    }

    /**
     * Runs on the UI thread after a fetch ends, whether or not it filled any list. With no adapter
     * yet, it builds one for the given category or for "*"; otherwise it refreshes the current
     * one. It then removes the finished request, clears the busy flag and starts the next request,
     * and shows an error dialog if the finished request left a protocol error.
     */
    public void onMovieListDownloaded(VodCategory cat)
    {
        if (destroying)
            return;

        if (adapter == null)
        {
            if (cat == null)
            {
                cat = VodCategory.lookupCategoryByNumber("*");
            }
            if (cat != null)
            {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
            }
        } else
        {
            // Only a finished search switches the list to the search results, and only when the
            // list is not showing them already. A page of another category that arrives while
            // results are shown refreshes the list without changing what is shown.
            if (cat != null && cat.isSearch() && !adapter.getCategory().isSearch())
                adapter.setCategory(cat);
            adapter.notifyDataSetChanged();
            // Before KitKat the adapter is attached again and the selection moves back to the last
            // position getItemId recorded; from KitKat on, the list is only invalidated.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                int currPos = adapter.getLastId();
                chanList.setAdapter(adapter);
                chanList.setSelection(currPos);
            } else
            {
                chanList.invalidate();
            }
        }
        // Removes the request that just finished, which is the head because only the head is ever
        // started.
        downloads.remove(0);
        gettingMovieList = false;
        hideProgress();
        // Read before the next task starts and resets it.
        int lastError = StalkerProtocol.getLastError();
        dequeueDownload();
        // A nonzero error shows one of two dialogs, unless a dialog from an earlier error is still
        // showing. Dismissing either dialog closes this activity, including through OK, whose
        // cancel also dismisses.
        if (lastError != 0)
        {
            if (errorDialog == null || !errorDialog.isShowing())
            {

                // A protocol status of 1 gets the account-expired text; any other status gets the
                // connection text.
                if (Constants.stalkerProtocolStatus == 1)
                {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Account Expired");
                    errorDialog.setMessage("Please contact your provider.\n");
                    errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }
                            });
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface dialog)
                        {
                            MoviesListActivity.this.finish();
                        }
                    });
                    try
                    {
                        // Any exception from showing the dialog is ignored.
                        errorDialog.show();
                    } catch (Exception e)
                    {
                    }
                } else
                {
                    errorDialog = new AlertDialog.Builder(this).create();
                    errorDialog.setTitle("Error");
                    errorDialog.setMessage("Please make sure that your device is properly connected to Internet.\n");
                    errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }
                            });
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface dialog)
                        {
                            MoviesListActivity.this.finish();
                        }
                    });
                    try
                    {
                        errorDialog.show();
                    } catch (Exception e)
                    {
                    }
                }

            }
        }
    }

    /**
     * Called on the UI thread from onProgressUpdate. The first call, made just after categories
     * are stored, fills the category list, using the TV row adapter on a smart TV. Later calls
     * refresh the movie list, but only while a download is still running.
     */
    public void onMoviesListUpdate(VodCategory cat)
    {

        if (catsListEmpty)
        {
            if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi))
            {
                CustomArrayAdapterTv adapter = new CustomArrayAdapterTv(this, ChannelManager.getVodCategories());
                catsList.setAdapter(adapter);
            } else
            {
                CustomArrayAdapter adapter = new CustomArrayAdapter(this, ChannelManager.getVodCategories());
                catsList.setAdapter(adapter);
            }
            catsList.invalidate();
            catsListEmpty = false;
        } else
        {
            // A null category stands for the "*" category.
            if (cat == null)
            {
                cat = VodCategory.lookupCategoryByNumber("*");
            }
            // With no movie adapter yet, one is built for the category; an existing adapter is
            // refreshed only while a download runs.
            if ((adapter == null) && (cat != null))
            {
                adapter = new MovieAdapter(this);
                adapter.setCategory(cat);
                chanList.setAdapter(adapter);
                chanList.invalidate();
            } else if (adapter != null && gettingMovieList)
            {

                if (cat.isSearch() && !adapter.getCategory().isSearch())
                    adapter.setCategory(cat);

                adapter.notifyDataSetChanged();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                    int currPos = adapter.getLastId();
                    chanList.setAdapter(adapter);
                    chanList.setSelection(currPos);
                } else
                {
                    chanList.invalidate();
                }
            }
        }
    }

    /**
     * Draws movie rows for one category. Its count is the server's total, not the number loaded,
     * so rows beyond the loaded items appear at once and ask for their page when drawn.
     */
    class MovieAdapter extends BaseAdapter
    {

        private Context context;
        VodCategory cat;
        /**
         * Last position passed to getItemId, -1 until then; it is used to restore the selection
         * before KitKat.
         */
        int lastId = -1;
        private LayoutInflater inflater;

        public MovieAdapter(Context c)
        {
            context = c;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setCategory(VodCategory cat)
        {
            this.cat = cat;
        }

        public VodCategory getCategory()
        {
            return cat;
        }

        public int getLastId()
        {
            return lastId;
        }

        /**
         * The category must be set before the list first asks for the count.
         */
        public int getCount()
        {
            return cat.getTotalItems();
        }

        /**
         * Returns null for a negative position, and also for a position inside the total whose
         * page is not loaded, in which case it queues that page. For example, with 14 items per
         * page, position 30 lies on page 30 / 14 = 2, so the range 2 to 3 is requested.
         */
        public Object getItem(int position)
        {
            if (position < 0)
            {
                return null;
            }
            // For the "*" category outside search, the shared movie list holds the rows; every
            // other category, search results included, uses its own list.
            if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch())
            {
                if ((position >= ChannelManager.getMovieList().size()) && (position < cat.getTotalItems()))
                {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    return null;

                } else
                {
                    return ChannelManager.getMovieList().get(position);
                }
            } else
            {
                if ((position >= cat.getVodChannels().size()) && (position < cat.getTotalItems()))
                {
                    int page = position / cat.getMaxPageItems();
                    downloadMovieList(cat, page, page + 1);
                    return null;
                } else
                {
                    return cat.getVodChannels().get(position);
                }
            }
        }

        /**
         * Records the position so the pre-KitKat refresh can restore it, and returns the position
         * as the id. Before KitKat it also calls getItem, which can queue the row's page.
         */
        public long getItemId(int position)
        {
            lastId = position;

            VodChannel item = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                item = (VodChannel) getItem(lastId);
            }
            return position;
        }

        /**
         * Uses the TV row layout on a smart TV and the other layout elsewhere, and both branches
         * then do the same work. A row not loaded yet shows "Loading..." with an empty date and
         * queues its page. A loaded row shows the name and the date label, and shows the lock icon
         * only for censored movies.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi))
            {

                // A recycled row is reused as is; the text views are rewritten on each call.
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.category_text_item95, parent, false);

                TextView label = convertView.findViewById(R.id.label);
                TextView pubDate = convertView.findViewById(R.id.pub_date);
                ImageView movieImage = convertView.findViewById(R.id.movie_lock);

                if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch())
                {
                    if ((position >= ChannelManager.getMovieList().size()) && (position < cat.getTotalItems()))
                    {
                        int page = position / cat.getMaxPageItems();
                        downloadMovieList(cat, page, page + 1);
                        label.setText("Loading...");
                        pubDate.setText("");

                    } else
                    {
                        VodChannel ch = ChannelManager.getMovieList().get(position);
                        label.setText(ch.channelName());

                        // A date stored as the text "null" gets a fixed label rather than going
                        // through getPublishDate and getPublishDay.
                        if (ch.getPubDate().equals("null"))
                        {
                            pubDate.setText("January 1970");
                        } else
                        {
                            pubDate.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                        }

                        if (ch.isCensored())
                        {
                            movieImage.setVisibility(View.VISIBLE);
                        } else
                        {
                            movieImage.setVisibility(View.GONE);
                        }

                    }
                } else
                {
                    // Same checks as above, applied to a category's own list, search results
                    // included.
                    if ((position >= cat.getVodChannels().size()) && (position < cat.getTotalItems()))
                    {
                        int page = position / cat.getMaxPageItems();
                        downloadMovieList(cat, page, page + 1);
                        label.setText("Loading...");
                        pubDate.setText("");
                    } else
                    {
                        VodChannel ch = cat.getVodChannels().get(position);
                        label.setText(ch.channelName());

                        if (ch.getPubDate().equals("null"))
                        {
                            pubDate.setText("January 1970");
                        } else
                        {
                            pubDate.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                        }
                        if (ch.isCensored())
                        {
                            movieImage.setVisibility(View.VISIBLE);
                        } else
                        {
                            movieImage.setVisibility(View.GONE);
                        }
                    }
                }
            } else
            {
                // Row layout for devices that are not smart TVs; the logic matches the branch
                // above.
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.category_text_item92, parent, false);

                TextView label = convertView.findViewById(R.id.label);
                TextView pubDate = convertView.findViewById(R.id.pub_date);
                ImageView movieImage = convertView.findViewById(R.id.movie_lock);

                if (cat.getId().equalsIgnoreCase("*") && !cat.isSearch())
                {
                    if ((position >= ChannelManager.getMovieList().size()) && (position < cat.getTotalItems()))
                    {
                        int page = position / cat.getMaxPageItems();
                        downloadMovieList(cat, page, page + 1);
                        label.setText("Loading...");
                        pubDate.setText("");

                    } else
                    {
                        VodChannel ch = ChannelManager.getMovieList().get(position);
                        label.setText(ch.channelName());

                        if (ch.getPubDate().equals("null"))
                        {
                            pubDate.setText("January 1970");
                        } else
                        {
                            pubDate.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                        }

                        if (ch.isCensored())
                        {
                            movieImage.setVisibility(View.VISIBLE);
                        } else
                        {
                            movieImage.setVisibility(View.GONE);
                        }

                    }
                } else
                {
                    if ((position >= cat.getVodChannels().size()) && (position < cat.getTotalItems()))
                    {
                        int page = position / cat.getMaxPageItems();
                        downloadMovieList(cat, page, page + 1);
                        label.setText("Loading...");
                        pubDate.setText("");
                    } else
                    {
                        VodChannel ch = cat.getVodChannels().get(position);
                        label.setText(ch.channelName());

                        if (ch.getPubDate().equals("null"))
                        {
                            pubDate.setText("January 1970");
                        } else
                        {
                            pubDate.setText(getPublishDay(checkUtils.getPublishDate(ch.getPubDate())));
                        }
                        if (ch.isCensored())
                        {
                            movieImage.setVisibility(View.VISIBLE);
                        } else
                        {
                            movieImage.setVisibility(View.GONE);
                        }
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Lets other code ask whether a fetch is in progress.
     */
    public boolean isGettingMovieList()
    {
        return gettingMovieList;
    }


    /**
     * Turns a date in DATE_FORMAT into a label by its distance from today. Zero days gives
     * "Today", one gives "Yesterday", two to seven give "Last Week", and any other count,
     * including a negative one, gives the month and year. For example, a date ten days back gives
     * the full month name and year on a tablet or smart TV and the short month name elsewhere.
     */
    private String getPublishDay(String pubDate)
    {

        final Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

        String todayDate = dateFormat.format(cal.getTime());
        long days = checkUtils.getDaysBetweenDates(pubDate, todayDate);

        if (days == 0)
        {
            return "Today";
        } else if (days == 1)
        {
            return "Yesterday";
        } else if (days == 2 || days == 3 || days == 4 || days == 5 || days == 6 || days == 7)
        {
            return "Last Week";
        } else
        {
            try
            {
                // These formatters use the default locale, so month names follow the device
                // language.
                if (tabletSize)
                {
                    SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy");
                    Date dates = dateFormat.parse(pubDate);
                    Calendar calendars = Calendar.getInstance();
                    calendars.setTime(dates);
                    return formatter.format(calendars.getTime());
                } else
                {
                    if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi))
                    {
                        SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy");
                        Date dates = dateFormat.parse(pubDate);
                        Calendar calendars = Calendar.getInstance();
                        calendars.setTime(dates);
                        return formatter.format(calendars.getTime());
                    } else
                    {
                        SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy");
                        Date dates = dateFormat.parse(pubDate);
                        Calendar calendars = Calendar.getInstance();
                        calendars.setTime(dates);
                        return formatter.format(calendars.getTime());

                    }
                }

            } catch (ParseException e)
            {
                e.printStackTrace();
            }

            // Returned only when the date cannot be parsed.
            return "month";
        }
    }


    /**
     * A plain Runnable form of the fetch, without the search branch. It renews the session when
     * needed, fetches the categories or one category's page, and posts onMovieListDownloaded to
     * the UI thread unless cancelled.
     */
    class MovieListDownloadThread implements Runnable
    {
        MoviesListActivity context;
        VodCategory cat;
        int start, end;
        boolean canceled;

        public void Cancel()
        {
            canceled = true;
        }

        public MovieListDownloadThread(MoviesListActivity context, VodCategory cat, int start, int end)
        {
            this.context = context;
            this.cat = cat;
            this.start = start;
            this.end = end;
        }

        public void run()
        {
            // Written from the worker thread.
            context.gettingMovieList = true;
            // Set when the server answered 403 and the session must be renewed
            boolean retry = false;
            int tries = 0;
            do
            {
                // The session is renewed when there is no auth or the last attempt got 403. The
                // value from getBearer is stored and profiles are requested. Status 2 with stored
                // credentials leads to a login and a second profile request, while any other
                // nonzero status, a failed login or a failed second request ends the loop.
                if (retry || StalkerThread.getAuth() == null)
                {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (status == 2 && StalkerThread.getActiveServer().isCredetialUsed())
                    {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword()))
                            break;

                        if (StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context) != 0)
                            break;
                    } else if (status != 0)
                    {
                        // break leaves the loop, and the callback is still posted.
                        break;
                    }
                }

                if (cat == null)
                {
                    Vector<VodCategory> cats = StalkerProtocol.getVodCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                    // A 403 retries with a fresh session, up to three tries. tries goes to 1, then
                    // 2, then 3, and the third 403 gives 3 < 3, which is false, so the loop ends.
                    retry = (StalkerProtocol.getLastError() == 403) && (++tries < 3);
                    // When categories arrive, only the first "*" category found also gets its
                    // movies fetched for the given range.
                    if (!cats.isEmpty())
                    {
                        ChannelManager.updateVodCategories(cats, MoviesListActivity.this);
                        for (VodCategory category : cats)
                        {
                            if (category.getId().equalsIgnoreCase("*"))
                            {
                                ChannelManager.updateMovieList(StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), category, start, end));
                                break;
                            }
                        }
                    }
                } else
                {
                    // A specific category fetches only the requested range and has no 403 retry.
                    Vector channels = StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                    ChannelManager.updateMovieList(channels);
                }
            } while (retry && !canceled);
            // A cancelled run posts no callback.
            if (canceled)
                return;
            context.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    context.onMovieListDownloaded(cat);
                }
            });
        }

    }


    /**
     * The task that dequeueDownload runs. doInBackground renews the session when needed and
     * fetches search results, the category list or one category's page. onProgressUpdate shows new
     * categories before the first movie page arrives, and onPostExecute hands over to
     * onMovieListDownloaded, which advances the queue.
     */
    class DownloadMovieList extends AsyncTask<String, String, String>
    {
        MoviesListActivity context;
        VodCategory cat;
        int start, end;
        boolean canceled;

        public void Cancel()
        {
            canceled = true;
        }

        final int searchNo;

        public DownloadMovieList(MoviesListActivity context, VodCategory cat, int start, int end)
        {
            this.context = context;
            this.start = start;
            this.end = end;
            this.cat = cat;
            // Taken here, on the UI thread: a search typed before this task runs drops its results.
            this.searchNo = context.searchNo;
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Already true from dequeueDownload; written again here from the background thread.
            context.gettingMovieList = true;
            // Set when the server answered 403 and the session must be renewed
            boolean retry = false;
            int tries = 0;
            do
            {
                if (retry || StalkerThread.getAuth() == null)
                {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (status == 2 && StalkerThread.getActiveServer().isCredetialUsed())
                    {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword()))
                            return null;

                        if (StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context) != 0)
                            return null;
                    } else if (status != 0)
                    {
                        return null;
                    }
                }

                // The search text is read now, when the task runs, so a search that waited in the
                // queue uses the latest text. The end value is passed to searchVod, and a search
                // gets no 403 retry.
                if (cat != null && cat.isSearch() && context.searchedMovie != null)
                {
                    Vector<VodChannel> search = StalkerProtocol.searchVod(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, end, context.searchedMovie);

                    context.updateMovieSearchList(search, searchNo);
                    return null;
                } else if (cat != null && cat.isSearch() && context.abcMovie != null)
                {
                    // Reached only when no search text is set.
                    Vector<VodChannel> search = StalkerProtocol.pickVod(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, end, context.abcMovie);

                    context.updateMovieSearchList(search, searchNo);
                    return null;
                } else if (cat == null)
                {
                    Vector<VodCategory> cats = StalkerProtocol.getVodCategory(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
                    // Same retry rule as above: at most three tries on 403.
                    retry = (StalkerProtocol.getLastError() == 403) && (++tries < 3);
                    if (!cats.isEmpty())
                    {
                        ChannelManager.updateVodCategories(cats, MoviesListActivity.this);
                        // Published before the "*" page is fetched, so the category list appears
                        // on the UI thread while movies are still loading.
                        publishProgress(params);
                        for (VodCategory category : cats)
                        {
                            if (category.getId().equalsIgnoreCase("*"))
                            {
                                ChannelManager.updateMovieList(StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), category, start, end));
                                break;
                            }
                        }
                    }
                } else
                {
                    Vector channels = StalkerProtocol.getMoviesOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), cat, start, end);
                    ChannelManager.updateMovieList(channels);
                }
            } while (retry && !canceled);
            return null;
        }

        /**
         * Runs on the UI thread.
         */
        @Override
        protected final void onProgressUpdate(String... progress)
        {
            context.onMoviesListUpdate(cat);
        }

        /**
         * Runs on the UI thread after doInBackground returns, unless the task was cancelled
         * through cancel.
         */
        @Override
        protected final void onPostExecute(String result)
        {
            context.onMovieListDownloaded(cat);
        }
    }

    /**
     * Starts a search from the box. Spaces become %20, so "the dark knight" becomes
     * "the%20dark%20knight"; no other character changes. The search number is raised, old results
     * are cleared, and the shared search category takes the current category's id, title and
     * alias. adapter must exist, or the call throws.
     */
    public void onMainSearch(String searchString, String abc)
    {
        searchedMovie = searchString.replaceAll(" ", "%20");
        abcMovie = abc;
        VodCategory currCat = adapter.getCategory();
        searchNo++;
        this.clearMovieSearchList();
        // After the first search the list already shows movieSearchList, so it copies its own ids
        // and keeps them.
        this.movieSearchList.setIds(currCat.getId(), currCat.getTitle(), currCat.getAlias());
        this.movieSearchList.setSearch(true);
        // Every search uses the same id and the range 0–0. An identical search still waiting in
        // the queue is therefore not added again, and the waiting one picks up the latest text
        // when it runs; a running one drops its results for the one queued behind it.
        this.downloadMovieList(movieSearchList, 0, 0);
    }

    /**
     * Gets a playable address for a channel off the UI thread. It renews the session when needed,
     * asks the server for a temporary address, and posts asyncTune to the UI thread unless
     * cancelled.
     */
    class AsyncTuneRunnable implements Runnable
    {
        MoviesListActivity context;
        String cmd;
        VodChannel ch;
        String streamUrl;
        boolean canceled;

        public void Cancel()
        {
            canceled = true;
        }

        public AsyncTuneRunnable(MoviesListActivity context, String cmd, VodChannel ch)
        {
            this.context = context;
            this.cmd = cmd;
            this.ch = ch;
        }

        public void run()
        {
            streamUrl = "";
            // Set when the server answered 403 and the session must be renewed
            boolean retry = false;
            int tries = 0;
            do
            {
                if (retry || StalkerThread.getAuth() == null)
                {
                    String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
                    StalkerThread.setAuth(auth);
                    int status = StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context);
                    if (status == 2 && StalkerThread.getActiveServer().isCredetialUsed())
                    {
                        if (!StalkerProtocol.doAuth(StalkerThread.getMac(), StalkerThread.getHost(), auth, StalkerThread.getActiveServer().getUsername(), StalkerThread.getActiveServer().getPassword()))
                            break;

                        if (StalkerProtocol.getProfiles(StalkerThread.getMac(), StalkerThread.getHost(), auth, context) != 0)
                            break;
                    } else if (status != 0)
                    {
                        break;
                    }
                }
                // The default path is "/media/" plus the channel number, so channel number 42
                // gives "/media/42.mpg". A stream URL that starts with none of the four schemes is
                // used as the path instead.
                String path = "/media/" + ch.channelNumber() + ".mpg";
                String selectedSerie = ch.getSelectedSerie();
                if (!ch.streamUrl().startsWith("http://") && !ch.streamUrl().startsWith("https://") && !ch.streamUrl().startsWith("rtmp://") && !ch.streamUrl().startsWith("rtsp://"))
                    path = ch.streamUrl();
                streamUrl = StalkerProtocol.createVodTmpUrl(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), path, selectedSerie, "");
                // At most two tries on 403: the first gives tries 1 < 2 and retries, the second
                // gives 2 < 2 and stops.
                retry = (StalkerProtocol.getLastError() == 403) && (++tries < 2);
            } while (retry && !canceled);
            // A cancelled run does not tune.
            if (canceled)
                return;
            this.context.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    context.asyncTune(AsyncTuneRunnable.this.ch, AsyncTuneRunnable.this.streamUrl);
                }
            });
        }
    }

    /**
     * Runs on the UI thread. A protocol error left by the request shows a "Cannot Play" dialog,
     * with the same text whatever the status, and stops. Otherwise the fetched address is played,
     * or the channel's own stream URL when the fetched one is null or empty.
     */
    public void asyncTune(VodChannel ch, String pstreamUrl)
    {
        String streamUrl;
        if (StalkerProtocol.getLastError() != 0)
        {

            if (Constants.stalkerProtocolStatus == 1)
            {
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("Error");
                dialog.setMessage("Cannot Play at this time. please try later.");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                    }
                });
                try
                {
                    dialog.show();
                } catch (Exception e)
                {
                }
            } else
            {
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("Error");
                dialog.setMessage("Cannot Play at this time. please try later.");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                    }
                });
                try
                {
                    dialog.show();
                } catch (Exception e)
                {
                }
            }
            return;
        }

        if ((pstreamUrl == null) || (pstreamUrl.isEmpty()))
            streamUrl = ch.streamUrl();
        else
            streamUrl = pstreamUrl;

        Log.d(TAG, "go to player...");
        // The actors text is passed to the player as its description.
        openPlayer(streamUrl, ch.getActors(), ch.logoUrl(), ch.channelName(), 0);
    }

    /**
     * Starts the player with url, description, logo and name extras. startFrom becomes the request
     * code, and both callers here pass 0.
     */
    protected void openPlayer(String streamUrl, String summary, String logoUrl, String channelName, int startFrom)
    {
        Intent i = new Intent(this, ExoMoviesPlayerActivity.class).putExtra("url", streamUrl);
        i.putExtra("description", summary);
        i.putExtra("logo", logoUrl).putExtra("name", channelName);
        startActivityForResult(i, startFrom);
    }

    /**
     * On a PIN equal to the parent password, ignoring case, the waiting channel plays: a
     * custom-protocol channel through a background tune, any other channel directly. The waiting
     * channel is then cleared, except on the custom-protocol path, which returns first.
     */
    public void onApplyPin(String pin)
    {
        if (pin.equalsIgnoreCase(StalkerProtocol.getParentPassword()))
        {
            VodChannel ch = waitPinChannel;
            if (ch.useCustomProtocol())
            {
                showProgress();
                // The last space-separated word of the stream URL becomes cmd. For example, "word1
                // word2" gives "word2", and a URL without spaces gives the whole URL.
                String[] params = ch.streamUrl().split(" ");
                new Thread(new AsyncTuneRunnable(this, params[params.length - 1], ch)).start();
                return;
            } else
            {
                openPlayer(ch.streamUrl(), ch.getActors(), ch.logoUrl(), ch.channelName(), 0);
            }
        }
        waitPinChannel = null;
    }

    /**
     * Cancelling drops the waiting channel.
     */
    public void onCancelPin()
    {
        waitPinChannel = null;
    }
}
