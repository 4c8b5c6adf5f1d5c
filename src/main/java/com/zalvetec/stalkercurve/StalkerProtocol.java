package com.zalvetec.stalkercurve;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The portal's protocol. Each call is one GET of <portal>/server/load.php?type=..&action=.. with
 * the MAC cookie, the set-top box's User-Agent headers and, once there is one, the token; the
 * portal answers {"js": ...}. getLastError() tells how the last call went.
 */
public class StalkerProtocol {

    private static final String TAG = "StalkerProtocol";

    /** getLastError() after the portal refused the token: callers shake hands again. */
    public static final int ERROR_AUTH = 403;
    /** getLastError() when the portal gave no answer, or one that could not be read. */
    public static final int ERROR_NO_ANSWER = -1;
    /** getLastError() after a profile that is not ready (see Constants.stalkerProtocolStatus). */
    public static final int ERROR_REFUSED = -2;

    static final String USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3";
    static final String X_USER_AGENT = "Model: MAG250; Link: Ethernet";

    private static volatile int lastError;
    private static volatile String parentPassword = "";

    public static int getLastError() {
        return lastError;
    }

    public static String getParentPassword() {
        return parentPassword;
    }

    public static String getPortalScheme() {
        return StalkerThread.getScheme();
    }

    /** The handshake: a new token, or null when the portal gives none. */
    public static String getBearer(String mac, String host) {
        JSONObject answer = request(mac, host, null, "stb", "handshake", "&token=&prehash=0");
        JSONObject js = answer == null ? null : answer.optJSONObject("js");
        String token = js == null ? "" : js.optString("token");
        return token.isEmpty() ? null : token;
    }

    /**
     * get_profile: the account's status, 0 when it is ready, 2 when the portal wants a login and
     * password, anything else when it refuses (1 is an expired account); ERROR_NO_ANSWER when
     * there is no answer. Keeps the status in Constants and the parent password.
     */
    public static int getProfiles(String mac, String host, String token, Context context) {
        JSONObject answer = request(mac, host, token, "stb", "get_profile", "&hd=1&stb_type=MAG250&num_banks=2");
        JSONObject js = answer == null ? null : answer.optJSONObject("js");
        if (js == null) {
            if (answer != null)
                lastError = ERROR_NO_ANSWER;
            return ERROR_NO_ANSWER;
        }
        int status = js.optInt("status", ERROR_NO_ANSWER);
        Constants.stalkerProtocolStatus = status;
        parentPassword = js.optString("parent_password", parentPassword);
        if (status != 0)
            lastError = ERROR_REFUSED;
        return status;
    }

    /** do_auth: true when the portal accepts the login and password. */
    public static boolean doAuth(String mac, String host, String token, String login, String password) {
        JSONObject answer = request(mac, host, token, "stb", "do_auth",
                "&login=" + encode(login) + "&password=" + encode(password));
        return answer != null && answer.optBoolean("js", false);
    }

    /** get_genres: the live categories, "*" first; empty on failure. */
    public static Vector<Category> getGenres(String mac, String host, String token) {
        return categoriesOf(mac, host, token, "itv", "get_genres", Category::fromJSON);
    }

    /**
     * get_ordered_list of category for each page in [start, end): its channels, which also join
     * the category and wait in ChannelManager.tvEpgChannels for their EPG. Sets the category's
     * total and page size.
     */
    public static Vector<Channel> getChannelsOfCat(String mac, String host, String token, Category category, int start, int end) {
        Vector<Channel> channels = new Vector<>();
        for (int page = start; page < end; page++) {
            JSONObject answer = request(mac, host, token, "itv", "get_ordered_list",
                    "&genre=" + encode(category.getId()) + "&fav=0&sortby=number&hd=0&p=" + (page + 1));
            JSONObject js = answer == null ? null : answer.optJSONObject("js");
            if (js == null)
                break;
            category.setTotalItems(js.optInt("total_items"));
            if (js.optInt("max_page_items") > 0)
                category.setMaxPageItems(js.optInt("max_page_items"));
            addChannels(js.optJSONArray("data"), host, category.getTitle(), channels);
        }
        return channels;
    }

