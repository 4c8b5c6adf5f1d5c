package com.zalvetec.stalkercurve;

/**
 * The detail screen of a series with files, which ChannelManager holds with its category: its
 * seasons from the portal, a season's episodes, and an episode plays in PlayerActivity. The
 * series twin of MoviesVivaDramaDetailActivity.
 */
public class TvSeriesDetailActivity extends MoviesVivaDramaDetailActivity {

    @Override
    VodChannel item() {
        return ChannelManager.getSeriesChannel();
    }

    @Override
    String categoryId() {
        return ChannelManager.getSeriesCat().getId();
    }

    @Override
    String portalType() {
        return "series";
    }

    @Override
    Class<?> playerClass() {
        return PlayerActivity.class;
    }
}
