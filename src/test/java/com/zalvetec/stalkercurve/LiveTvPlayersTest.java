/*
 * Robolectric tests for the players that Live TV opens, against the stub portal inherited from
 * TestPortal. Television mode opens MainChannelsPlayer and phone mode opens
 * AndroidPlayerMobileActivity. The sw600dp qualifier opens FavoriteChannelsActivity from the
 * favourites row, and the phone opens AndroidPlayerMobileFavoriteActivity. Helpers click a grid
 * channel, assert which player the resulting intent starts and build it with that intent. They
 * also drive the player's channel list dialog and end a stream on purpose. leaveAndReturn checks
 * that pausing cancels a pending replay and that resuming fetches the stream again. The tests
 * cover zapping, category changes in the list that skip FOR ADULTS, the last played channel and
 * favourites.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import tv.danmaku.ijk.media.widget.IjkVideoView;

@RunWith(RobolectricTestRunner.class)
public class LiveTvPlayersTest extends TestPortal {

    static void televisionMode() {
        UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // Television mode is what makes a grid click open MainChannelsPlayer instead of the mobile
        // player.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** Clicks a channel of Live TV's grid and starts the player it opens. */
    static <T extends Activity> T clickChannel(ChannelsNewActivity live, int position, Class<T> player) {
        return startPlayer(live, position, player).get();
    }

    /** Clicks a channel of Live TV's grid and returns the controller of the player it opens, set up. */
    static <T extends Activity> ActivityController<T> startPlayer(ChannelsNewActivity live, int position, Class<T> player) {
        GridView grid = live.findViewById(R.id.chan_list);
        grid.performItemClick(null, position, position);
        // The intent is read from the Live TV activity and checked before the player is built with
        // it, so the player receives the same extras the grid click produced.
        Intent intent = shadowOf(live).getNextStartedActivity();
        assertEquals(player.getName(), intent.getComponent().getClassName());
        // setup() creates, starts and resumes the player; callers that need to pause or resume it
        // later keep the controller.
        return Robolectric.buildActivity(player, intent).setup();
    }

    /** Hides Kids in Manage Categories, which leaves FOR ADULTS the last category. */
    static void hideKids() {
        // The row goes into CatDatabase.TABLE_CAT for Kids.
        new CatDatabase(RuntimeEnvironment.getApplication()).insertCatData("Kids", CatDatabase.TABLE_CAT);
    }

    /** Presses OK on the player and returns the channel list dialog it opens. */
    static Dialog openList(Activity player) {
        // DPAD_CENTER is the key that opens the list, and the newest dialog is taken to be that
        // list.
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        return ShadowDialog.getLatestDialog();
    }

    static void press(Dialog list, int keyCode) {
        // Keys go to the dialog itself, so its own key handling changes category or closes it.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Highlights other, row 1 of the player's list: once its guide is in, the info card shows none of it. */
    static void highlightingKeepsTheInfoCard(Activity player, Channel other) throws Exception {
        ListView channels = openList(player).findViewById(R.id.vodpluslis1);
        // Row 1 of the player's list is highlighted through its selection listener, which fetches
        // that channel's guide.
        channels.getOnItemSelectedListener().onItemSelected(channels, null, 1, 1);
        TestPortal.waitFor(() -> other.epg != null);
        // The short sleep and the idle let any card update posted after the guide arrives run
        // before the card is checked.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // The first programme of the highlighted channel must appear in neither the EPG text nor
        // the programme title of the info card.
        String onOther = other.epg.getPrograms().get(0).name;
        assertFalse(((TextView) player.findViewById(R.id.channel_full_epg)).getText().toString().contains(onOther));
        assertNotEquals(onOther, ((TextView) player.findViewById(R.id.channel_full_program)).getText().toString());
    }

    /** Makes the stream the player has stop answering, so the player reports an error. */
    void failStream(IjkVideoView video) {
        // The portal serves no 999.ts, so the new stream fails and the player's error handling
        // posts its replay.
        video.setVideoURI(Uri.parse(portal.url() + "/live/999.ts"), null);
        video.start();
    }

    /** Leaves the player while a replay is pending: none stays pending, and name plays again on return. */
    void leaveAndReturn(ActivityController<? extends Activity> player, Handler reconnect, Runnable replay,
                        String name, String number) throws Exception {
        // The replay must be pending before the pause; otherwise the check after the pause would
        // prove nothing.
        TestPortal.waitFor(() -> reconnect.hasCallbacks(replay));
        player.pause();
        assertFalse(reconnect.hasCallbacks(replay));
        // Emptied so that the wait after resume passes only if the stream is requested again.
        portal.played.clear();
        player.resume();
        waitForPlaying(player.get(), name, number);
    }

    /** Waits until the player shows name and the portal has served the stream of that channel number. */
    void waitForPlaying(final Activity player, final String name, final String number) throws Exception {
        final TextView shown = player.findViewById(R.id.channel_full_name);
        // Matches the shown name and a served "<number>.ts", so a name update without a new
        // request does not pass.
        TestPortal.waitFor(() -> name.equals(shown.getText().toString()) && portal.played.contains(number + ".ts"));
    }

    static String lastPlayed() {
        // The last played channel is stored on the last server held by the ServerDatabase
        // singleton.
        return ServerDatabase.getInstance().getLastServer().getLastPlayedChannel();
    }

    @Test
    public void onATvTheMainPlayerZapsAndItsListChangesCategoryPastTheAdultOne() throws Exception {
        televisionMode();
        ChannelsNewActivity live = ChannelsNewActivityTest.openLiveTv();
        // Row 3 is Sports, whose first channel is Sport One (201).
        ChannelsNewActivityTest.highlight(live, 3);
        MainChannelsPlayer player = clickChannel(live, 0, MainChannelsPlayer.class);
        waitForPlaying(player, "Sport One", "201");
        final TextView epg = player.findViewById(R.id.channel_full_epg);
        final String onAir = player.playingChannel.getCurPlaying();
        // The full EPG text holds " - " followed by the programme now on air once the guide has
        // loaded.
        TestPortal.waitFor(() -> epg.getText().toString().contains(" - " + onAir));

        // Sport Two plays through create_link, and is the channel last played.
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        waitForPlaying(player, "Sport Two", "202");
        // lastPlayed() returns the name of the channel zapped to.
        assertEquals("Sport Two", lastPlayed());
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        waitForPlaying(player, "Sport One", "201");

        player.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        TextView title = list.findViewById(R.id.category_list_name);
        // The list opens on the playing channel's category.
        assertEquals("Sports", title.getText().toString());
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // RIGHT from Sports passes over FOR ADULTS and lands on Kids.
        assertEquals("Kids", title.getText().toString());
        TestPortal.waitFor(() -> !player.isGettingMovieList());
        ListView channels = list.findViewById(R.id.vodpluslis1);
        // A built row view is passed because the click handler is given one, and row 0 of Kids is
        // Cartoons (401).
        channels.performItemClick(channels.getAdapter().getView(0, null, channels), 0, 0);
        waitForPlaying(player, "Cartoons", "401");
    }

    @Test
    public void onAPhoneTheMobilePlayerPlaysATemporaryLinkAndItsArrowsZap() throws Exception {
        ChannelsNewActivity live = ChannelsNewActivityTest.openLiveTv();
        ChannelsNewActivityTest.highlight(live, 2);
        AndroidPlayerMobileActivity player = clickChannel(live, 0, AndroidPlayerMobileActivity.class);
        // The mobile player also stores News One as the last played channel.
        waitForPlaying(player, "News One", "101");
        assertEquals("News One", lastPlayed());
        player.findViewById(R.id.next).performClick();
        waitForPlaying(player, "News Two", "102");
        player.findViewById(R.id.prev).performClick();
        waitForPlaying(player, "News One", "101");
    }

    @Test
    public void onATvTheMainPlayersListTakesEachChannelOnceWrapsPastAnAdultCategoryLastAndPlaysAgainOnReturn() throws Exception {
        televisionMode();
        // With Kids hidden, FOR ADULTS is the last category, so stepping right from Sports must
        // wrap.
        hideKids();
        ChannelsNewActivity live = ChannelsNewActivityTest.openLiveTv();
        // Sports is highlighted first so that Live TV has loaded it, then News, which the player
        // opens with.
        ChannelsNewActivityTest.highlight(live, 3);
        ChannelsNewActivityTest.highlight(live, 2);
        ActivityController<MainChannelsPlayer> controller = startPlayer(live, 0, MainChannelsPlayer.class);
        MainChannelsPlayer player = controller.get();
        waitForPlaying(player, "News One", "101");

        // Sports, loaded by Live TV but less than a page, is copied in and its page fetched again.
        Dialog list = openList(player);
        TextView title = list.findViewById(R.id.category_list_name);
        press(list, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Sports", title.getText().toString());
        TestPortal.waitFor(() -> !player.isGettingMovieList());
        // Sports holds three channels, each once, despite its page being fetched again.
        assertEquals(3, player.currentChannels.size());
        press(list, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Past Sports the list skips FOR ADULTS, the last category, and wraps round to All.
        assertEquals("All", title.getText().toString());

        failStream(player.videoView);
        // The failed stream leaves a replay pending, which pausing the player must cancel.
        leaveAndReturn(controller, player.reconnectHandler, player.replayRunnable, "News One", "101");
    }

    @Test
    public void onAPhoneTheMobilePlayersListKeepsItsCategoryWrapsPastAnAdultCategoryLastAndPlaysAgainOnReturn() throws Exception {
        hideKids();
        ChannelsNewActivity live = ChannelsNewActivityTest.openLiveTv();
        ChannelsNewActivityTest.highlight(live, 2);
        ActivityController<AndroidPlayerMobileActivity> controller = startPlayer(live, 0, AndroidPlayerMobileActivity.class);
        AndroidPlayerMobileActivity player = controller.get();
        waitForPlaying(player, "News One", "101");

        // The list goes back to News while the first page of Sports downloads.
        Dialog list = openList(player);
        press(list, KeyEvent.KEYCODE_DPAD_RIGHT);
        // BACK is pressed while Sports is still downloading, so the list must keep News rather
        // than take the Sports result.
        press(list, KeyEvent.KEYCODE_BACK);
        TestPortal.waitFor(() -> !player.isGettingMovieList());
        // The player's channels are the News category held by ChannelManager.
        assertEquals(ChannelManager.getNamedCategory("News").getChannels(), player.currentChannels);

        list = openList(player);
        TextView title = list.findViewById(R.id.category_list_name);
        press(list, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Sports", title.getText().toString());
        press(list, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("All", title.getText().toString());

        failStream(player.videoView);
        leaveAndReturn(controller, player.reconnectHandler, player.replayRunnable, "News One", "101");
    }

    @Test
    public void liveTvOpenedTwiceGivesThePlayersAllListEachChannelOnce() throws Exception {
        // The first Live TV is finished before the second opens, so both loads of All have run
        // before the player opens.
        ChannelsNewActivityTest.openLiveTv().finish();
        ChannelsNewActivity live = ChannelsNewActivityTest.openLiveTv();
        // Position 12 is the last of the 13 channels in All, Toons (403).
        AndroidPlayerMobileActivity player = clickChannel(live, 12, AndroidPlayerMobileActivity.class);
        waitForPlaying(player, "Toons", "403");
        // Thirteen channels means the second load of All added no duplicates to the player's list.
        assertEquals(13, player.currentChannels.size());
        // Past the last channel loaded the player stays on it.
        portal.played.clear();
        // Next from the last loaded channel requests Toons again, so the wait sees 403.ts served
        // after the clear.
        player.findViewById(R.id.next).performClick();
        waitForPlaying(player, "Toons", "403");
    }

    /** Adds the first channel of News and of Sports to the favourites and clicks the first favourite. */
    static <T extends Activity> ActivityController<T> playFirstFavourite(Class<T> player) throws Exception {
        ChannelsNewActivity live = ChannelsNewActivityTest.openLiveTv();
        // Row 0 of News is News One and row 1 of Sports is Sport Two; row 1 of the category list
        // is Favourites, where News One is first.
        ChannelsNewActivityTest.highlight(live, 2);
        ChannelsNewActivityTest.longPressAndConfirm(live, 0);
        ChannelsNewActivityTest.highlight(live, 3);
        ChannelsNewActivityTest.longPressAndConfirm(live, 1);
        ChannelsNewActivityTest.highlight(live, 1);
        return startPlayer(live, 0, player);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletFavouritesPlayInTheFavouritesPlayer() throws Exception {
        FavoriteChannelsActivity player = playFirstFavourite(FavoriteChannelsActivity.class).get();
        waitForPlaying(player, "News One", "101");
        // UP moves to the next favourite, Sport Two (202), which also becomes the last played
        // channel.
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        waitForPlaying(player, "Sport Two", "202");
        assertEquals("Sport Two", lastPlayed());
    }

    @Test
    public void onAPhoneFavouritesPlayInTheMobileFavouritesPlayer() throws Exception {
        AndroidPlayerMobileFavoriteActivity player = playFirstFavourite(AndroidPlayerMobileFavoriteActivity.class).get();
        waitForPlaying(player, "News One", "101");
        // On a phone, the next button moves from News One to Sport Two.
        player.findViewById(R.id.next).performClick();
        waitForPlaying(player, "Sport Two", "202");
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheFavouritesPlayerKeepsThePlayingChannelsGuideAndPlaysAgainOnReturn() throws Exception {
        ActivityController<FavoriteChannelsActivity> controller = playFirstFavourite(FavoriteChannelsActivity.class);
        FavoriteChannelsActivity player = controller.get();
        waitForPlaying(player, "News One", "101");
        // Row 1 of the favourites is Sport Two; highlighting it must leave the card on News One.
        highlightingKeepsTheInfoCard(player, player.currentChannels.get(1));
        // As the player's info listener does when the stream starts buffering.
        player.reconnectHandler.postDelayed(player.replayRunnable, 20000);
        leaveAndReturn(controller, player.reconnectHandler, player.replayRunnable, "News One", "101");
    }

    @Test
    public void onAPhoneTheMobileFavouritesPlayerKeepsThePlayingChannelsGuideAndPlaysAgainOnReturn() throws Exception {
        ActivityController<AndroidPlayerMobileFavoriteActivity> controller = playFirstFavourite(AndroidPlayerMobileFavoriteActivity.class);
        AndroidPlayerMobileFavoriteActivity player = controller.get();
        waitForPlaying(player, "News One", "101");
        highlightingKeepsTheInfoCard(player, player.currentChannels.get(1));
        // Ending the stream makes the player post its replay, which leaveAndReturn then waits for.
        failStream(player.videoView);
        leaveAndReturn(controller, player.reconnectHandler, player.replayRunnable, "News One", "101");
    }
}
