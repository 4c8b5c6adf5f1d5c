/*
 * Models a category built from JSON, with its channels and paging counts. fromJSON parses one
 * object and also registers the result in two static maps, by title and by id, which
 * lookupCategory and lookupCategoryByNumber read. clear empties both maps. Channels are appended
 * one at a time through addChannel.
 */
package com.zalvetec.stalkercurve;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class Category {
    protected int maxPageItems;
    protected String alias;
    protected Vector<Channel> channels;
    protected int totalItems;
    protected String id;
    protected String title;
    protected int censored;
    /**
     * These maps are static and shared by the whole process. A later category with the same title
     * or id replaces the earlier entry.
     */
    static Map<String, Category> categoryMap = new HashMap<>();
    static Map<String, Category> numberMap = new HashMap<>();

    protected Category()
    {
        // Pages hold 14 items until setMaxPageItems changes this.
        maxPageItems = 14;
        channels = new Vector<>();
    }

    public String getTitle()
    {
        return title;
    }

    public String getAlias() {
        return alias;
    }
    public String getId() {
        return id;
    }


    public Vector<Channel> getChannels()
    {
        return channels;
    }

    public void addChannel(Channel c)
    {
        channels.add(c);
    }

    public int getTotalItems()
    {
        return totalItems;
    }
    public void setTotalItems(int n)
    {
        totalItems = n;
    }
    public int getMaxPageItems()
    {
        return maxPageItems;
    }
    public void setMaxPageItems(int n)
    {
        maxPageItems = n;
    }
    public static void clear() {
        categoryMap.clear();
        numberMap.clear();
    }

    public static Category fromJSON(JSONObject js)
    {
        Category cat = new Category();
        try {
            cat.id = js.getString("id");
            cat.title = js.getString("title");

            if(js.has("alias")) {
                cat.alias = js.getString("alias");
            } else {
                // A category without an alias uses its title as the alias.
                cat.alias = cat.title;
            }

            if (js.has("censored")) {
                cat.censored = js.getInt("censored");
            } else {
                // A category without a censored field is treated as 0.
                cat.censored = 0;
            }

            // A category is registered only once all fields have parsed. A missing id or title, or
            // a non-integer censored field, throws first, so nothing is stored.
            categoryMap.put(cat.title, cat);
            numberMap.put(cat.id, cat);
        } catch(Exception e) {
            e.printStackTrace();
            // Callers get null on any parse failure, not a half-filled category.
            cat = null;
        }
        return cat;
    }

    public static Category lookupCategory(String name)
    {
        return categoryMap.get(name);
    }
    public static Category lookupCategoryByNumber(String id)
    {
        return numberMap.get(id);
    }
    public int getCensored() {
        return censored;
    }

    public void setCensored(int censored) {
        this.censored = censored;
    }
}
