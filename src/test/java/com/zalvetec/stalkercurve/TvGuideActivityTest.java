/*
 * Opens the TV guide for a channel loaded the way the live screens load it, and checks the days,
 * the programme icons, the 12-hour times and archive playback through the movie player. channel
 * logs in and searches the genres for one title, then returns a channel of that category. imageOf
 * reads which drawable a programme row's icon was created from, or 0 when the icon is hidden. A
 * second test opens the guide with no channel and expects a status message instead.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvGuideActivityTest extends TestPortal {

    /** A channel of the portal, as the live screens load it. */
    static Channel channel(String title, int position) {
        // Logs in first, so that getAuth returns a token for the calls below.
        StalkerProtocol.logIn(RuntimeEnvironment.getApplication());
        String mac = StalkerThread.getMac(), host = StalkerThread.getHost(), token = StalkerThread.getAuth();
        for (Category category : StalkerProtocol.getGenres(mac, host, token))
            if (category.getTitle().equals(title))
                return StalkerProtocol.getChannelsOfCat(mac, host, token, category, 0, 1).get(position);
        // No category with that title means the stub lacks it, and the test stops with the title
        // as its message.
        throw new AssertionError(title);
    }

    static int imageOf(View row) {
        ImageView icon = row.findViewById(R.id.rec_pic);
        // A hidden icon counts as 0; otherwise the result is the resource id the drawable was
        // created from.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void showsTheDaysAndADaysProgrammesAndPlaysAnArchivedOne() throws Exception {
        Channel worldNews = channel("News", 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvGuideActivity.class)
                .putExtra(TvGuideActivity.CURRENT_CHANNEL, worldNews);
        final TvGuideActivity guide = Robolectric.buildActivity(TvGuideActivity.class, intent).setup().get();
        final ListView days = guide.findViewById(R.id.guide_days);
        final ListView programmes = guide.findViewById(R.id.guide_programs);
        // Today's programmes come page by page, five at a time, until the day's 24 are in.
        TestPortal.waitFor(() -> days.getAdapter() != null && guide.programs.size() == 24);
        // The guide lists seven days.
        assertEquals(7, days.getAdapter().getCount());

        // The live programme's row shows the live icon, the row before it shows the archive icon,
        // and the row after it does not.
        int live = guide.liveProgram();
        assertTrue(live >= 0);
        assertEquals(R.drawable.live_prog, imageOf(programmes.getAdapter().getView(live, null, programmes)));
        if (live > 0)
            assertEquals(R.drawable.greenrec, imageOf(programmes.getAdapter().getView(live - 1, null, programmes)));
        // Math.min keeps the index within 0..23 when the live programme is the day's last.
        assertTrue(imageOf(programmes.getAdapter().getView(Math.min(live + 1, 23), null, programmes)) != R.drawable.greenrec);

        // Yesterday: every programme is archived; the first plays in the movie player.
        days.performItemClick(null, 2, 2);
        TestPortal.waitFor(() -> guide.programs.size() == 24);
        assertEquals(R.drawable.greenrec, imageOf(programmes.getAdapter().getView(0, null, programmes)));
        // The portal's 24-hour times show with AM and PM.
        for (ChannelEPG.Program programme : guide.programs)
            if (programme.t_time_24.equals("12:00"))
                assertEquals("12:00 PM - 01:00 PM", programme.t_time + " - " + programme.t_time_to);
        programmes.performItemClick(null, 0, 0);
        TestPortal.waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
        Intent play = shadowOf(guide).getNextStartedActivity();
        assertEquals(ExoMoviesPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the programme's name as its name extra.
        assertEquals(guide.programs.get(0).name, play.getStringExtra("name"));

        ExoMoviesPlayerActivity player = Robolectric.buildActivity(ExoMoviesPlayerActivity.class, play).setup().get();
        final TextView status = player.findViewById(R.id.movie_status);
        // The status view goes away once playback starts, and the stub portal logs an .mpg file as
        // played.
        TestPortal.waitFor(() -> status.getVisibility() == View.GONE);
        assertTrue(portal.played.get(0).endsWith(".mpg"));
    }

    @Test
    public void withoutAChannelThereIsNoGuide() {
        TvGuideActivity guide = Robolectric.buildActivity(TvGuideActivity.class).setup().get();
        // Without a channel extra, the status line starts with No guide.
        assertTrue(((TextView) guide.findViewById(R.id.guide_status)).getText().toString().startsWith("No guide"));
    }
}