    /** Parses data into channels, appends them to channels and queues their numbers for the EPG. */
    private static void addChannels(JSONArray data, String host, String selectedCategory, Vector<Channel> channels) {
        for (int i = 0; data != null && i < data.length(); i++) {
            Channel channel = Channel.fromJSON(data.optJSONObject(i), host, StalkerThread.getPortalPath(), selectedCategory);
            if (channel.channelNumber() == null)
                continue;
            channels.add(channel);
            ChannelManager.tvEpgChannels.add(channel.channelNumber());
        }
    }

    /** create_link of a live channel's cmd: the URL to play, or "" on failure. */
    public static String createTmpUrl(String mac, String host, String token, String cmd) {
        return createLink(mac, host, token, "itv", "&cmd=" + encode(cmd)
                + "&series=&forced_storage=undefined&disable_ad=0&download=0&force_ch_link_check=0");
    }

    /** create_link of the given type: the answer's cmd without its solution prefix, or "". */
    static String createLink(String mac, String host, String token, String type, String params) {
        JSONObject answer = request(mac, host, token, type, "create_link", params);
        JSONObject js = answer == null ? null : answer.optJSONObject("js");
        String cmd = js == null ? "" : js.optString("cmd");
        // The portal prefixes the URL with its solution, such as "ffmpeg ".
        int space = cmd.indexOf(' ');
        return space < 0 ? cmd : cmd.substring(space + 1);
    }

    /** get_short_epg of a channel by its id: the programmes on air and next, or null on failure. */
    public static ChannelEPG getShortEpg(String mac, String host, String token, String channelId) {
        JSONObject answer = request(mac, host, token, "itv", "get_short_epg", "&ch_id=" + encode(channelId) + "&size=10");
        try {
            return answer == null ? null : ChannelEPG.fromJSON(answer);
        } catch (JSONException e) {
            lastError = ERROR_NO_ANSWER;
            return null;
        }
    }

    /** get_all_fav_channels: the portal's favourite channels, queued for their EPG like a page. */
    public static Vector<Channel> getAllFavChannels(String mac, String host, String token) {
        Vector<Channel> channels = new Vector<>();
        JSONObject answer = request(mac, host, token, "itv", "get_all_fav_channels", "&fav=1");
        JSONObject js = answer == null ? null : answer.optJSONObject("js");
        // The favourites span the genres, as the "*" category does.
        addChannels(js == null ? null : js.optJSONArray("data"), host, "ALL", channels);
        return channels;
    }

    /** The stb log of a channel starting to play. */
    public static void setTvPlayLog(String mac, String host, String token, int channelId, int linkId) {
        request(mac, host, token, "stb", "log", "&real_action=play&param=&content_id=" + channelId
                + "&ch_id=" + channelId + "&link_id=" + linkId + "&tmp_type=1");
    }

    /** The stb log of playing stopping. */
    public static void setTvStopLog(String mac, String host, String token) {
        request(mac, host, token, "stb", "log", "&real_action=stop&param=&content_id=0&tmp_type=1");
    }

    /** The quality label of a video width: 4K, FHD, HD or SD. */
    public static String getChannelQuality(int width) {
        if (width >= 3840)
            return "4K";
        if (width >= 1920)
            return "FHD";
        if (width >= 1280)
            return "HD";
        return "SD";
    }

    /** vod get_categories: the movie categories, "*" first; empty on failure. */
    public static Vector<VodCategory> getVodCategory(String mac, String host, String token) {
        return categoriesOf(mac, host, token, "vod", "get_categories", VodCategory::fromJSON);
    }

    /**
     * vod get_ordered_list of category for each page in [start, end), setting its totals. The
     * movies join the category; those of "*" are returned for ChannelManager's movie list, and
     * an empty list for any other category.
     */
    public static Vector<VodChannel> getMoviesOfCat(String mac, String host, String token, VodCategory category, int start, int end) {
        return itemsOfCategory(mac, host, token, category, start, end);
    }

    /** The movies of searchCategory's category matching text (already URL-encoded), page p; null on failure. */
    public static Vector<VodChannel> searchVod(String mac, String host, String token, VodCategory searchCategory, int p, String text) {
        return mediaPage(mac, host, token, searchCategory, "&search=" + text + "&p=" + p);
    }

    /** The movies of searchCategory's category whose name starts with letter, page p; null on failure. */
    public static Vector<VodChannel> pickVod(String mac, String host, String token, VodCategory searchCategory, int p, String letter) {
        return mediaPage(mac, host, token, searchCategory, "&abc=" + encode(letter) + "&p=" + p);
    }

