package com.zalvetec.stalkercurve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher. It lists one entry for each top-level screen that nothing else starts, and holds
 * the two statics that every screen calls: the TV test and the hiding of the system bars.
 */
public class HomeActivity extends Activity {

    /** The entries' labels and the screens they open, in the same order. */
    static final String[] ENTRIES = {"App list"};
    static final Class<?>[] SCREENS = {AppListNewActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ListView homeList = findViewById(R.id.home_list);
        homeList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ENTRIES));
        homeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(HomeActivity.this, SCREENS[position]));
            }
        });
    }

    /**
     * True on a television UI mode. The callers pass the display's dpi as well; the UI mode
     * alone decides.
     */
    public static boolean isItSmartTv(UiModeManager uiModeManager, int densityDpi) {
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Hides the action bar and sets the fullscreen and hide-navigation flags, which the screens
     * set again whenever they clear.
     */
    public static void hideActionBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
            actionBar.hide();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
