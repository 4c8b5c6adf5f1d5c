/*
 * Robolectric tests for the preview-style Live TV screen, run against the stub portal inherited
 * from TestPortal. setUp opens the screen from its home entry and waits until the grid has an
 * adapter and no channel list load is running. Tests then drive the category list, the grid's
 * selection, click and long-press listeners, and key events. They check the screen's fields, the
 * dialogs it shows, and the portal's played list and log. waitForPlaying passes only once the
 * playing channel, the portal's served stream and the video view all agree. The closing test opens
 * the ExoPlayer screen afterwards to check the EPG each of its rows shows.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChannelsNewActivity3Test extends TestPortal {

    /**
     * Rebuilt by setUp before every test, so no test sees another's screen or selection.
     */
    private ChannelsNewActivity3 live;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the grid is looked up.
        live = Robolectric.buildActivity(ChannelsNewActivity3.class, openEntry("Live TV with preview")).setup().get();
        grid = live.findViewById(R.id.chan_list);
        // An adapter can be set before the first page has arrived, so the wait also needs no list
        // load to be running.
        TestPortal.waitFor(() -> grid.getAdapter() != null && !live.isGettingMovieList());
    }

    /** Clicks a row of the category list and waits for its first page. */
    private void clickCategory(int row) throws Exception {
        ListView cats = live.findViewById(R.id.cat_list);
        // The row number serves as both the position and the id; no row view is passed, so the
        // listener must work from the position alone.
        cats.performItemClick(null, row, row);
        // The loading flag is already false before the click's load starts, so the wait also needs
        // channels in the list to pass.
        TestPortal.waitFor(() -> !live.isGettingMovieList() && !live.currentChannels.isEmpty());
    }

    private void clickChannel(int position) {
        grid.performItemClick(null, position, position);
    }

    private void waitForPlaying(String name, String number) throws Exception {
        // All four must hold at once: a name match alone passes before the stream is fetched, and
        // a fetch alone passes before the video view reports playback.
        TestPortal.waitFor(() -> live.playingChannel != null && name.equals(live.playingChannel.channelName())
                && portal.played.contains(number + ".ts") && live.videoView.isPlaying());
    }

    @Test
    public void categoriesByClickAHighlightShowsTheEpgAClickPlaysAndASecondGoesFullScreen() throws Exception {
        // Row 2 of the category list is News, whose first channel is News One.
        clickCategory(2);
        assertEquals("News One", live.currentChannels.get(0).channelName());

        // Calls the grid's selection listener directly for position 1, as a D-pad highlight would,
        // without a touch click.
        grid.getOnItemSelectedListener().onItemSelected(grid, null, 1, 1);
        final TextView selected = live.findViewById(R.id.selected_channel_text);
        // The highlight label joins number and name as "102: News Two".
        assertEquals("102: News Two", selected.getText().toString());
        // The grid's own selection of the first row fetches that row's EPG as well, and the answer
        // that lands last fills the list; once News Two's EPG is cached, its highlight shows it at once.
        TestPortal.waitFor(() -> live.currentChannels.get(1).epg != null);
        grid.getOnItemSelectedListener().onItemSelected(grid, null, 1, 1);
        final ListView epg = live.findViewById(R.id.short_epg);
        final String onAir = live.currentChannels.get(1).getCurPlaying();
        // The first short EPG entry ends in " - " followed by the programme now on air, for
        // example "... - Morning Report" when that is on.
        assertTrue(epg.getAdapter().getCount() > 0 && epg.getAdapter().getItem(0).toString().endsWith(" - " + onAir));

        // A click on a channel that is not playing starts it in the window without going full
        // screen.
        clickChannel(1);
        waitForPlaying("News Two", "102");
        assertFalse(live.isFullscreen);
        // The portal must log "play 102" before the second click is made.
        TestPortal.waitFor(() -> portal.log.contains("play 102"));
        // A second click on the channel that is already playing switches to full screen.
        clickChannel(1);
        assertTrue(live.isFullscreen);
        // In full screen, UP moves to the next row of the grid (103 World News) and DOWN moves
        // back to 102.
        live.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        waitForPlaying("World News", "103");
        live.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        waitForPlaying("News Two", "102");

        // MENU, windowed, opens the guide of the highlighted channel; on return the channel plays again.
        live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // BACK leaves full screen and keeps the activity open.
        assertFalse(live.isFullscreen);
        live.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // MENU in windowed mode starts TvGuideActivity; the recorded intent carries the
        // highlighted channel under CURRENT_CHANNEL.
        Intent guide = shadowOf(live).getNextStartedActivity();
        assertEquals(TvGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("News Two", ((Channel) guide.getSerializableExtra(TvGuideActivity.CURRENT_CHANNEL)).channelName());
        // Emptied so that the wait below can pass only on a new request for 102.ts made after the
        // guide returns.
        portal.played.clear();
        // Delivers a cancelled result with no data, as if the user backed out of the guide.
        shadowOf(live).receiveResult(guide, android.app.Activity.RESULT_CANCELED, null);
        waitForPlaying("News Two", "102");
    }

    @Test
    public void aCensoredChannelPlaysOnlyWithTheParentPassword() throws Exception {
        // Row 4 is FOR ADULTS, whose first channel, Night, asks for a PIN.
        clickCategory(4);
        assertEquals("Night", live.currentChannels.get(0).channelName());
        clickChannel(0);
        // Clicking a censored channel shows a PinDialog instead of playing it.
        PinDialog pin = (PinDialog) ShadowDialog.getLatestDialog();
        ((TextView) pin.findViewById(R.id.lock_et)).setText("1234");
        pin.findViewById(R.id.lock_ok_button).performClick();
        // Runs the work posted by the OK button before checking that nothing plays after the
        // rejected PIN.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(live.playingChannel);

        clickChannel(0);
        pin = (PinDialog) ShadowDialog.getLatestDialog();
        ((TextView) pin.findViewById(R.id.lock_et)).setText(StalkerProtocol.getParentPassword());
        pin.findViewById(R.id.lock_ok_button).performClick();
        waitForPlaying("Night", "301");
    }

    @Test
    public void zappingInFullScreenOntoACensoredChannelAsksTheParentPassword() throws Exception {
        // Row 0 is All, which lists every category's channels page by page.
        clickCategory(0);
        // A long press on a row still loading does nothing.
        int loading = live.currentChannels.size();
        assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, null, loading, loading));

        // Row 3 of All is Local News (104); the second click on it goes full screen.
        clickChannel(3);
        waitForPlaying("Local News", "104");
        clickChannel(3);
        assertTrue(live.isFullscreen);
        // The rows above Local News in order; each UP moves exactly one row, crossing page
        // boundaries.
        String[] next = {"Business News", "Weather", "Sport One", "Sport Two", "Racing"};
        for (String name : next) {
            live.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
            // Zapping onto the last loaded row loads the next page.
            TestPortal.waitFor(() -> live.playingChannel.channelName().equals(name) && !live.isGettingMovieList());
        }
        // The row after Racing is Night, so this UP opens the PIN dialog and playingChannel stays
        // Racing until the PIN is accepted.
        live.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        PinDialog pin = (PinDialog) ShadowDialog.getLatestDialog();
        assertEquals("Racing", live.playingChannel.channelName());
        ((TextView) pin.findViewById(R.id.lock_et)).setText(StalkerProtocol.getParentPassword());
        pin.findViewById(R.id.lock_ok_button).performClick();
        waitForPlaying("Night", "301");
    }

    /** Long-presses a channel and presses the dialog's button. */
    private void longPress(int position, int button) {
        // The long press opens an AlertDialog; the button is pressed on that dialog, and idling
        // then runs the work the button posts.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressAddsToThePortalsFavouritesWhichTheFavouritesRowLists() throws Exception {
        clickCategory(2);
        // In News, positive adds row 0 (News One) and row 2 (World News) to the portal's
        // favourites.
        longPress(0, AlertDialog.BUTTON_POSITIVE);
        longPress(2, AlertDialog.BUTTON_POSITIVE);
        ListView cats = live.findViewById(R.id.cat_list);
        // Row 1 is Favourites, which reads the list back from the portal.
        cats.performItemClick(null, 1, 1);
        TestPortal.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Row text is the number and name separated by two spaces.
        assertEquals("103  World News", ChannelsNewActivityTest.text(grid.getAdapter(), 1, R.id.chan_name));

        // In the Favourites row the negative button removes the channel, so News One goes and only
        // World News is left.
        longPress(0, AlertDialog.BUTTON_NEGATIVE);
        TestPortal.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertEquals("103  World News", ChannelsNewActivityTest.text(grid.getAdapter(), 0, R.id.chan_name));
    }

    @Test
    public void theExoPlayerScreenOpenedNextGivesEachOfItsRowsItsProgramme() throws Exception {
        // Loads Sports (row 3) and then Kids (row 5) before the ExoPlayer screen opens.
        clickCategory(3);
        clickCategory(5);
        XExoPlayerActivity exo = Robolectric.buildActivity(XExoPlayerActivity.class, openEntry("Live TV (ExoPlayer)")).setup().get();
        final ListView rows = exo.findViewById(R.id.chan_list);
        TestPortal.waitFor(() -> {
            Category all = exo.adapter.getCategory();
            // Seconds into the current hour as a percentage; for example 1800 s gives 1800 * 100 /
            // 3600 = 50, and each row's bar may be off by at most 2.
            int expected = (int) (System.currentTimeMillis() / 1000 % 3600 * 100 / 3600);
            for (int i = 0; i < all.getChannels().size(); i++) {
                // Builds each row view fresh from the adapter, so its EPG text and progress
                // reflect the channel data at that moment.
                View row = rows.getAdapter().getView(i, null, rows);
                if (!((TextView) row.findViewById(R.id.chan_epg)).getText().toString().endsWith("- " + all.getChannels().get(i).getCurPlaying())
                        || Math.abs(((SeekBar) row.findViewById(R.id.ch_progressBar)).getProgress() - expected) > 2)
                    return false;
            }
            // The rows' EPG chain has taken every number the loads queued, and none was left over.
            return !all.getChannels().isEmpty() && ChannelManager.tvEpgChannels.isEmpty();
        });
    }
}
