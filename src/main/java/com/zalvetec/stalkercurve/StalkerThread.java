package com.zalvetec.stalkercurve;

import android.net.Uri;

/**
 * The portal session that every screen shares: the active server, its MAC and host, and the
 * token of the last handshake (null until logged in). Screens and their worker threads read it.
 */
public class StalkerThread {

    private static volatile StalkerServer activeServer;
    private static volatile String auth;

    public static StalkerServer getActiveServer() {
        return activeServer;
    }

    /** Makes server the one every screen talks to; the next request logs in afresh. */
    public static void setActiveServer(StalkerServer server) {
        activeServer = server;
        auth = null;
    }

    public static String getMac() {
        return activeServer == null ? null : activeServer.getMac();
    }

    /** host[:port] of the portal. */
    public static String getHost() {
        if (activeServer == null)
            return null;
        Uri portal = Uri.parse(activeServer.getPortalUrl());
        return portal.getPort() == -1 ? portal.getHost() : portal.getHost() + ":" + portal.getPort();
    }

    /** http or https, as the portal URL gives it. */
    static String getScheme() {
        String scheme = activeServer == null ? null : Uri.parse(activeServer.getPortalUrl()).getScheme();
        return scheme == null ? "http" : scheme;
    }

    /**
     * The portal's path, such as "/stalker_portal": the URL's path without a trailing "/" or
     * the "/c" of the portal's own page.
     */
    static String getPortalPath() {
        String path = activeServer == null ? null : Uri.parse(activeServer.getPortalUrl()).getPath();
        if (path == null)
            return "";
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        if (path.endsWith("/c"))
            path = path.substring(0, path.length() - 2);
        return path;
    }

    public static String getAuth() {
        return auth;
    }

    public static void setAuth(String token) {
        auth = token;
    }
}
