package com.zalvetec.stalkercurve;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A movie category of the portal. Successful parses register themselves by title and by id.
 */
public class VodCategory extends MediaCategory<VodChannel> {
    static Map<String, VodCategory> categoryMap = new HashMap<>();
    static Map<String, VodCategory> numberMap = new HashMap<>();

    public VodCategory() {
    }

    @Override
    String portalType() {
        return "vod";
    }

    @Override
    VodChannel newItem() {
        return new VodChannel();
    }

    /** Empties both lookup maps; categories already handed out are untouched. */
    public static void clear() {
        categoryMap.clear();
        numberMap.clear();
    }

    /** The category of a get_categories entry, or null when it has no id or title. */
    public static VodCategory fromJSON(JSONObject js) {
        VodCategory category = new VodCategory();
        if (js == null || !category.read(js))
            return null;
        categoryMap.put(category.title, category);
        numberMap.put(category.id, category);
        return category;
    }

    public static VodCategory lookupCategoryByNumber(String id) {
        return numberMap.get(id);
    }
}
