package com.zalvetec.stalkercurve;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * The detail screen of a movie with episodes (its series[]): the movie's details and its
 * episodes; a click plays that episode.
 */
public class MoviesDramaDetailActivity extends MoviesSingleActivity {

    @Override
    void showContent() {
        showEpisodes(item);
    }

    /** Shows the episodes of ch; a click plays the one clicked. */
    void showEpisodes(final VodChannel ch) {
        GridView episodes = findViewById(R.id.detail_episodes);
        episodes.setVisibility(View.VISIBLE);
        episodes.setAdapter(new DramaEpisodesAdapter(this, new ArrayList<>(ch.getSeries())));
        episodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ch.setSelectedSerie(ch.getSeries().get(position));
                play(ch);
            }
        });
    }
}
