package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveTvPlayersTest extends TestPortal {

    static void televisionMode() {
        UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** Clicks a channel of Live TV's grid and starts the player it opens. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T clickChannel(ChannelsNewActivity live, int position, Class<T> player) {
        GridView grid = live.findViewById(R.id.chan_list);
        grid.performItemClick(null, position, position);
        Intent intent = shadowOf(live).getNextStartedActivity();
        assertEquals(player.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(player, intent).setup().get();
    }

    /** Waits until the player shows name and the portal has served the stream of that channel number. */
    void waitForPlaying(final Activity player, final String name, final String number) throws Exception {
        final TextView shown = player.findViewById(R.id.channel_full_name);
        TestPortal.waitFor(() -> name.equals(shown.getText().toString()) && portal.played.contains(number + ".ts"));
    }

    static String lastPlayed() {
        return ServerDatabase.getInstance().getLastServer().getLastPlayedChannel();
    }

    @Test
    public void onATvTheMainPlayerZapsAndItsListChangesCategoryPastTheAdultOne() throws Exception {
        televisionMode();
        ChannelsNewActivity live = ChannelsNewActivityTest.openLiveTv();
        ChannelsNewActivityTest.highlight(live, 3);
        MainChannelsPlayer player = clickChannel(live, 0, MainChannelsPlayer.class);
        waitForPlaying(player, "Sport One", "201");
        final TextView epg = player.findViewById(R.id.channel_full_epg);
        final String onAir = player.playingChannel.getCurPlaying();
        TestPortal.waitFor(() -> epg.getText().toString().contains(" - " + onAir));

        // Sport Two plays through create_link, and is the channel last played.
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        waitForPlaying(player, "Sport Two", "202");
        assertEquals("Sport Two", lastPlayed());
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        waitForPlaying(player, "Sport One", "201");

        player.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        TextView title = list.findViewById(R.id.category_list_name);
        assertEquals("Sports", title.getText().toString());
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("Kids", title.getText().toString());
        TestPortal.waitFor(() -> !player.isGettingMovieList());
        ListView channels = list.findViewById(R.id.vodpluslis1);
        channels.performItemClick(channels.getAdapter().getView(0, null, channels), 0, 0);
        waitForPlaying(player, "Cartoons", "401");
    }

    @Test
    public void onAPhoneTheMobilePlayerPlaysATemporaryLinkAndItsArrowsZap() throws Exception {
        ChannelsNewActivity live = ChannelsNewActivityTest.openLiveTv();
        ChannelsNewActivityTest.highlight(live, 2);
        AndroidPlayerMobileActivity player = clickChannel(live, 0, AndroidPlayerMobileActivity.class);
        waitForPlaying(player, "News One", "101");
        assertEquals("News One", lastPlayed());
        player.findViewById(R.id.next).performClick();
        waitForPlaying(player, "News Two", "102");
        player.findViewById(R.id.prev).performClick();
        waitForPlaying(player, "News One", "101");
    }

    @Test
    public void liveTvOpenedTwiceGivesThePlayersAllListEachChannelOnce() throws Exception {
        ChannelsNewActivityTest.openLiveTv().finish();
        ChannelsNewActivity live = ChannelsNewActivityTest.openLiveTv();
        AndroidPlayerMobileActivity player = clickChannel(live, 12, AndroidPlayerMobileActivity.class);
        waitForPlaying(player, "Toons", "403");
        assertEquals(13, player.currentChannels.size());
        // Past the last channel loaded the player stays on it.
        portal.played.clear();
        player.findViewById(R.id.next).performClick();
        waitForPlaying(player, "Toons", "403");
    }

    /** Adds the first channel of News and of Sports to the favourites and clicks the first favourite. */
    static <T extends Activity> T playFirstFavourite(Class<T> player) throws Exception {
        ChannelsNewActivity live = ChannelsNewActivityTest.openLiveTv();
        ChannelsNewActivityTest.highlight(live, 2);
        ChannelsNewActivityTest.longPressAndConfirm(live, 0);
        ChannelsNewActivityTest.highlight(live, 3);
        ChannelsNewActivityTest.longPressAndConfirm(live, 1);
        ChannelsNewActivityTest.highlight(live, 1);
        return clickChannel(live, 0, player);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletFavouritesPlayInTheFavouritesPlayer() throws Exception {
        FavoriteChannelsActivity player = playFirstFavourite(FavoriteChannelsActivity.class);
        waitForPlaying(player, "News One", "101");
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        waitForPlaying(player, "Sport Two", "202");
        assertEquals("Sport Two", lastPlayed());
    }

    @Test
    public void onAPhoneFavouritesPlayInTheMobileFavouritesPlayer() throws Exception {
        AndroidPlayerMobileFavoriteActivity player = playFirstFavourite(AndroidPlayerMobileFavoriteActivity.class);
        waitForPlaying(player, "News One", "101");
        player.findViewById(R.id.next).performClick();
        waitForPlaying(player, "Sport Two", "202");
    }
}
