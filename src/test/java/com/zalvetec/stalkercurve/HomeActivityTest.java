/*
 * Checks the app's entry points under Robolectric. The launcher intent resolves to HomeActivity,
 * and the "App list" entry of HomeActivity starts AppListNewActivity. BootReceiver answers
 * BOOT_COMPLETED by starting SagarHomeActivity, but only while the UI mode is not television.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherOpensHomeWhoseAppListEntryOpensTheAppList() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the merged manifest, so this checks which activity is
        // registered as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView entries = home.findViewById(R.id.home_list);
        // Looks the entry up by its label in ENTRIES, so reordering the entries does not break the
        // test.
        int appList = java.util.Arrays.asList(HomeActivity.ENTRIES).indexOf("App list");
        entries.performItemClick(null, appList, appList);

        assertEquals(AppListNewActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootOpensHomeOnlyOnDevicesThatAreNotTvs() {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The first receiver that resolves for BOOT_COMPLETED must be BootReceiver.
        assertEquals(BootReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);

        new BootReceiver().onReceive(app, boot);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Robolectric's default UI mode is not television, so the receiver starts
        // SagarHomeActivity.
        assertEquals(SagarHomeActivity.class.getName(), started.getComponent().getClassName());

        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        new BootReceiver().onReceive(app, boot);
        // The earlier intent was already taken from the queue, so null means this second boot, in
        // television mode, started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