    /** series get_categories: the series categories, "*" first; empty on failure. */
    public static Vector<SeriesCateogory> getTvSeriesCategory(String mac, String host, String token) {
        return categoriesOf(mac, host, token, "series", "get_categories", SeriesCateogory::fromJSON);
    }

    /** The series of a category page by page, as getMoviesOfCat gives movies. */
    public static Vector<SeriesChannel> getSeriesOfCat(String mac, String host, String token, SeriesCateogory category, int start, int end) {
        return itemsOfCategory(mac, host, token, category, start, end);
    }

    /** The series of searchCategory's category matching text (already URL-encoded), page p; null on failure. */
    public static Vector<SeriesChannel> searchTvSeries(String mac, String host, String token, SeriesCateogory searchCategory, int p, String text) {
        return mediaPage(mac, host, token, searchCategory, "&search=" + text + "&p=" + p);
    }

    /** A parser of one category entry: null for an entry it can't take. */
    interface CategoryParser<T> {
        T fromJSON(JSONObject js);
    }

    /** The categories of a get_genres or get_categories answer, in order; empty on failure. */
    private static <T> Vector<T> categoriesOf(String mac, String host, String token, String type, String action, CategoryParser<T> parser) {
        Vector<T> categories = new Vector<>();
        JSONObject answer = request(mac, host, token, type, action, "");
        JSONArray js = answer == null ? null : answer.optJSONArray("js");
        for (int i = 0; js != null && i < js.length(); i++) {
            T category = parser.fromJSON(js.optJSONObject(i));
            if (category != null)
                categories.add(category);
        }
        return categories;
    }

    /** Each page in [start, end) of category: its items join it, and those of "*" are returned. */
    private static <T extends VodChannel> Vector<T> itemsOfCategory(String mac, String host, String token, MediaCategory<T> category, int start, int end) {
        Vector<T> all = new Vector<>();
        for (int page = start; page < end; page++) {
            Vector<T> items = mediaPage(mac, host, token, category, "&p=" + (page + 1));
            if (items == null)
                break;
            for (T item : items)
                category.addVodChannel(item);
            if (category.getId().equals("*"))
                all.addAll(items);
        }
        return all;
    }

