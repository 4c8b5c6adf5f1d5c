package com.zalvetec.stalkercurve;

/**
 * A series of the portal: what a movie has (VodChannel), listed by the series type.
 */
public class SeriesChannel extends VodChannel {

    protected SeriesChannel() {
    }
}
