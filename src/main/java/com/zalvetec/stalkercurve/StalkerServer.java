package com.zalvetec.stalkercurve;

/**
 * A portal server as the user saved it: its name, portal URL, the MAC it presents, and the
 * optional login and password.
 */
public class StalkerServer {

    private final String name;
    private final String portalUrl;
    private final String mac;
    private final String username;
    private final String password;
    String lastPlayedChannel;

    public StalkerServer(String name, String portalUrl, String mac, String username, String password) {
        this.name = name;
        this.portalUrl = portalUrl;
        this.mac = mac;
        this.username = username;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPortalUrl() {
        return portalUrl;
    }

    public String getMac() {
        return mac;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** True when a login is given, so a portal that asks for one gets it. */
    public boolean isCredetialUsed() {
        return username != null && !username.isEmpty();
    }

    public String getLastPlayedChannel() {
        return lastPlayedChannel;
    }
}
