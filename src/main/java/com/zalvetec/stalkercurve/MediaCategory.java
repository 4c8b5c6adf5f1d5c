package com.zalvetec.stalkercurve;

import org.json.JSONObject;

import java.util.Vector;

/**
 * What movie and series categories share: the portal's id, title, alias and censored flag, the
 * totals of its paged list, and the items a search category holds.
 */
abstract class MediaCategory<T extends VodChannel> {
    protected String id;
    protected String title;
    protected String alias;
    protected int censored;
    protected int totalItems;
    protected int maxPageItems = 14;
    private boolean search;
    private final Vector<T> vodChannels = new Vector<>();

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAlias() {
        return alias;
    }

    public int getCensored() {
        return censored;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int n) {
        totalItems = n;
    }

    public int getMaxPageItems() {
        return maxPageItems;
    }

    public void setMaxPageItems(int n) {
        maxPageItems = n;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    /** Makes this search category search within the category of these ids. */
    public void setIds(String id, String title, String alias) {
        this.id = id;
        this.title = title;
        this.alias = alias;
    }

    public Vector<T> getVodChannels() {
        return vodChannels;
    }

    public void addVodChannel(T item) {
        vodChannels.add(item);
    }

    public void clearVodChannels() {
        vodChannels.clear();
    }

    /** The portal type of this category's lists: vod or series. */
    abstract String portalType();

    /** A new, empty item of this category's kind. */
    abstract T newItem();

    /** Reads id and title (required), alias (the title when missing) and censored (0 when missing). */
    boolean read(JSONObject js) {
        id = js.optString("id", null);
        title = js.optString("title", null);
        alias = js.optString("alias", title);
        censored = js.optInt("censored", 0);
        return id != null && title != null;
    }

    /** The titles of categories, in order, for the category lists. */
    static Vector<String> titles(Vector<? extends MediaCategory<?>> categories) {
        Vector<String> titles = new Vector<>();
        for (MediaCategory<?> category : categories)
            titles.add(category.getTitle());
        return titles;
    }
}
