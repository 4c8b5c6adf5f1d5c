/*
 * Bundles what identifies one ExoPlayer track group for selection: the group's index, the
 * TrackGroupArray holding it, the renderer index and a display label, plus a mutable selected-item
 * index.
 */
package com.zalvetec.stalkercurve;

import com.google.android.exoplayer2.source.TrackGroupArray;

public class ExoTrackClass {
    private int trackGroupIndex;
    private TrackGroupArray trackGroups;
    private int rendererIndex;
    private String mLabel;
    /**
     * Starts at 0 in the constructor and changes only through setSelectedItemIs.
     */
    private int selectedItemIs ;

    public ExoTrackClass(int trackGroupIndex, TrackGroupArray trackGroups, int rendererIndex, String label){
        this.trackGroupIndex = trackGroupIndex;
        this.trackGroups = trackGroups;
        this.rendererIndex = rendererIndex;
        this.mLabel = label;
        this.selectedItemIs = 0;
    }

    public int getTrackGroupIndex() {
        return trackGroupIndex;
    }

    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    public int getRendererIndex() {
        return rendererIndex;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getSelectedItemIs() {
        return selectedItemIs;
    }

    public void setSelectedItemIs(int selectedItemIs) {
        this.selectedItemIs = selectedItemIs;
    }
}
