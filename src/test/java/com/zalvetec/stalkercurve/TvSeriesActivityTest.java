/*
 * Drives the series screen under Robolectric against the test portal. setUp waits for the category
 * and series lists to load, then picks category 1 and waits for its first title, so every test
 * starts on that category's list. The tests cover its rows with date labels and search, search
 * text retyped while a search runs, and the path from a series through the detail screen's seasons
 * and episodes to a stream the portal records as played.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvSeriesActivityTest extends TestPortal {

    private TvSeriesActivity screen;
    private AbsListView series;

    @Before
    public void setUp() throws Exception {
        screen = Robolectric.buildActivity(TvSeriesActivity.class, openEntry("Series")).setup().get();
        final ListView cats = screen.findViewById(R.id.cat_list);
        series = screen.findViewById(R.id.vod_chan_list);
        // Seven rows is the list before a category is picked; the next wait tells the new list
        // apart by its first title, not by its count.
        TestPortal.waitFor(() -> cats.getAdapter() != null && cats.getAdapter().getCount() == 3
                && series.getAdapter() != null && series.getAdapter().getCount() == 7);
        MoviesTest.chooseCategory(screen, 1);
        TestPortal.waitFor(() -> "City Hospital".equals(MoviesTest.text(series.getAdapter(), 0, R.id.label)));
    }

    @Test
    public void aCategoryShowsPageByPageWithDateLabelsAndTypingSearchesIt() throws Exception {
        assertEquals(6, series.getAdapter().getCount());
        assertEquals("Today", MoviesTest.text(series.getAdapter(), 0, R.id.pub_date));
        assertEquals("Yesterday", MoviesTest.text(series.getAdapter(), 1, R.id.pub_date));
        // Row 5's title is waited for, not asserted, because the count can be in place before the
        // later rows have their titles.
        TestPortal.waitFor(() -> "River Side".equals(MoviesTest.text(series.getAdapter(), 5, R.id.label)));

        ((SearchView) screen.findViewById(R.id.searchView1)).setQuery("night", false);
        // One match for "night", and the label check rules out the unfiltered list, whose first
        // row is City Hospital.
        TestPortal.waitFor(() -> series.getAdapter().getCount() == 1
                && "Night Shift".equals(MoviesTest.text(series.getAdapter(), 0, R.id.label)));
    }

    @Test
    public void typingOnWhileASearchRunsSearchesTheLastText() throws Exception {
        // Lets the category's own load finish first, so it can't be confused with the searches the
        // helper starts.
        TestPortal.waitFor(() -> !screen.gettingMovieList);
        MoviesTest.typeOnWhileASearchRuns(screen, () -> screen.currentDownloadTask, "olt", "ol", "Old Town");
    }

    @Test
    public void aSeriesWithFilesOpensItsSeasonsAndAnEpisodePlaysInThePlayer() throws Exception {
        // Row 1 is a series that must open nothing.
        series.performItemClick(null, 1, 1);
        assertNull(shadowOf(screen).getNextStartedActivity());

        series.performItemClick(null, 0, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(TvSeriesDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the captured intent is built into a real
        // detail screen here.
        final TvSeriesDetailActivity detail = Robolectric.buildActivity(TvSeriesDetailActivity.class, intent).setup().get();
        final ListView seasons = detail.findViewById(R.id.detail_files);
        TestPortal.waitFor(() -> seasons.getAdapter() != null && seasons.getAdapter().getCount() == 2);
        seasons.performItemClick(null, 1, 1);
        AbsListView episodes = detail.findViewById(R.id.detail_episodes);
        // A plain assert works because choosing a season fills the episode list at once.
        assertEquals(2, episodes.getAdapter().getCount());
        episodes.performItemClick(null, 1, 1);

        // Peeking waits without consuming the intent, which the next line then takes.
        TestPortal.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent player = shadowOf(detail).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(portal.url() + "/vod/801002_2.mp4", player.getStringExtra("url"));
        Robolectric.buildActivity(PlayerActivity.class, player).setup();
        // Building the player is what requests the file, and the portal's record proves the stream
        // was fetched.
        TestPortal.waitFor(() -> portal.played.contains("801002_2.mp4"));
    }
}
