/*
 * Robolectric test of AppListNewActivity. It installs two launchable apps in the shadow package
 * manager and starts the activity. It then checks the heading, finds both labels in the app grid,
 * and clicks Weather to check that an activity of that package is started.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListNewActivityTest {

    /**
     * Registers a package with a label and an icon, plus a "<package>.Main" activity that has a
     * MAIN/LAUNCHER intent filter, so that a query for launcher activities returns it.
     */
    private static void installLaunchable(String packageName, String label) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        packages.setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    @Test
    public void showsTheLaunchableAppsAndStartsTheOneClicked() throws Exception {
        installLaunchable("org.example.weather", "Weather");
        installLaunchable("org.example.notes", "Notes");
        // Gives the package under test an icon in the shadow package manager as well.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setApplicationIcon(RuntimeEnvironment.getApplication().getPackageName(), new ColorDrawable(Color.RED));

        AppListNewActivity activity = Robolectric.buildActivity(AppListNewActivity.class).setup().get();
        // Runs the work posted to the main looper during setup before the grid is read.
        ShadowLooper.idleMainLooper();
        GridView grid = activity.findViewById(R.id.apps_grid_id);
        assertEquals("SYSTEM APPS", ((TextView) activity.findViewById(R.id.myapps1)).getText().toString());

        List<String> labels = new ArrayList<>();
        int weather = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, and its label is read from the
            // app_name view.
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.app_name);
            labels.add(name.getText().toString());
            if (name.getText().toString().equals("Weather"))
                weather = i;
        }
        // The assertion message is the list of labels seen, so a failure shows what the grid held.
        assertTrue(labels.toString(), labels.contains("Weather") && labels.contains("Notes"));

        grid.performItemClick(null, weather, weather);
        // Expects the click to start the app through startActivityForResult, since this reads only
        // the activities started that way.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("org.example.weather", started.getComponent().getPackageName());
    }
}
