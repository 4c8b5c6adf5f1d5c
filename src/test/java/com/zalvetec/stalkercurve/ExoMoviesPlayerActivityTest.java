/*
 * Opens the movie player with a stream URL, a name and a description, and checks it against the
 * stub portal: the status view hides once a served stream plays, and it shows an error for a
 * stream the portal does not serve.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExoMoviesPlayerActivityTest extends TestPortal {

    static ExoMoviesPlayerActivity play(String url, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoMoviesPlayerActivity.class)
                .putExtra("url", url).putExtra("name", name).putExtra("description", "Ann Actor").putExtra("logo", "");
        return Robolectric.buildActivity(ExoMoviesPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playsAStreamThePortalServesAndReportsOneThatDoesNotAnswer() throws Exception {
        ExoMoviesPlayerActivity player = play("ffmpeg " + portal.url() + "/live/102.ts", "News Two");
        final TextView status = player.findViewById(R.id.movie_status);
        // The status view is hidden once playback of the served stream has begun.
        TestPortal.waitFor(() -> status.getVisibility() == View.GONE);
        // The portal records served streams by file name, and 102.ts is the first one served here.
        assertEquals("102.ts", portal.played.get(0));
        assertEquals("News Two", ((TextView) player.findViewById(R.id.movie_name)).getText().toString());

        // The portal serves no 999.ts, so the player writes "can't be played" into its status
        // text.
        ExoMoviesPlayerActivity missing = play(portal.url() + "/live/999.ts", "Gone");
        final TextView missingStatus = missing.findViewById(R.id.movie_status);
        TestPortal.waitFor(() -> missingStatus.getText().toString().contains("can't be played"));
    }
}
