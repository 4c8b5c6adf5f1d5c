package com.zalvetec.stalkercurve;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import stub.StubPortal;

/** The stub portal for the tests, and the session state the home screen's Connect sets. */
final class TestPortal {

    static final String READY_MAC = "00:1A:79:00:00:01";
    static final String LOGIN_MAC = "00:1A:79:00:00:02";
    static final String EXPIRED_MAC = "00:1A:79:00:00:03";

    private TestPortal() {
    }

    static StubPortal start() throws Exception {
        return new StubPortal(0);
    }

    /** As the home screen leaves things after Connect: the server active, no token yet. */
    static void connect(StubPortal portal, String mac) {
        StalkerServer server = new StalkerServer("stub", portal.url(), mac, "", "");
        ServerDatabase.getInstance().saveServer(server);
        StalkerThread.setActiveServer(server);
        Constants.connectedServerName = "stub";
    }

    static void disconnect() {
        StalkerThread.setActiveServer(null);
        Constants.connectedServerName = "";
        Constants.stalkerProtocolStatus = 0;
    }

    /**
     * Runs the main looper until condition holds, while the app's worker threads talk to the
     * portal. A condition that throws (a row not there yet) doesn't hold.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call())
                    return;
            } catch (RuntimeException notYet) {
                // checked again below
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
