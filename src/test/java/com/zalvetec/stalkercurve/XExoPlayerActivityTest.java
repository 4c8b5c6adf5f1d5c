package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class XExoPlayerActivityTest extends TestPortal {

    /**
     * Kept so tearDown can drive the lifecycle of the same screen.
     */
    private ActivityController<XExoPlayerActivity> controller;
    private XExoPlayerActivity live;
    private ListView channels;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(XExoPlayerActivity.class, openEntry("Live TV (ExoPlayer)")).setup();
        live = controller.get();
        channels = live.findViewById(R.id.chan_list);
        // The first channel of the first category plays at start.
        waitForPlaying("News One", "101");
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        Thread.sleep(300);
    }

    private void waitForPlaying(String name, String number) throws Exception {
        TestPortal.waitFor(() -> live.playingChannel != null && name.equals(live.playingChannel.channelName())
                && portal.played.contains(number + ".ts"));
    }

    /** Moves the highlight to a row of the category list and lets its 500 ms settle. */
    private void highlightCategory(int row) {
        ListView cats = live.findViewById(R.id.cat_list);
        cats.getOnItemSelectedListener().onItemSelected(cats, cats.getAdapter().getView(row, null, cats), row, row);
        // Advancing the main looper's clock by 700 ms passes the settle delay, so the category
        // change has run before this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    @Test
    public void rowsShowTheirProgrammeAndAClickOnThePlayingChannelGoesFullScreen() throws Exception {
        // The row shows the programme on air and how far into its hour it is.
        final String onAir = live.playingChannel.getCurPlaying();
        TestPortal.waitFor(() -> {
            View row = channels.getAdapter().getView(0, null, channels);
            // Percent of the current hour gone; 1800 s into the hour gives 1800 * 100 / 3600 = 50.
            int expected = (int) (System.currentTimeMillis() / 1000 % 3600 * 100 / 3600);
            // The tolerance of 2 allows for the clock moving between drawing the row and computing
            // the expected value.
            return ((TextView) row.findViewById(R.id.chan_epg)).getText().toString().endsWith("- " + onAir)
                    && Math.abs(((SeekBar) row.findViewById(R.id.ch_progressBar)).getProgress() - expected) <= 2;
        });

        final TextView quality = live.findViewById(R.id.channels_quality);
        // Cleared so the FHD wait below can only pass once the newly chosen channel has set it.
        quality.setText("");
        // Row 1 isn't playing yet, so this click switches channel; the same click on the now
        // playing row goes full screen.
        channels.performItemClick(null, 1, 1);
        waitForPlaying("News Two", "102");
        TestPortal.waitFor(() -> "FHD".equals(quality.getText().toString()));
        channels.performItemClick(null, 1, 1);
        assertTrue(live.isFullscreen);
        assertEquals("1920 x 1080", ((TextView) live.findViewById(R.id.channel_resolution)).getText().toString());

        // Back hides the info, then leaves full screen; right on the channel list opens the
        // guide of the highlighted channel.
        live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(live.isFullscreen);
        // Focus must be on the channel list, or the right key below would go to another view.
        assertTrue(channels.requestFocus());
        // Row 2 is World News, the channel the guide has to open with.
        channels.getOnItemSelectedListener().onItemSelected(channels, null, 2, 2);
        channels.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Intent guide = shadowOf(live).getNextStartedActivity();
        assertEquals(TvGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("World News", ((Channel) guide.getSerializableExtra(TvGuideActivity.CURRENT_CHANNEL)).channelName());

        controller.pause();
        // Pausing has to end the stream; the portal's stop entry may arrive later, hence the wait.
        TestPortal.waitFor(() -> portal.log.contains("stop"));
    }

    @Test
    public void aTempLinkThatResolvesAfterAnotherChannelWasChosenIsDropped() throws Exception {
        // World News resolves a temp link on a worker thread; Local News plays at once.
        channels.performItemClick(null, 2, 2);
        // Clicked straight after row 2, while its link is still resolving.
        channels.performItemClick(null, 3, 3);
        waitForPlaying("Local News", "104");
        // Gives World News's link time to resolve, then runs whatever was posted to the main
        // thread; the result must not replace the playing channel.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Local News", live.playingChannel.channelName());
    }

    @Test
    public void aCensoredCategoryOpensOnlyWithTheParentPassword() throws Exception {
        // Row 4 is the censored category; highlighting it brings up the pin dialog instead of
        // switching.
        highlightCategory(4);
        Dialog lock = ShadowDialog.getLatestDialog();
        ((TextView) lock.findViewById(R.id.lock_et)).setText("1234");
        // A wrong pin only shows a toast and leaves the category unchanged.
        lock.findViewById(R.id.lock_ok_button).performClick();
        assertEquals("Incorrect Pin", ShadowToast.getTextOfLatestToast());
        assertNotEquals("FOR ADULTS", live.adapter.getCategory().getTitle());

        ((TextView) lock.findViewById(R.id.lock_et)).setText(StalkerProtocol.getParentPassword());
        // The same dialog still works after a wrong pin; the category switches at once, while its
        // channels load afterwards.
        lock.findViewById(R.id.lock_ok_button).performClick();
        assertEquals("FOR ADULTS", live.adapter.getCategory().getTitle());
        TestPortal.waitFor(() -> live.adapter.getCategory().getChannels().size() == 1);
    }

    @Test
    public void longPressAddsToThePortalsFavouritesButRefusesALockedChannel() throws Exception {
        // Long-pressing row 1, News Two, opens the add dialog, and its okay button adds the
        // channel.
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 1, 1);
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.dialog_okay).performClick();

        // Category row 1 must then list one channel, and the favourites list must start with News
        // Two.
        highlightCategory(1);
        TestPortal.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() == 1
                && live.curFavChannels.get(0).channelName().equals("News Two"));

        highlightCategory(4);
        Dialog lock = ShadowDialog.getLatestDialog();
        ((TextView) lock.findViewById(R.id.lock_et)).setText(StalkerProtocol.getParentPassword());
        lock.findViewById(R.id.lock_ok_button).performClick();
        // Also waits for loading to end, so the long press hits the loaded locked channel and not
        // a list still filling.
        TestPortal.waitFor(() -> live.adapter.getCategory().getChannels().size() == 1 && !live.isGettingMovieList());
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 0, 0);
        // A locked channel is refused with this toast.
        assertEquals("Cannot add lock channel to favorites.", ShadowToast.getTextOfLatestToast());
    }
}