    /** One page of category's get_ordered_list with params, setting its totals; null on failure. */
    private static <T extends VodChannel> Vector<T> mediaPage(String mac, String host, String token, MediaCategory<T> category, String params) {
        JSONObject answer = request(mac, host, token, category.portalType(), "get_ordered_list",
                "&sortby=added&category=" + encode(category.getId()) + params);
        JSONObject js = answer == null ? null : answer.optJSONObject("js");
        if (js == null)
            return null;
        category.setTotalItems(js.optInt("total_items"));
        if (js.optInt("max_page_items") > 0)
            category.setMaxPageItems(js.optInt("max_page_items"));
        Vector<T> items = new Vector<>();
        JSONArray data = js.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            T item = category.newItem();
            if (data.optJSONObject(i) != null && VodChannel.read(item, data.optJSONObject(i)))
                items.add(item);
        }
        return items;
    }

    /** The files of a movie with files (get_ordered_list of its id), in its category; null on failure. */
    static Vector<VodChannel> getVodFiles(String mac, String host, String token, String type, String categoryId, String movieId) {
        JSONObject answer = request(mac, host, token, type, "get_ordered_list", "&category=" + encode(categoryId)
                + "&movie_id=" + encode(movieId) + "&season_id=0&episode_id=0&p=1");
        JSONObject js = answer == null ? null : answer.optJSONObject("js");
        JSONArray data = js == null ? null : js.optJSONArray("data");
        if (data == null)
            return null;
        Vector<VodChannel> files = new Vector<>();
        for (int i = 0; i < data.length(); i++) {
            VodChannel file = VodChannel.fromJSON(data.optJSONObject(i));
            if (file != null)
                files.add(file);
        }
        return files;
    }

    /** create_link of a movie's (or episode's) cmd: the URL to play, or "". */
    public static String createVodTmpUrl(String mac, String host, String token, String cmd, String series, String forcedStorage) {
        return createLink(mac, host, token, "vod", "&cmd=" + encode(cmd) + "&series=" + encode(series)
                + "&forced_storage=" + encode(forcedStorage) + "&disable_ad=0&download=0");
    }

    /** set_fav: replaces the portal's favourite channels with the comma-separated ids. */
    public static void sendFavChannels(String mac, String host, String token, String ids) {
        request(mac, host, token, "itv", "set_fav", "&fav_ch=" + encode(ids));
    }

    /**
     * The login sequence on the active server: handshake, get_profile, and do_auth then
     * get_profile again when the portal wants a login and the server has one. Returns the last
     * status: 0 when logged in, 2 when the portal still wants a login (or refused it).
     */
    static int logIn(Context context) {
        StalkerServer server = StalkerThread.getActiveServer();
        String mac = StalkerThread.getMac(), host = StalkerThread.getHost();
        String token = getBearer(mac, host);
        StalkerThread.setAuth(token);
        if (token == null)
            return ERROR_NO_ANSWER;
        int status = getProfiles(mac, host, token, context);
        if (status == 2 && server.isCredetialUsed()) {
            if (!doAuth(mac, host, token, server.getUsername(), server.getPassword()))
                return 2;
            status = getProfiles(mac, host, token, context);
        }
        return status;
    }

    /** One request of a screen, given the session's MAC, host and token. */
    interface PortalCall<T> {
        T call(String mac, String host, String token);
    }

    /**
     * Runs call with the session's token, logging in first when there is none, and once more
     * when the portal refuses the token. Null when the login fails; getLastError() tells why.
     */
    static <T> T withToken(Context context, PortalCall<T> call) {
        for (int attempt = 0; attempt < 2; attempt++) {
            if ((StalkerThread.getAuth() == null || attempt > 0) && logIn(context) != 0)
                return null;
            T result = call.call(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
            if (lastError != ERROR_AUTH)
                return result;
        }
        return null;
    }

    /** epg get_week: the days of the guide, a week around today. */
    static Vector<DayOfWeek> getWeek(String mac, String host, String token) {
        Vector<DayOfWeek> week = new Vector<>();
        JSONObject answer = request(mac, host, token, "epg", "get_week", "");
        JSONArray js = answer == null ? null : answer.optJSONArray("js");
        for (int i = 0; js != null && i < js.length(); i++)
            week.add(DayOfWeek.DayOfWeekFromJSON(js.optJSONObject(i)));
        return week;
    }

    /** epg get_simple_data_table: page p (1-based) of a channel's programmes on a day (yyyy-MM-dd), or null. */
    static ChannelEPG getDayEpg(String mac, String host, String token, int channelId, String date, int page) {
        JSONObject answer = request(mac, host, token, "epg", "get_simple_data_table",
                "&ch_id=" + channelId + "&date=" + encode(date) + "&p=" + page);
        try {
            return answer == null ? null : ChannelEPG.fromJSON2(answer);
        } catch (JSONException e) {
            lastError = ERROR_NO_ANSWER;
            return null;
        }
    }

    /** create_link of an archived programme's cmd: the URL to play, or "". */
    static String createArchiveUrl(String mac, String host, String token, String cmd) {
        return createLink(mac, host, token, "tv_archive", "&cmd=" + encode(cmd)
                + "&series=&forced_storage=&disable_ad=0&download=0");
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * One load.php request. Returns the answer, or null with getLastError() set: ERROR_AUTH when
     * the portal refuses the token, the HTTP status when it is not 200, ERROR_NO_ANSWER when
     * nothing readable comes back.
     */
    static JSONObject request(String mac, String host, String token, String type, String action, String params) {
        lastError = 0;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(getPortalScheme() + "://" + host + StalkerThread.getPortalPath()
                    + "/server/load.php?type=" + type + "&action=" + action + params + "&JsHttpRequest=1-xml");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Cookie", "mac=" + encode(mac) + "; stb_lang=en; timezone="
                    + encode(TimeZone.getDefault().getID()));
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("X-User-Agent", X_USER_AGENT);
            if (token != null)
                connection.setRequestProperty("Authorization", "Bearer " + token);
            int code = connection.getResponseCode();
            if (code == 401 || code == 403) {
                lastError = ERROR_AUTH;
                return null;
            }
            if (code != 200) {
                lastError = code;
                return null;
            }
            String body = read(connection.getInputStream()).trim();
            // The portal refuses a token with plain text instead of JSON.
            if (body.startsWith("Authorization failed") || body.startsWith("Access denied")) {
                lastError = ERROR_AUTH;
                return null;
            }
            return new JSONObject(body);
        } catch (Exception e) {
            Log.e(TAG, "request " + type + " " + action + ": " + e);
            lastError = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
