/*
 * Runs the settings grid and its actions. A click maps through labels to open(), which launches a
 * system settings screen, clears the loaded data or starts Manage Categories. Manage Categories
 * has three steps: chooseCategoryKind() picks a kind, loadCategories() fetches that kind's titles
 * from the portal on a worker thread, and chooseHidden(), back on the UI thread, edits which
 * titles CatDatabase keeps as hidden. The kind index chosen in the first dialog selects both the
 * portal call and, through CATEGORY_TABLES, the table written.
 */
package com.zalvetec.stalkercurve;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Vector;

/**
 * The settings grid: DataAdapter's entries, or DataAdapterTv's on a TV. The two order their
 * entries differently, so a click goes by the entry's label.
 */
public class SettingActivity extends Activity {

    /**
     * Parallel to CATEGORY_TABLES: the dialog's index 0, 1 or 2 picks both the label and the
     * table, so the two arrays must keep the same order and length.
     */
    static final String[] CATEGORY_KINDS = {"Live TV", "Movies", "Series"};
    static final String[] CATEGORY_TABLES = {CatDatabase.TABLE_CAT, CatDatabase.TABLE_MOVIE_CAT, CatDatabase.TABLE_SER_CAT};

    /**
     * Set from the same class whose adapter fills the grid, so a clicked position reads back that
     * adapter class's label array.
     */
    String[] labels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setting);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        GridView grid = findViewById(R.id.setting_grid_view);
        // The display DPI feeds the TV check, which decides both the adapter and the labels.
        if (HomeActivity.isItSmartTv((UiModeManager) getSystemService(UI_MODE_SERVICE), metrics.densityDpi)) {
            labels = DataAdapterTv.result;
            grid.setAdapter(new DataAdapterTv(this));
        } else {
            labels = DataAdapter.result;
            grid.setAdapter(new DataAdapter(this));
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(labels[position]);
            }
        });
    }

    void open(String label) {
        switch (label) {
            case "Wifi":
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case "Display":
                startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
                break;
            case "All Settings":
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                break;
            case "Application Info":
            // Both wordings open this app's own details page in the system settings.
            case "App And Account Info":
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                break;
            case "Refresh All":
                refreshAll();
                Toast.makeText(this, "Everything will load afresh.", Toast.LENGTH_LONG).show();
                break;
            case "Manage Categories":
                chooseCategoryKind();
                break;
            default:
                // A label without a case only gets this toast.
                Toast.makeText(this, label + " is not available.", Toast.LENGTH_LONG).show();
        }
    }

    /** Forgets the loaded categories, channels, movies and series and the token. */
    static void refreshAll() {
        // Clears the shared ChannelManager collections first, then the lookup maps that the
        // category and channel classes keep.
        ChannelManager.categories.clear();
        ChannelManager.channelList.clear();
        ChannelManager.favoriteChannels.clear();
        ChannelManager.censoredMap.clear();
        ChannelManager.getCategoryIndexFromCategoryName.clear();
        ChannelManager.tvEpgChannels.clear();
        ChannelManager.movieList.clear();
        ChannelManager.vodCategories.clear();
        ChannelManager.seriesList.clear();
        ChannelManager.seriesCategories.clear();
        Category.clear();
        Channel.clear();
        VodCategory.clear();
        SeriesCateogory.clear();
        // Dropping the token makes the next StalkerProtocol.withToken() log in before its call,
        // because it logs in whenever getAuth() is null.
        StalkerThread.setAuth(null);
    }

    /** Manage Categories: live TV, movies or series first. */
    void chooseCategoryKind() {
        new AlertDialog.Builder(this).setTitle("Manage Categories")
                .setItems(CATEGORY_KINDS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadCategories(which);
                    }
                }).show();
    }

    /** The portal's categories of a kind, but "*", which lists them all. */
    void loadCategories(final int kind) {
        // The portal calls run off the UI thread; the dialog is shown through runOnUiThread once
        // they return.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Vector<String> titles = StalkerProtocol.withToken(SettingActivity.this,
                        new StalkerProtocol.PortalCall<Vector<String>>() {
                            @Override
                            public Vector<String> call(String mac, String host, String token) {
                                Vector<String> titles = new Vector<>();
                                // Live categories come back as Category, while movies and series
                                // come back as MediaCategory, hence the two branches. Kind 1 is
                                // movies and kind 2 is series.
                                if (kind == 0) {
                                    for (Category category : StalkerProtocol.getGenres(mac, host, token))
                                        if (!category.getId().equals("*"))
                                            titles.add(category.getTitle());
                                } else {
                                    Vector<? extends MediaCategory<?>> categories = kind == 1
                                            ? StalkerProtocol.getVodCategory(mac, host, token)
                                            : StalkerProtocol.getTvSeriesCategory(mac, host, token);
                                    for (MediaCategory<?> category : categories)
                                        if (!category.getId().equals("*"))
                                            titles.add(category.getTitle());
                                }
                                return titles;
                            }
                        });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Null means the login in withToken failed. Empty means the portal gave
                        // nothing usable, because categoriesOf returns an empty list on failure,
                        // or listed only "*".
                        if (titles == null || titles.isEmpty())
                            Toast.makeText(SettingActivity.this, "The categories can't be loaded at this time.", Toast.LENGTH_LONG).show();
                        else
                            chooseHidden(CATEGORY_TABLES[kind], titles);
                    }
                });
            }
        }).start();
    }

    /** Ticks the categories to hide; OK keeps the ticked ones in CatDatabase and drops the others. */
    void chooseHidden(final String table, final Vector<String> titles) {
        // Opens a new CatDatabase on each call. hidden is read once, before the dialog opens, and
        // the OK handler compares against that snapshot.
        final CatDatabase database = new CatDatabase(this);
        final Vector<String> hidden = database.getCategoryData(table);
        // checked starts as the stored state. For example, titles [News, Sports] with Sports
        // hidden gives [false, true].
        final boolean[] checked = new boolean[titles.size()];
        for (int i = 0; i < checked.length; i++)
            checked[i] = hidden.contains(titles.get(i));
        new AlertDialog.Builder(this).setTitle("Categories to hide")
                .setMultiChoiceItems(titles.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The dialog ticks this same array, so OK sees the user's final choice.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < checked.length; i++) {
                            // Only changes are written. With stored [false, true] and final [true,
                            // false], News is inserted and Sports is deleted. Hidden titles that
                            // the portal no longer lists stay stored, and Cancel writes nothing.
                            if (checked[i] && !hidden.contains(titles.get(i)))
                                database.insertCatData(titles.get(i), table);
                            else if (!checked[i] && hidden.contains(titles.get(i)))
                                database.deleteCategory(titles.get(i), table);
                        }
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }
}
