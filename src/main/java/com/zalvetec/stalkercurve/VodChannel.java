package com.zalvetec.stalkercurve;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

/**
 * A movie of the portal: its name, id (channelNumber()), cmd (streamUrl()), poster (logoUrl()),
 * added date, actors and censored flag; the episode numbers of a series, whether it has files,
 * and the episode chosen to play.
 */
public class VodChannel extends Channel {
    protected String added;
    protected String actors;
    protected Vector<String> series = new Vector<>();
    protected int hasFiles;
    protected String selectedSerie = "";

    protected VodChannel() {
    }

    /**
     * Movies keep no shared index, so there is nothing to empty; unlike Channel.clear() this
     * leaves the live channels' indexes alone.
     */
    public static void clear() {
    }

    /** Fills item from a get_ordered_list entry; false when it has no id or cmd. */
    static boolean read(VodChannel item, JSONObject js) {
        item.number = js.optString("id", null);
        item.name = js.optString("name", "");
        item.streamUrl = js.optString("cmd", null);
        item.logoUrl = js.optString("screenshot_uri", "");
        item.added = js.optString("added", "null");
        item.actors = js.optString("actors", "");
        item.censored = js.optInt("censored", 0) == 1 || js.optInt("lock", 0) == 1;
        item.hasFiles = js.optInt("has_files", 0);
        JSONArray series = js.optJSONArray("series");
        for (int i = 0; series != null && i < series.length(); i++)
            item.series.add(series.optString(i));
        return item.number != null && item.streamUrl != null;
    }

    /** The movie of a get_ordered_list entry, or null when it has no id or cmd. */
    public static VodChannel fromJSON(JSONObject js) {
        VodChannel item = new VodChannel();
        return js != null && read(item, js) ? item : null;
    }

    /** The date it was added, such as "2024-05-01 20:15:00"; "null" when unknown. */
    public String getPubDate() {
        return added;
    }

    public String getActors() {
        return actors;
    }

    /** The episode numbers of a series; empty for a movie. */
    public Vector<String> getSeries() {
        return series;
    }

    public int getHasFiles() {
        return hasFiles;
    }

    public String getSelectedSerie() {
        return selectedSerie;
    }

    public void setSelectedSerie(String episode) {
        selectedSerie = episode;
    }

    /** True when the cmd is not a URL to play as it is, so the portal must make a link for it. */
    public boolean useCustomProtocol() {
        return !streamUrl.startsWith("http://") && !streamUrl.startsWith("https://")
                && !streamUrl.startsWith("rtmp://") && !streamUrl.startsWith("rtsp://");
    }
}
