package com.zalvetec.stalkercurve;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.concurrent.Callable;

import stub.StubPortal;

/**
 * The tests that talk to the stub portal: each starts one and connects to its ready account, as
 * the home screen's Connect leaves things; and their helpers.
 */
abstract class TestPortal {

    static final String READY_MAC = "00:1A:79:00:00:01";
    static final String LOGIN_MAC = "00:1A:79:00:00:02";
    static final String EXPIRED_MAC = "00:1A:79:00:00:03";

    StubPortal portal;

    @Before
    public void startPortal() throws Exception {
        disconnect();
        portal = new StubPortal(0);
        connect(portal, READY_MAC);
    }

    @After
    public void stopPortal() {
        portal.stop();
        disconnect();
    }

    /** As the home screen leaves things after Connect: the server saved and active, no token yet. */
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

    /** Clicks an entry of the home screen and returns the intent of the screen it opens. */
    static Intent openEntry(String entry) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView entries = home.findViewById(R.id.home_list);
        int position = Arrays.asList(HomeActivity.ENTRIES).indexOf(entry);
        entries.performItemClick(null, position, position);
        return shadowOf(home).getNextStartedActivity();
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
