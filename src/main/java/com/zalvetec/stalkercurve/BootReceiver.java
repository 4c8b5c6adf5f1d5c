/*
 * After a boot completes, opens SagarHomeActivity unless the device is judged to be a TV. A
 * receiver has no window, so the TV check uses the system-wide display metrics.
 */
package com.zalvetec.stalkercurve;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            UiModeManager mUiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

            if(HomeActivity.isItSmartTv(mUiModeManager, displayMetrics.densityDpi)) {
                Log.d("bala", "onReceive: " + displayMetrics.densityDpi);
            } else {
                Log.d("bala", "onReceive: " + displayMetrics.densityDpi);
                Intent quickIntent = new Intent(context, SagarHomeActivity.class);
                // Starting an activity from a non-activity context needs a new task.
                quickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(quickIntent);
            }
        }
    }
}
