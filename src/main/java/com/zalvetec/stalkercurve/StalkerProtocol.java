package com.zalvetec.stalkercurve;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TimeZone;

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
