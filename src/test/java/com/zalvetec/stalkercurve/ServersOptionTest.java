/*
 * Exercises the home screen's Servers dialog against the stub portal: each test fills the form,
 * presses Connect and reads the outcome. setUp undoes the connection that TestPortal made before
 * each test, so only the dialog's Connect can set the server. connect returns null when the dialog
 * closes, which is how success shows, and otherwise returns its status line. The tests check a
 * saved and reused server, login checks, and that each shown failure leaves no server name and
 * starts no screen.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServersOptionTest extends TestPortal {

    private HomeActivity home;

    @Before
    public void setUp() {
        // JUnit runs TestPortal's @Before first, which connects the ready account; disconnect
        // clears that again.
        TestPortal.disconnect();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private Dialog openServers() {
        ListView entries = home.findViewById(R.id.home_list);
        // The position comes from HomeActivity.ENTRIES, so the click follows the entry whatever
        // order the list has.
        int servers = Arrays.asList(HomeActivity.ENTRIES).indexOf("Servers");
        entries.performItemClick(null, servers, servers);
        return ShadowDialog.getLatestDialog();
    }

    private static void fill(Dialog form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /** Fills the form, presses Connect and waits for the outcome; returns the form's status line. */
    private String connect(String url, String mac, String login, String password) throws Exception {
        final Dialog form = openServers();
        fill(form, R.id.server_name, "home portal");
        fill(form, R.id.server_url, url);
        fill(form, R.id.server_mac, mac);
        fill(form, R.id.server_login, login);
        fill(form, R.id.server_password, password);
        form.findViewById(R.id.server_connect).performClick();
        final TextView status = form.findViewById(R.id.server_status);
        // Waits until the dialog has closed or its status no longer starts with Connecting.
        TestPortal.waitFor(() -> !form.isShowing() || !status.getText().toString().startsWith("Connecting"));
        return form.isShowing() ? status.getText().toString() : null;
    }

    @Test
    public void savesTheServerAndConnects() throws Exception {
        assertNull(connect(portal.url(), TestPortal.READY_MAC, "", ""));
        assertEquals("home portal", Constants.connectedServerName);
        assertEquals(TestPortal.READY_MAC, StalkerThread.getMac());
        // After connecting, the saved MAC is the active one and the parent password reads 0000.
        assertEquals("0000", StalkerProtocol.getParentPassword());

        Dialog again = openServers();
        // Reopening the dialog fills in the saved server's url.
        assertEquals(portal.url(), ((EditText) again.findViewById(R.id.server_url)).getText().toString());
    }

    @Test
    public void aServerThatNeedsALoginConnectsWithTheRightOneOnly() throws Exception {
        // A wrong password is refused and sets no server name, and empty credentials are asked
        // for; only the right pair connects.
        assertTrue(connect(portal.url(), TestPortal.LOGIN_MAC, "viewer", "wrong").contains("refused the login"));
        assertTrue(Constants.connectedServerName.isEmpty());
        assertTrue(connect(portal.url(), TestPortal.LOGIN_MAC, "", "").contains("login and password"));
        assertNull(connect(portal.url(), TestPortal.LOGIN_MAC, "viewer", "secret"));
    }

    @Test
    public void expiredAccountsEmptyFieldsAndSilentPortalsAreShownAndOpenNothing() throws Exception {
        assertTrue(connect(portal.url(), TestPortal.EXPIRED_MAC, "", "").startsWith("Account Expired"));
        // A MAC the portal does not know is refused.
        assertTrue(connect(portal.url(), "00:1A:79:99:99:99", "", "").contains("refused this device"));
        assertTrue(connect("", TestPortal.READY_MAC, "", "").startsWith("Please fill in"));
        String closed = portal.url();
        // The stopped portal's url is kept, so the next connect reaches nothing and reports no
        // answer.
        portal.stop();
        assertTrue(connect(closed, TestPortal.READY_MAC, "", "").startsWith("No answer"));
        assertFalse(Constants.connectedServerName.length() > 0);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
