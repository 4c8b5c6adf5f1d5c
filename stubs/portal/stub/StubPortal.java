// Stand-in for the Stalker-style portal, which can't be had here (see the class comment).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Stalker-style portal, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers <portal>/server/load.php from its data file, stubs/portal/portal.json.
 * Every answer is computed from the request: the MAC cookie picks the account, and each action
 * but the handshake needs a token that this portal issued for that MAC (else it answers
 * "Authorization failed.", as portals do).
 *
 * Start it with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.StubPortal -Dexec.args=8080
 */
public class StubPortal {

    public static final String PATH = "/stalker_portal";

    final JSONObject data;
    private final HttpServer server;
    /** Token to the MAC it was issued for. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Tokens whose account has logged in with do_auth. */
    private final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
    /** MAC to the ids of its favourite channels. */
    private final Map<String, List<String>> favourites = new ConcurrentHashMap<>();
    /** The files of the streams played from this portal, in order. */
    public final List<String> played = new CopyOnWriteArrayList<>();
    /** The handshakes and the stb log actions received, such as "play 101" and "stop". */
    public final List<String> log = new CopyOnWriteArrayList<>();

    public StubPortal(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal/portal.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH + "/server/load.php", this::load);
        server.createContext(PATH + "/live/", this::stream);
        server.createContext(PATH + "/archive/", this::stream);
        server.createContext(PATH + "/vod/", this::stream);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The portal URL to enter in the app. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubPortal portal = new StubPortal(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Portal URL: " + portal.url());
    }

