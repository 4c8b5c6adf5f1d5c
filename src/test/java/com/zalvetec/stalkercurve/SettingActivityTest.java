/*
 * Opens the settings grid from the home screen and checks its entries: Wifi hands off to the
 * system Wi-Fi settings, Speed Test only shows a toast, Manage Categories hides live categories,
 * and Refresh All drops cached data. setHidden walks the two Manage Categories dialogs and asserts
 * the row's current state before toggling it. liveRows then opens a fresh live TV screen to read
 * which categories it shows.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends TestPortal {

    private static SettingActivity openSettings() {
        return Robolectric.buildActivity(SettingActivity.class, openEntry("Settings")).setup().get();
    }

    private static void clickEntry(SettingActivity settings, String label) {
        GridView grid = settings.findViewById(R.id.setting_grid_view);
        // The position is looked up in the screen's own labels array, so the click follows the
        // label.
        int position = Arrays.asList(settings.labels).indexOf(label);
        grid.performItemClick(null, position, position);
    }

    @Test
    public void opensFromHomeWithItsEntriesAndWifiOpensTheWifiSettings() {
        SettingActivity settings = openSettings();
        GridView grid = settings.findViewById(R.id.setting_grid_view);
        assertEquals(9, grid.getAdapter().getCount());
        clickEntry(settings, "Wifi");
        // Wifi starts the system's Wi-Fi settings action.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        clickEntry(settings, "Speed Test");
        assertEquals("Speed Test is not available.", ShadowToast.getTextOfLatestToast());
        // Speed Test starts no screen, so the started-activity queue stays empty.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    /** Manage Categories for live TV: ticks or unticks title, then OK. */
    private void setHidden(SettingActivity settings, String title, boolean hide) throws Exception {
        clickEntry(settings, "Manage Categories");
        final AlertDialog kinds = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 of the first dialog is live TV; picking it opens a second dialog with that kind's
        // category titles.
        kinds.getListView().performItemClick(null, 0, 0);
        // The title list comes in a new dialog, so the wait lasts until the latest dialog is no
        // longer the first one.
        TestPortal.waitFor(() -> ShadowDialog.getLatestDialog() != kinds);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView titles = choice.getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < titles.getAdapter().getCount(); i++)
            shown.add(titles.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("News", "Sports", "FOR ADULTS", "Kids"), shown);
        int row = shown.indexOf(title);
        // A ticked row is a shown category; asserting the opposite of the request first makes sure
        // the click toggles it the intended way.
        assertEquals(!hide, titles.isItemChecked(row));
        titles.performItemClick(null, row, row);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after OK runs any work the button posted to the main looper before the live
        // screen is opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> liveRows() throws Exception {
        // A fresh live TV screen on each call reads the categories as they are saved at that
        // moment.
        ChannelsNewActivity live = ChannelsNewActivityTest.openLiveTv();
        ListView cats = live.findViewById(R.id.cat_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < cats.getAdapter().getCount(); i++)
            rows.add(ChannelsNewActivityTest.text(cats.getAdapter(), i, R.id.cat_name));
        return rows;
    }

    @Test
    public void aLiveCategoryHiddenInManageCategoriesNoLongerShowsUntilShownAgain() throws Exception {
        SettingActivity settings = openSettings();
        setHidden(settings, "Sports", true);
        // All and Favourites come before the portal's categories, and only Sports has gone.
        assertEquals(Arrays.asList("All", "Favourites", "News", "FOR ADULTS", "Kids"), liveRows());
        setHidden(settings, "Sports", false);
        assertTrue(liveRows().contains("Sports"));
    }

    @Test
    public void refreshAllMakesTheNextScreenLoadFromThePortalAgain() throws Exception {
        ChannelsNewActivityTest.openLiveTv();
        // Opening live TV once costs one handshake with the portal.
        assertEquals(1, Collections.frequency(portal.log, "handshake"));

        clickEntry(openSettings(), "Refresh All");
        // Refresh All clears the cached categories and the token.
        assertTrue(ChannelManager.getCategories().isEmpty());
        assertNull(StalkerThread.getAuth());

        MoviesTest.open("Movies", MoviesListActivity.class);
        // A second handshake shows the movie screen had to log in to the portal again.
        assertEquals(2, Collections.frequency(portal.log, "handshake"));
    }
}
