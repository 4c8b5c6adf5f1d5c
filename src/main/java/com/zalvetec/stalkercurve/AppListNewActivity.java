/*
 * Shows the system-apps grid in a full-screen window and keeps the system bars hidden on tablets.
 * onCreate picks window flags from the isTablet resource and widens the margins when
 * HomeActivity.isItSmartTv reports a TV. It then sets the heading typeface and puts
 * AppListNewFragment into apps_container. The tablet result is kept in a field so that
 * hideActionBar only acts on tablets. hideActionBar is called from onCreate, from a delayed task
 * after the bars reappear, and from onActivityResult.
 */
package com.zalvetec.stalkercurve;

import android.app.ActionBar;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class AppListNewActivity extends AppCompatActivity {
    RelativeLayout appsGridLayout;
    LinearLayout upperAppLayout;
    /**
     * Set once in onCreate from the isTablet resource; hideActionBar reads it on every call.
     */
    boolean tabletSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list_new);

        tabletSize = getResources().getBoolean(R.bool.isTablet);
        if (tabletSize) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(8);
            ActionBar ab = getActionBar();
            if(ab != null)
                ab.hide();
            // tabletSize was just set to true, so this call reaches HomeActivity.hideActionBar.
            hideActionBar();
        } else {
            // Phones also keep the screen on; tablets get only the full-screen flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // These metrics give the DPI for the TV check and the density for the dp-to-pixel margins
        // below.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        appsGridLayout = findViewById(R.id.apps_grid_layout);
        upperAppLayout = findViewById(R.id.upper_app_layout);

        UiModeManager mUiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        if(HomeActivity.isItSmartTv(mUiModeManager, metrics.densityDpi)) {
            RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams) appsGridLayout.getLayoutParams();
            // The margins are in dp scaled to pixels and truncated by the int cast; at density
            // 2.0, 70 dp becomes 140 px.
            gridParams.leftMargin = (int) (70 * metrics.density);
            gridParams.rightMargin = (int) (70 * metrics.density);
            gridParams.bottomMargin = (int) (72 * metrics.density);
            appsGridLayout.setLayoutParams(gridParams);
            RelativeLayout.LayoutParams upperParams = (RelativeLayout.LayoutParams) upperAppLayout.getLayoutParams();
            upperParams.rightMargin = (int) (70 * metrics.density);
            upperParams.leftMargin = (int) (70 * metrics.density);
            upperParams.height = (int) (90 * metrics.density);
            upperAppLayout.setLayoutParams(upperParams);
        }

        TextView myAppsTV = findViewById(R.id.myapps1);
        Typeface font = Typeface.createFromAsset(getAssets(), "santor.otf");
        myAppsTV.setTypeface(font);

        Fragment appGridFragment = new AppListNewFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, so running onCreate again still
        // leaves a single grid.
        fragmentTransaction.replace(R.id.apps_container, appGridFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // This fires when either the status bar or the navigation bar has come back, for
                // example after a swipe. Two seconds later hideActionBar hides them again, which
                // does nothing on phones.
                if (((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        || ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            hideActionBar();
                        }
                    }, 2000);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The grid starts apps for a result. This runs when the user returns, so the bars are
        // hidden again.
        hideActionBar();
    }

    private void hideActionBar() {
        if(tabletSize) {
            HomeActivity.hideActionBar(AppListNewActivity.this);
        }
    }
}