    private void load(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), "&");
        String mac = parse(exchange.getRequestHeaders().getFirst("Cookie"), ";").get("mac");
        String action = query.get("type") + "." + query.get("action");
        Object js;
        if (action.equals("stb.handshake")) {
            String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            tokens.put(token, String.valueOf(mac));
            log.add("handshake");
            js = new JSONObject().put("token", token);
        } else {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
            if (mac == null || !mac.equals(tokens.get(token))) {
                send(exchange, "Authorization failed.");
                return;
            }
            js = answer(action, query, mac, token);
        }
        send(exchange, new JSONObject().put("js", js).toString());
    }

    /** The js of one action for the account of mac. */
    private Object answer(String action, Map<String, String> query, String mac, String token) throws JSONException {
        JSONObject account = account(mac);
        switch (action) {
            case "stb.get_profile":
                // 3: a MAC that has no account here is refused.
                int status = account == null ? 3 : account.getInt("status");
                if (status == 2 && loggedIn.contains(token))
                    status = 0;
                JSONObject profile = new JSONObject().put("status", status);
                if (status == 0)
                    profile.put("parent_password", data.getString("parent_password"));
                return profile;
            case "stb.do_auth":
                boolean accepted = account != null && account.has("login")
                        && account.getString("login").equals(query.get("login"))
                        && account.getString("password").equals(query.get("password"));
                if (accepted)
                    loggedIn.add(token);
                return accepted;
            case "itv.get_genres":
                return data.getJSONArray("genres");
            case "itv.get_ordered_list":
                String genre = query.get("genre");
                boolean fav = "1".equals(query.get("fav"));
                List<JSONObject> listed = new ArrayList<>();
                for (JSONObject channel : channels())
                    if (fav ? favourites(mac).contains(channel.getString("id"))
                            : "*".equals(genre) || channel.getString("tv_genre_id").equals(genre))
                        listed.add(channel);
                return page(listed, query.get("p"));
            case "itv.create_link":
                JSONObject linked = channelOf(query.get("cmd"));
                return linked == null ? new JSONObject().put("cmd", "").put("error", "nothing_to_play")
                        : new JSONObject().put("id", linked.getString("id"))
                        .put("cmd", "ffmpeg " + url() + "/live/" + linked.getString("id") + ".ts?play_token=" + UUID.randomUUID());
            case "itv.get_short_epg":
                JSONArray shortEpg = new JSONArray();
                JSONObject onAir = channelById(query.get("ch_id"));
                long hour = System.currentTimeMillis() / 3600000 * 3600;
                for (int i = 0; onAir != null && i < 4; i++)
                    shortEpg.put(programme(onAir, hour + i * 3600L));
                return shortEpg;
            case "epg.get_week":
                JSONArray week = new JSONArray();
                long today = System.currentTimeMillis();
                for (int day = -3; day <= 3; day++) {
                    Date date = new Date(today + day * 86400000L);
                    week.put(new JSONObject().put("f_human", new SimpleDateFormat("EEE d MMM").format(date))
                            .put("f_mysql", new SimpleDateFormat("yyyy-MM-dd").format(date)).put("today", day == 0 ? 1 : 0));
                }
                return week;
            case "epg.get_simple_data_table":
                JSONObject guided = channelById(query.get("ch_id"));
                List<JSONObject> dayProgrammes = new ArrayList<>();
                try {
                    long midnight = new SimpleDateFormat("yyyy-MM-dd").parse(query.get("date")).getTime() / 1000;
                    for (int i = 0; guided != null && i < 24; i++)
                        dayProgrammes.add(programme(guided, midnight + i * 3600L));
                } catch (java.text.ParseException e) {
                    throw new JSONException(e.toString());
                }
                return page(dayProgrammes, query.get("p"));
            case "tv_archive.create_link":
                // cmd is "auto /media/<programme id>.mpg"; the programme id holds the channel and the hour.
                String media = query.getOrDefault("cmd", "").replaceAll(".*/media/(\\d+)\\.mpg.*", "$1");
                return new JSONObject().put("cmd", archived(media) ? "ffmpeg " + url() + "/archive/" + media + ".mpg" : "");
            case "itv.get_all_fav_channels":
                JSONArray favs = new JSONArray();
                for (JSONObject channel : channels())
                    if (favourites(mac).contains(channel.getString("id")))
                        favs.put(channel);
                return new JSONObject().put("total_items", favs.length()).put("data", favs);
            case "stb.log":
                String real = query.get("real_action");
                log.add("play".equals(real) ? "play " + query.get("ch_id") : real);
                return true;
            case "vod.get_categories":
                return data.getJSONArray("vod_categories");
            case "vod.get_ordered_list":
                return mediaList("movies", query);
            case "vod.create_link":
                return mediaLink(query);
            case "series.get_categories":
                return data.getJSONArray("series_categories");
            case "series.get_ordered_list":
                return mediaList("series", query);
            case "itv.set_fav":
                String ids = query.getOrDefault("fav_ch", "");
                favourites.put(mac, ids.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split(","))));
                return true;
            default:
                return false;
        }
    }

    /** The live channels, as the portal lists them: URLs under this portal, link id and the show on air. */
    private List<JSONObject> channels() throws JSONException {
        JSONArray all = data.getJSONArray("channels");
        long hour = System.currentTimeMillis() / 3600000 * 3600;
        List<JSONObject> channels = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject channel = new JSONObject(all.getJSONObject(i).toString().replace("{base}", url()));
            channel.put("cmds", new JSONArray().put(new JSONObject().put("id", channel.getInt("id") + 1000)));
            channel.put("cur_playing", programme(channel, hour).getString("name"));
            channels.add(channel);
        }
        return channels;
    }

    private JSONObject channelById(String id) throws JSONException {
        for (JSONObject channel : channels())
            if (channel.getString("id").equals(id))
                return channel;
        return null;
    }

    /** The channel whose cmd holds cmd, with or without its solution prefix. */
    private JSONObject channelOf(String cmd) throws JSONException {
        String url = cmd == null ? "" : cmd.substring(cmd.indexOf(' ') + 1).trim();
        for (JSONObject channel : channels())
            if (!url.isEmpty() && channel.getString("cmd").endsWith(url))
                return channel;
        return null;
    }

    /** Page p (1-based; 0 is the first) of items, with the paging fields. */
    private JSONObject page(List<JSONObject> items, String p) throws JSONException {
        int size = data.getInt("page_size");
        int page = Math.max(1, p == null ? 1 : Integer.parseInt(p));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++)
            rows.put(items.get(i));
        return new JSONObject().put("total_items", items.size()).put("max_page_items", size)
                .put("cur_page", page).put("selected_item", 0).put("data", rows);
    }

    /** The hour-long programme of channel that starts at start (seconds); its show follows from the hour. */
    private JSONObject programme(JSONObject channel, long start) throws JSONException {
        JSONArray shows = data.getJSONArray("shows");
        int id = channel.getInt("id");
        // This stub makes up its guide: each channel gets an hour-long programme at every hour,
        // named by cycling through the data file's shows list by hour number plus channel id (for
        // example, hour 480000 on channel 101 with five shows gives (480000 + 101) % 5 = 1, so the
        // second show). A real portal serves the guide it was given, with real titles and
        // programme lengths.
        String name = shows.getString((int) ((start / 3600 + id) % shows.length()));
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), time = new SimpleDateFormat("HH:mm");
        Date from = new Date(start * 1000), to = new Date((start + 3600) * 1000);
        boolean archived = channel.getString("archive").equals("1") && start + 3600 <= System.currentTimeMillis() / 1000;
        return new JSONObject().put("id", String.valueOf(id * 1000000L + start / 3600)).put("ch_id", String.valueOf(id))
                .put("name", name).put("descr", name + " on " + channel.getString("name")).put("category", "")
                .put("time", full.format(from)).put("time_to", full.format(to)).put("duration", "3600")
                .put("real_id", id + "_" + start).put("start_timestamp", String.valueOf(start))
                .put("stop_timestamp", String.valueOf(start + 3600)).put("t_time", time.format(from))
                .put("t_time_to", time.format(to)).put("mark_archive", archived ? 1 : 0);
    }

    /**
     * A page of the items of key ("movies" or "series"): those of a category (or all for "*"),
     * newest first, narrowed by search text or first letter (abc); or, with movie_id, that
     * item's files.
     */
    private JSONObject mediaList(String key, Map<String, String> query) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONArray all = data.getJSONArray(key);
        String movie = query.get("movie_id");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (movie != null) {
                if (item.getString("id").equals(movie) && item.has("files"))
                    for (int f = 0; f < item.getJSONArray("files").length(); f++) {
                        JSONObject file = new JSONObject(item.getJSONArray("files").getJSONObject(f).toString());
                        items.add(file.put("cmd", "/media/file_" + file.getString("id") + ".mpg"));
                    }
                continue;
            }
            String name = item.getString("name").toLowerCase();
            String search = query.get("search"), abc = query.get("abc");
            if (("*".equals(query.get("category")) || item.getString("category_id").equals(query.get("category")))
                    && (search == null || name.contains(search.toLowerCase()))
                    && (abc == null || name.startsWith(abc.toLowerCase())))
                items.add(listed(item));
        }
        if (movie == null)
            items.sort((a, b) -> b.optString("added").compareTo(a.optString("added")));
        return page(items, query.get("p"));
    }

    /** An item as the portal lists it: its added date from its age, without the stub's own fields. */
    private static JSONObject listed(JSONObject item) throws JSONException {
        JSONObject listed = new JSONObject(item.toString());
        long added = System.currentTimeMillis() - listed.getLong("added_days_ago") * 86400000L;
        listed.put("added", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(added)));
        listed.remove("added_days_ago");
        listed.remove("files");
        return listed;
    }

    /** create_link of a movie, file or episode: "/media/file_<id>.mpg" with the series (episode) asked for. */
    private JSONObject mediaLink(Map<String, String> query) throws JSONException {
        String id = query.getOrDefault("cmd", "").replaceAll(".*/media/(file_)?(\\d+)\\.mpg.*", "$2");
        String series = query.getOrDefault("series", "");
        boolean known = mediaIds().contains(id);
        return new JSONObject().put("cmd", known ? "ffmpeg " + url() + "/vod/" + id + (series.isEmpty() ? "" : "_" + series) + ".mp4" : "");
    }

    /** The ids of every movie, series and file. */
    private Set<String> mediaIds() throws JSONException {
        Set<String> ids = new java.util.HashSet<>();
        for (String key : new String[]{"movies", "series"}) {
            JSONArray all = data.optJSONArray(key);
            for (int i = 0; all != null && i < all.length(); i++) {
                ids.add(all.getJSONObject(i).getString("id"));
                JSONArray files = all.getJSONObject(i).optJSONArray("files");
                for (int f = 0; files != null && f < files.length(); f++)
                    ids.add(files.getJSONObject(f).getString("id"));
            }
        }
        return ids;
    }

    /** True when id is a programme of a channel with archive that has ended. */
    private boolean archived(String id) throws JSONException {
        if (!id.matches("\\d+"))
            return false;
        JSONObject channel = channelById(String.valueOf(Long.parseLong(id) / 1000000));
        return channel != null && programme(channel, Long.parseLong(id) % 1000000 * 3600).getInt("mark_archive") == 1;
    }

    private List<String> favourites(String mac) {
        return favourites.getOrDefault(mac, new ArrayList<>());
    }

    /** The streams that create_link hands out: a known id answers with a few bytes, any other is 404. */
    private void stream(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        String id = file.replaceFirst("\\..*", "");
        boolean known;
        try {
            String path = exchange.getRequestURI().getPath();
            known = path.contains("/archive/") ? archived(id)
                    : path.contains("/vod/") ? mediaIds().contains(id.replaceFirst("_.*", "")) : channelById(id) != null;
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (!known) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        played.add(file);
        // The video size of every stream; the player stand-in reads it from this header.
        exchange.getResponseHeaders().set("X-Video-Size", data.optString("video_size"));
        // The body here is only the text "stream " and the file name, sent with status 200, and no
        // video. A real portal's stream link delivers the media itself, so in this stub a client
        // can only see that the link answers.
        send(exchange, "stream " + file);
    }

    private JSONObject account(String mac) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString("mac").equalsIgnoreCase(mac))
                return accounts.getJSONObject(i);
        return null;
    }

    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> values = new HashMap<>();
        if (text != null)
            for (String pair : text.split(separator)) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    values.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).trim(), StandardCharsets.UTF_8));
            }
        return values;
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
