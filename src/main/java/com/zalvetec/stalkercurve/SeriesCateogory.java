package com.zalvetec.stalkercurve;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A series category of the portal. Successful parses register themselves by title and by id.
 */
public class SeriesCateogory extends MediaCategory<SeriesChannel> {
    static Map<String, SeriesCateogory> categoryMap = new HashMap<>();
    static Map<String, SeriesCateogory> numberMap = new HashMap<>();

    public SeriesCateogory() {
    }

    @Override
    String portalType() {
        return "series";
    }

    @Override
    SeriesChannel newItem() {
        return new SeriesChannel();
    }

    /** The series of a search category, as getVodChannels() gives them. */
    public Vector<SeriesChannel> getChannels() {
        return getVodChannels();
    }

    /** Empties both lookup maps; categories already handed out are untouched. */
    public static void clear() {
        categoryMap.clear();
        numberMap.clear();
    }

    /** The category of a get_categories entry, or null when it has no id or title. */
    public static SeriesCateogory fromJSON(JSONObject js) {
        SeriesCateogory category = new SeriesCateogory();
        if (js == null || !category.read(js))
            return null;
        categoryMap.put(category.title, category);
        numberMap.put(category.id, category);
        return category;
    }

    public static SeriesCateogory lookupCategoryByNumber(String id) {
        return numberMap.get(id);
    }
}
