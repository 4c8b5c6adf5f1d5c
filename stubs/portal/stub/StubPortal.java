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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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

    public StubPortal(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal/portal.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH + "/server/load.php", this::load);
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
            default:
                return false;
        }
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
