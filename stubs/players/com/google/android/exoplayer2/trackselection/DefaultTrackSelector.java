// Stand-in for ExoPlayer 2 (which can't be had here): it draws and decodes nothing, it only checks that the stream answers and reports through the listeners.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.Map;

/** Keeps the selection parameters it is given; nothing is selected by the stand-in. */
public class DefaultTrackSelector extends MappingTrackSelector {

    private ParametersBuilder parameters = new ParametersBuilder(null);

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }

    /** A builder that starts from the current parameters. */
    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        parameters = new ParametersBuilder(parametersBuilder);
    }

    /** Records disabled renderers and selection overrides, by renderer index. */
    public static final class ParametersBuilder {

        private final Map<Integer, Boolean> rendererDisabled = new HashMap<>();
        private final Map<Integer, SelectionOverride> selectionOverrides = new HashMap<>();

        private ParametersBuilder(ParametersBuilder from) {
            if (from != null) {
                rendererDisabled.putAll(from.rendererDisabled);
                selectionOverrides.putAll(from.selectionOverrides);
            }
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            rendererDisabled.put(rendererIndex, disabled);
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                SelectionOverride override) {
            selectionOverrides.put(rendererIndex, override);
            return this;
        }
    }

    /** Selects the given tracks of one track group. */
    public static final class SelectionOverride {

        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks.clone();
        }
    }
}
