/*
 * Calls StalkerProtocol directly against the stub portal, with TestPortal's ready account active.
 * One test checks what getProfiles returns, and the error it leaves, for a token the portal never
 * issued, a valid token and an expired account. The other checks the playable links that
 * createTmpUrl builds.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StalkerProtocolTest extends TestPortal {

    @Test
    public void refusedTokensAndProfilesLeaveTheirErrors() {
        String mac = StalkerThread.getMac(), host = StalkerThread.getHost();
        // For a token the portal did not issue, getProfiles returns ERROR_NO_ANSWER while
        // getLastError records ERROR_AUTH.
        assertEquals(StalkerProtocol.ERROR_NO_ANSWER,
                StalkerProtocol.getProfiles(mac, host, "NOT-ISSUED", RuntimeEnvironment.getApplication()));
        assertEquals(StalkerProtocol.ERROR_AUTH, StalkerProtocol.getLastError());

        String token = StalkerProtocol.getBearer(mac, host);
        assertNotNull(token);
        // With a token from getBearer, getProfiles returns 0 and the last error is cleared to 0.
        assertEquals(0, StalkerProtocol.getProfiles(mac, host, token, RuntimeEnvironment.getApplication()));
        assertEquals(0, StalkerProtocol.getLastError());

        // A refused profile leaves a non-zero error, so the screens show their error dialog.
        TestPortal.connect(portal, TestPortal.EXPIRED_MAC);
        // connect replaces the active server with the expired account, so the MAC is read again;
        // the host stays the same.
        mac = StalkerThread.getMac();
        token = StalkerProtocol.getBearer(mac, host);
        assertEquals(1, StalkerProtocol.getProfiles(mac, host, token, RuntimeEnvironment.getApplication()));
        assertEquals(1, Constants.stalkerProtocolStatus);
        assertEquals(StalkerProtocol.ERROR_REFUSED, StalkerProtocol.getLastError());
    }

    @Test
    public void createLinkDropsTheSolutionPrefixAndIsEmptyWhenRefused() {
        String mac = StalkerThread.getMac(), host = StalkerThread.getHost();
        String token = StalkerProtocol.getBearer(mac, host);
        // The ready account's link for channel 101 becomes the portal's live url for 101.ts, while
        // an unknown channel gives an empty string.
        assertTrue(StalkerProtocol.createTmpUrl(mac, host, token, "http://localhost/ch/101_")
                .startsWith(portal.url() + "/live/101.ts"));
        assertEquals("", StalkerProtocol.createTmpUrl(mac, host, token, "http://localhost/ch/999_"));
    }
}
