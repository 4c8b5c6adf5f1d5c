package com.zalvetec.stalkercurve;

/**
 * Answer of a series chooser: the series to open, or the cancel.
 */
public interface SeriesListener {
    void onCancelSerie();

    void onOpenSerie(String url);
}
