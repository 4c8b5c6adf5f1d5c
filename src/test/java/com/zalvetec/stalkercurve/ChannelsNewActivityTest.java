/*
 * Robolectric tests for the classic Live TV screen, run against the stub portal inherited from
 * TestPortal. The static helpers open the screen and wait for its first load, move the category
 * highlight and wait for its channels, read a TextView from a fresh adapter row, and confirm a
 * long press. They are also called from ChannelsNewActivity3Test and LiveTvPlayersTest. The tests
 * check the category rows, the paging of channels, adding and removing favourites, which are
 * stored per server name, and the handling of an expired account.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelsNewActivityTest extends TestPortal {

    /** Opens Live TV from the home screen and waits for the first category to load. */
    static ChannelsNewActivity openLiveTv() throws Exception {
        final ChannelsNewActivity activity = Robolectric.buildActivity(ChannelsNewActivity.class, openEntry("Live TV")).setup().get();
        final GridView grid = activity.findViewById(R.id.chan_list);
        TestPortal.waitFor(() -> grid.getAdapter() != null && !activity.isGettingMovieList());
        return activity;
    }

    /** Moves the highlight to a row of the category list and waits for its channels. */
    static void highlight(final ChannelsNewActivity activity, int row) throws Exception {
        ListView cats = activity.findViewById(R.id.cat_list);
        // Calls the category list's selection listener directly, as a D-pad highlight would.
        cats.getOnItemSelectedListener().onItemSelected(cats, null, row, row);
        // Advances the main looper's clock by 700 ms so that work the highlight posts with a delay
        // runs before the load is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        TestPortal.waitFor(() -> !activity.isGettingMovieList());
    }

    static String text(Adapter adapter, int position, int id) {
        // Passing no convertView and no parent builds a new row view each call, so the text
        // matches the adapter's current data.
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    /** Long-presses a channel of the grid and presses the dialog's OK button, whose label it returns. */
    static String longPressAndConfirm(ChannelsNewActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.chan_list);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button ok = dialog.findViewById(R.id.dialog_okay);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The label is read after the click, so callers see the label the dialog showed for this
        // channel: "Add" outside the favourites row and "Remove" in it.
        return ok.getText().toString();
    }

    @Test
    public void categoriesLoadAndAHighlightedCategoryLoadsItsChannelsPageByPage() throws Exception {
        ChannelsNewActivity activity = openLiveTv();
        ListView cats = activity.findViewById(R.id.cat_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < cats.getAdapter().getCount(); i++)
            rows.add(text(cats.getAdapter(), i, R.id.cat_name));
        // Category rows in the order the screen lists them; other tests pick categories by these
        // row numbers.
        assertEquals(Arrays.asList("All", "Favourites", "News", "Sports", "FOR ADULTS", "Kids"), rows);

        GridView grid = activity.findViewById(R.id.chan_list);
        // All is the first category loaded, with 13 channels across every category.
        assertEquals(13, grid.getAdapter().getCount());
        assertEquals("101  News One", text(grid.getAdapter(), 0, R.id.chan_name));

        highlight(activity, 2);
        Category news = activity.adapter.getCategory();
        assertEquals("News", news.getTitle());
        // Five channels a page: the sixth row asks for the second page.
        assertEquals(5, news.getMaxPageItems());
        // Six rows means five channels plus one extra row standing for the page still to come.
        assertEquals(6, grid.getAdapter().getCount());
        // The second page arrives in the background, and the sixth channel, Weather (106), then
        // fills the extra row.
        TestPortal.waitFor(() -> news.getChannels().size() == 6);
        assertEquals("106  Weather", text(grid.getAdapter(), 5, R.id.chan_name));
    }

    @Test
    public void longPressAddsToTheServersFavouritesAndRemovesInTheFavouritesRow() throws Exception {
        ChannelsNewActivity activity = openLiveTv();
        highlight(activity, 2);
        assertEquals("Add", longPressAndConfirm(activity, 0));
        assertEquals("Added To Favourites.", ShadowToast.getTextOfLatestToast());
        // Adding the same channel again shows the "Channel Already Added." toast.
        longPressAndConfirm(activity, 0);
        assertEquals("Channel Already Added.", ShadowToast.getTextOfLatestToast());
        // Row 2 of News, World News (103), becomes the second favourite.
        longPressAndConfirm(activity, 2);

        highlight(activity, 1);
        GridView grid = activity.findViewById(R.id.chan_list);
        // Favourites keeps the order in which channels were added, so News One comes first.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("101  News One", text(grid.getAdapter(), 0, R.id.chan_name));
        assertEquals("Remove", longPressAndConfirm(activity, 0));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("103  World News", text(grid.getAdapter(), 0, R.id.chan_name));
        // The favourite is stored with channel number 103 under the server name "stub", and
        // another server name has no favourites.
        assertTrue(new FavChannelsDB(activity).checkAlreadyExist(103, "stub"));
        assertTrue(new FavChannelsDB(activity).getFavChannelsData("another server").isEmpty());
    }

    @Test
    public void anExpiredAccountIsShownAndClosesTheScreen() throws Exception {
        // Connects with the expired MAC, so the portal's answer makes the screen show its error
        // dialog instead of categories.
        TestPortal.connect(portal, TestPortal.EXPIRED_MAC);
        final ChannelsNewActivity activity = Robolectric.buildActivity(ChannelsNewActivity.class).setup().get();
        TestPortal.waitFor(() -> activity.errorDialog != null && activity.errorDialog.isShowing());
        assertTrue(shadowOf(activity.errorDialog).getTitle().toString().startsWith("Account Expired"));
        activity.errorDialog.dismiss();
        // Idling runs the dismiss listener, which finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
