/*
 * Drives the three movie screens (list, box list and grid) against the stub portal that TestPortal
 * starts, reaching each one through the home screen's entries. The helpers open a screen and wait
 * for its four categories and first ten movies. They also pick a category the way each screen
 * takes it, and read row text by inflating adapter views. The tests check paging and date labels,
 * the PIN-guarded category, typing during a running search, that an older or recreated screen
 * leaves no work behind, and the path from a clicked movie through its detail screen to the
 * player. Most waits go through TestPortal.waitFor, which idles the main looper while the app's
 * worker threads talk to the portal.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MoviesTest extends TestPortal {

    /** Opens a home entry and waits until its screen shows the categories and the first movies. */
    static <T extends Activity> T open(String entry, Class<T> screen) throws Exception {
        // openEntry clicks the home entry and returns the intent it started, so the assert below
        // fails early when the entry opens some other screen.
        Intent intent = openEntry(entry);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, which lets the screen begin loading; get returns
        // the activity itself.
        final T activity = Robolectric.buildActivity(screen, intent).setup().get();
        final ListView cats = activity.findViewById(R.id.cat_list);
        final AbsListView movies = activity.findViewById(R.id.vod_chan_list);
        // Both adapters can be null until the first answer arrives, hence the null checks before
        // the counts; 4 and 10 are the category and first-page sizes this test expects from the
        // stub.
        TestPortal.waitFor(() -> cats.getAdapter() != null && cats.getAdapter().getCount() == 4
                && movies.getAdapter() != null && movies.getAdapter().getCount() == 10);
        return activity;
    }

    /** Picks a category as the screen takes it: a click on the list screen, else the highlight. */
    static void chooseCategory(Activity activity, int row) {
        ListView cats = activity.findViewById(R.id.cat_list);
        // The list screen is driven by item clicks, while the other two screens are driven here by
        // calling their item-selected listener directly.
        if (activity instanceof MoviesListActivity) {
            cats.performItemClick(null, row, row);
        } else {
            cats.getOnItemSelectedListener().onItemSelected(cats, null, row, row);
            // idleFor moves the main looper's clock on by 700 ms, so messages the selection posted
            // with a delay up to that long run; a plain idle would leave them queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        }
    }

    /**
     * Inflates a fresh row for position with no recycled view and no parent, then reads the
     * TextView with the given id. Rows that are not there yet throw a RuntimeException, which
     * waitFor counts as not yet.
     */
    static String text(Adapter adapter, int position, int id) {
        return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
    }

    /** Shows Action page by page with the date labels, then opens the censored category with the PIN. */
    private void categoriesPagesDatesAndPin(final Activity screen) throws Exception {
        chooseCategory(screen, 1);
        final AbsListView movies = screen.findViewById(R.id.vod_chan_list);
        // Checking the first label as well as the count keeps the wait from passing on rows left
        // over from the earlier category.
        TestPortal.waitFor(() -> movies.getAdapter().getCount() == 6 && "Fast Road".equals(text(movies.getAdapter(), 0, R.id.label)));
        // Recent dates show as words: row 0 as Today, row 1 as Yesterday and row 3 as Last Week.
        assertEquals("Today", text(movies.getAdapter(), 0, R.id.pub_date));
        assertEquals("Yesterday", text(movies.getAdapter(), 1, R.id.pub_date));
        assertEquals("Last Week", text(movies.getAdapter(), 3, R.id.pub_date));
        // Five a page: the sixth row is on the second page.
        TestPortal.waitFor(() -> "Fast Road 2".equals(text(movies.getAdapter(), 5, R.id.label)));
        // An older date shows as month and year, so the expected label is built the same way from
        // now minus 400 days (400 × 86,400,000 ms) in the default locale.
        String month = new SimpleDateFormat("MMM yyyy").format(new Date(System.currentTimeMillis() - 400 * 86400000L));
        assertEquals(month, text(movies.getAdapter(), 5, R.id.pub_date));

        // Row 3 is the censored category, so choosing it shows the lock dialog instead of loading
        // movies.
        chooseCategory(screen, 3);
        Dialog lock = ShadowDialog.getLatestDialog();
        ((TextView) lock.findViewById(R.id.lock_et)).setText("1234");
        lock.findViewById(R.id.lock_ok_button).performClick();
        // A wrong PIN only shows a toast, and the same dialog is used again for the next try.
        assertEquals("Incorrect Pin", ShadowToast.getTextOfLatestToast());
        ((TextView) lock.findViewById(R.id.lock_et)).setText(StalkerProtocol.getParentPassword());
        lock.findViewById(R.id.lock_ok_button).performClick();
        TestPortal.waitFor(() -> movies.getAdapter().getCount() == 1 && "Late Show".equals(text(movies.getAdapter(), 0, R.id.label)));
        // Rows of the censored category show the lock icon.
        assertEquals(View.VISIBLE, movies.getAdapter().getView(0, null, null).findViewById(R.id.movie_lock).getVisibility());
    }

    @Test
    public void theListScreenShowsACategoryPageByPageAndItsCensoredOneWithThePin() throws Exception {
        // The same steps run on each of the three screen kinds, which share the category, paging
        // and PIN behaviour.
        categoriesPagesDatesAndPin(open("Movies", MoviesListActivity.class));
    }

    @Test
    public void theBoxListScreenShowsACategoryPageByPageAndItsCensoredOneWithThePin() throws Exception {
        categoriesPagesDatesAndPin(open("Movies (box list)", MoviesBoxListActivity.class));
    }

    @Test
    public void theGridScreenShowsACategoryPageByPageAndItsCensoredOneWithThePin() throws Exception {
        categoriesPagesDatesAndPin(open("Movies (grid)", MoviesBoxGridActivity.class));
    }

    @Test
    public void typingSearchesTheCategoryShown() throws Exception {
        MoviesListActivity screen = open("Movies", MoviesListActivity.class);
        chooseCategory(screen, 1);
        final AbsListView movies = screen.findViewById(R.id.vod_chan_list);
        TestPortal.waitFor(() -> movies.getAdapter().getCount() == 6);
        ((SearchView) screen.findViewById(R.id.searchView1)).setQuery("road", false);
        TestPortal.waitFor(() -> movies.getAdapter().getCount() == 3);
        // "road" finds titles with "Road", so matching ignores case; the matches keep the
        // category's order and come only from the category shown.
        assertEquals(Arrays.asList("Fast Road", "Road Trip", "Fast Road 2"), Arrays.asList(text(movies.getAdapter(), 0, R.id.label),
                text(movies.getAdapter(), 1, R.id.label), text(movies.getAdapter(), 2, R.id.label)));
    }

    /** Opens entry twice and destroys the older screen: the newer one still loads a category's pages. */
    private static void loadsWhenAnOlderOneIsDestroyed(String entry, Class<? extends Activity> screen) throws Exception {
        // The older controller is kept so it can be destroyed later; only its movies are awaited
        // because its categories are not checked.
        ActivityController<? extends Activity> older = Robolectric.buildActivity(screen, openEntry(entry)).setup();
        final AbsListView olderMovies = older.get().findViewById(R.id.vod_chan_list);
        TestPortal.waitFor(() -> olderMovies.getAdapter() != null && olderMovies.getAdapter().getCount() == 10);
        Activity newer = open(entry, screen);
        // The older screen is destroyed only after the newer one has loaded, so its teardown
        // happens while the newer screen is live, and the newer screen must still load a category
        // through to its second page (row 5).
        older.destroy();
        chooseCategory(newer, 1);
        final AbsListView movies = newer.findViewById(R.id.vod_chan_list);
        TestPortal.waitFor(() -> movies.getAdapter().getCount() == 6 && "Fast Road 2".equals(text(movies.getAdapter(), 5, R.id.label)));
    }

    @Test
    public void aListScreenStillLoadsWhenAnOlderOneOfItsKindIsDestroyed() throws Exception {
        // Both screen kinds run in one test, each with its own pair of older and newer screens.
        loadsWhenAnOlderOneIsDestroyed("Movies (box list)", MoviesBoxListActivity.class);
        loadsWhenAnOlderOneIsDestroyed("Movies", MoviesListActivity.class);
    }

    @Test
    public void aRecreatedListScreenStopsTheOldOnesTimer() throws Exception {
        ActivityController<MoviesListActivity> screen = Robolectric.buildActivity(MoviesListActivity.class, openEntry("Movies")).setup();
        // Keeps the old screen's timer Runnable so it can be looked for in the main queue after
        // the screen is replaced.
        Runnable oldTimer = screen.get().timer;
        // recreate destroys the old activity and builds a new one, so screen.get() now returns the
        // new instance.
        screen.recreate();
        // Advancing three seconds gives a timer that posts itself again time to come round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Walks the main MessageQueue's private linked list (mMessages, then each next) by
        // reflection, since the queue has no public listing; no pending message may carry the old
        // Runnable.
        Message waiting = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; waiting != null; waiting = ReflectionHelpers.getField(waiting, "next"))
            assertNotSame(oldTimer, waiting.getCallback());
    }

    /**
     * Types first and, once running's search has its answer but before the screen has taken it,
     * then: the screen ends on the one match of then.
     */
    static void typeOnWhileASearchRuns(Activity screen, Callable<AsyncTask<?, ?, ?>> running, String first,
                                       String then, final String match) throws Exception {
        SearchView search = screen.findViewById(R.id.searchView1);
        search.setQuery(first, false);
        // call() reads the screen's current task after the first text has started it. get blocks
        // this thread until the task's background work ends (15 s at most) without running the
        // main looper, so the screen has not yet taken the result.
        running.call().get(15, TimeUnit.SECONDS);
        // The second text arrives while the first result is still queued on the main looper, so
        // the wait passes only if the screen ends on the second search's single match.
        search.setQuery(then, false);
        final AbsListView list = screen.findViewById(R.id.vod_chan_list);
        TestPortal.waitFor(() -> list.getAdapter().getCount() == 1 && match.equals(text(list.getAdapter(), 0, R.id.label)));
    }

    @Test
    public void typingOnWhileASearchRunsSearchesTheLastText() throws Exception {
        final MoviesListActivity list = open("Movies", MoviesListActivity.class);
        // Waits until the screen has finished its loading, so the task read after typing is the
        // one the search started.
        TestPortal.waitFor(() -> !list.gettingMovieList);
        // The same typing runs on each of the three screens, each opened fresh from home.
        typeOnWhileASearchRuns(list, () -> list.currentDownloadTask, "trips", "trip", "Road Trip");
        final MoviesBoxListActivity box = open("Movies (box list)", MoviesBoxListActivity.class);
        TestPortal.waitFor(() -> !box.gettingMovieList);
        typeOnWhileASearchRuns(box, () -> box.currentDownloadTask, "trips", "trip", "Road Trip");
        final MoviesBoxGridActivity grid = open("Movies (grid)", MoviesBoxGridActivity.class);
        TestPortal.waitFor(() -> !grid.gettingMovieList);
        typeOnWhileASearchRuns(grid, () -> grid.currentDownloadTask, "trips", "trip", "Road Trip");
    }

    /** Clicks a movie of the category shown and starts the detail screen it opens. */
    private static <T extends Activity> T clickMovie(Activity screen, int position, Class<T> detail) {
        AbsListView movies = screen.findViewById(R.id.vod_chan_list);
        // With a null view, performItemClick calls the click listener with position as both
        // position and id.
        movies.performItemClick(null, position, position);
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees
        // only newer starts.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(detail.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(detail, intent).setup().get();
    }

    /** Waits for the detail screen to open the player, and returns the url it plays. */
    private static String played(final Activity detail) throws Exception {
        // peek leaves the intent queued for the get below; the player may start only after a
        // worker thread has its answer, hence the wait.
        TestPortal.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent player = shadowOf(detail).getNextStartedActivity();
        assertEquals(ExoMoviesPlayerActivity.class.getName(), player.getComponent().getClassName());
        return player.getStringExtra("url");
    }

    @Test
    public void aClickedMovieOpensTheDetailScreenThatFitsAndPlays() throws Exception {
        MoviesBoxGridActivity screen = open("Movies (grid)", MoviesBoxGridActivity.class);
        AbsListView movies = screen.findViewById(R.id.vod_chan_list);
        chooseCategory(screen, 1);
        TestPortal.waitFor(() -> "Fast Road".equals(text(movies.getAdapter(), 0, R.id.label)));
        // A movie of category 1 opens the single-movie screen, which joins the actors with a
        // comma.
        MoviesSingleActivity single = clickMovie(screen, 0, MoviesSingleActivity.class);
        assertEquals("Ann Actor, Bo Lead", ((TextView) single.findViewById(R.id.detail_actors)).getText().toString());
        single.findViewById(R.id.detail_play).performClick();
        // The played url is the portal's base url plus the movie's file path.
        assertEquals(portal.url() + "/vod/501.mp4", played(single));

        // Category 2 holds series, and clicking one opens the drama detail screen with its
        // episodes.
        chooseCategory(screen, 2);
        TestPortal.waitFor(() -> "Laugh Lines".equals(text(movies.getAdapter(), 0, R.id.label)));
        MoviesDramaDetailActivity drama = clickMovie(screen, 0, MoviesDramaDetailActivity.class);
        AbsListView episodes = drama.findViewById(R.id.detail_episodes);
        // Row 1 is the second episode, and its url joins the series id and the episode number with
        // an underscore (601_2).
        assertEquals("Episode No 2", text(episodes.getAdapter(), 1, R.id.episode_tv));
        episodes.performItemClick(null, 1, 1);
        assertEquals(portal.url() + "/vod/601_2.mp4", played(drama));

        // The second movie of the same category opens the files screen, which fills its list in
        // the background, so the count of two is awaited before the click.
        MoviesVivaDramaDetailActivity files = clickMovie(screen, 1, MoviesVivaDramaDetailActivity.class);
        final ListView list = files.findViewById(R.id.detail_files);
        TestPortal.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.performItemClick(null, 1, 1);
        String url = played(files);
        assertEquals(portal.url() + "/vod/602002.mp4", url);

        // Plays the url through the player's own test helper, then waits for the stub portal to
        // record the file as played.
        ExoMoviesPlayerActivityTest.play(url, "Big Box Set");
        TestPortal.waitFor(() -> portal.played.contains("602002.mp4"));
    }
}
