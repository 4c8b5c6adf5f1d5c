package com.zalvetec.stalkercurve;

import android.content.Context;

import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * What the screens have loaded from the portal, shared by all of them: the live categories and
 * channels, the favourites, the movies and series, and the item a detail screen shows. Worker threads fill
 * it, the screens read it.
 */
public class ChannelManager {

    /** The label of the favourites row, row 1 of getCategoriesString(). */
    static final String FAVOURITES = "Favourites";

    public static final Vector<Category> categories = new Vector<>();
    public static final Vector<Channel> channelList = new Vector<>();
    public static final Vector<Channel> favoriteChannels = new Vector<>();
    /** Category title to its censored flag (0: no lock). */
    public static final Map<String, Integer> censoredMap = new ConcurrentHashMap<>();
    /** Category title to its index in getCategories(). */
    public static final Map<String, Integer> getCategoryIndexFromCategoryName = new ConcurrentHashMap<>();
    /** Numbers of the channels loaded whose short EPG is still to be fetched. */
    public static final Queue<String> tvEpgChannels = new ConcurrentLinkedQueue<>();
    private static final Vector<String> categoriesString = new Vector<>();
    /** The movies of the "*" category loaded so far, in the portal's order. */
    public static final Vector<VodChannel> movieList = new Vector<>();
    public static final Vector<VodCategory> vodCategories = new Vector<>();
    private static volatile VodChannel vodChannel;
    private static volatile VodCategory vodCat;
    /** The series of the "*" category loaded so far, in the portal's order. */
    public static final Vector<SeriesChannel> seriesList = new Vector<>();
    public static final Vector<SeriesCateogory> seriesCategories = new Vector<>();
    private static volatile SeriesChannel seriesChannel;
    private static volatile SeriesCateogory seriesCat;

    public static Vector<Category> getCategories() {
        return categories;
    }

    /** The rows of the category list: the first category, the favourites, then the others. */
    public static Vector<String> getCategoriesString() {
        return categoriesString;
    }

    /** The channels of the "*" category loaded so far, in order. */
    public static Vector<Channel> getChannelList() {
        return channelList;
    }

    public static Category getNamedCategory(String title) {
        return Category.lookupCategory(title);
    }

    public static Vector<Channel> getfavoriteChannels() {
        return favoriteChannels;
    }

    /** Takes the portal's categories, but those hidden in Manage Categories, and rebuilds the rows, locks and indexes. */
    public static synchronized void updateCategories(Vector<Category> list, Context context) {
        categories.clear();
        Vector<String> hidden = new CatDatabase(context).getCategoryData(CatDatabase.TABLE_CAT);
        for (Category category : list)
            if (!hidden.contains(category.getTitle()))
                categories.add(category);
        categoriesString.clear();
        censoredMap.clear();
        getCategoryIndexFromCategoryName.clear();
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            categoriesString.add(category.getTitle());
            if (i == 0)
                categoriesString.add(FAVOURITES);
            censoredMap.put(category.getTitle(), category.getCensored());
            getCategoryIndexFromCategoryName.put(category.getTitle(), i);
        }
    }

    /** Appends a page of the "*" category. */
    public static void updateChannelList(Vector<Channel> list) {
        channelList.addAll(list);
    }

    public static void updateFavoriteChannels(Vector<Channel> list) {
        favoriteChannels.addAll(list);
    }

    public static Vector<VodChannel> getMovieList() {
        return movieList;
    }

    public static Vector<VodCategory> getVodCategories() {
        return vodCategories;
    }

    /** Appends a page of the "*" movies. */
    public static void updateMovieList(Vector<VodChannel> list) {
        movieList.addAll(list);
    }

    /**
     * Takes the portal's movie categories, but those hidden in Manage Categories; their censored
     * flags go to censoredMap for the locks.
     */
    public static synchronized void updateVodCategories(Vector<VodCategory> list, Context context) {
        vodCategories.clear();
        vodCategories.addAll(shown(list, context, CatDatabase.TABLE_MOVIE_CAT));
        for (VodCategory category : vodCategories)
            censoredMap.put(category.getTitle(), category.getCensored());
    }

    /** The categories of list whose titles the table of hidden categories doesn't hold. */
    private static <C extends MediaCategory<?>> Vector<C> shown(Vector<C> list, Context context, String table) {
        Vector<String> hidden = new CatDatabase(context).getCategoryData(table);
        Vector<C> shown = new Vector<>();
        for (C category : list)
            if (!hidden.contains(category.getTitle()))
                shown.add(category);
        return shown;
    }

    /** The movie a detail screen shows. */
    public static void setVodChannel(VodChannel item) {
        vodChannel = item;
    }

    public static VodChannel getVodChannel() {
        return vodChannel;
    }

    /** The category of the movie a detail screen shows. */
    public static void setVodCat(VodCategory category) {
        vodCat = category;
    }

    public static VodCategory getVodCat() {
        return vodCat;
    }

    public static Vector<SeriesChannel> getSeriesList() {
        return seriesList;
    }

    public static Vector<SeriesCateogory> getSeriesCategories() {
        return seriesCategories;
    }

    /** Appends a page of the "*" series. */
    public static void updateSeriesList(Vector<SeriesChannel> list) {
        seriesList.addAll(list);
    }

    /** Takes the portal's series categories, but those hidden in Manage Categories. */
    public static synchronized void updateSeriesCategories(Vector<SeriesCateogory> list, Context context) {
        seriesCategories.clear();
        seriesCategories.addAll(shown(list, context, CatDatabase.TABLE_SER_CAT));
    }

    /** The series a detail screen shows. */
    public static void setSeriesChannel(SeriesChannel item) {
        seriesChannel = item;
    }

    public static SeriesChannel getSeriesChannel() {
        return seriesChannel;
    }

    /** The category of the series a detail screen shows. */
    public static void setSeriesCat(SeriesCateogory category) {
        seriesCat = category;
    }

    public static SeriesCateogory getSeriesCat() {
        return seriesCat;
    }
}
