/*
 * Lists every launcher activity installed on the device in a grid and starts the app the user
 * taps. onCreateView renames the host activity's heading and fills allApps before it builds the
 * adapter, because the adapter's count, items and rows all read that list directly. Each row binds
 * the app's icon and label and, on a TV, is resized. A click uses the grid position as an index
 * into the same list to find the package to launch.
 */
package com.zalvetec.stalkercurve;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

public class AppListNewFragment extends Fragment{

    private static final String TAG = "AppListNewFragment";
    GridView gridView;
    /**
     * Filled by loadApps in PackageManager order and not sorted. The fragment's click handler and
     * the inner adapter share it, so grid positions and list indexes match.
     */
    private List<ResolveInfo> allApps;
    AppsAdapter appsAdapter;

    public AppListNewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.system_apps_grid, container, false);

        // The heading lives in the host activity's layout; if it is missing, the exception is
        // caught and the grid still loads. The text set here replaces whatever the activity's
        // layout showed.
        try {
            TextView myAppsTV = getActivity().findViewById(R.id.myapps1);
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "santor.otf");
            myAppsTV.setTypeface(font);
            myAppsTV.setText("SYSTEM APPS");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // This must run before the adapter is attached, or getCount would read a null list.
        loadApps();

        gridView = rootview.findViewById(R.id.apps_grid_id);
        appsAdapter = new AppsAdapter(rootview.getContext());
        gridView.setAdapter(appsAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                ResolveInfo launchable = allApps.get(position);
                Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(launchable.activityInfo.packageName);
                // The app is started for a result, but the launch intent's new-task flag has that
                // result delivered, cancelled, at once; on return the host's system UI listener
                // hides the bars again.
                startActivityForResult(i, 9800);
            }
        });

        // Gives the grid focus at once so D-pad or remote keys move through the tiles.
        gridView.requestFocus();

        return rootview;
    }

    private void loadApps()
    {
        // Activities matching MAIN plus LAUNCHER are the ones a home screen lists. An app with
        // several such activities appears once per activity.
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        allApps = getActivity().getPackageManager().queryIntentActivities(i, 0);
    }

    /**
     * An inner class, so it can read the fragment's allApps and getActivity() without copies.
     */
    public class AppsAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        public AppsAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return allApps.size();
        }

        @Override
        public Object getItem(int position) {
            return allApps.get(position);
        }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowview = convertView;

            // A recycled row is rebound in full below, so a row that showed another app takes the
            // new icon and label.
            if (rowview == null) {
                rowview = inflater.inflate(R.layout.apps_grid_item, null);
            }
            try {
                ImageView appLogoIv = rowview.findViewById(R.id.app_logo);
                TextView logoTitleTv = rowview.findViewById(R.id.app_name);

                // Icon and label are looked up at app level, so two launcher activities from one
                // package show the same icon and name. The package name is also used as the
                // content description.
                Drawable icon = context.getPackageManager().getApplicationIcon(allApps.get(position).activityInfo.packageName);
                appLogoIv.setImageDrawable(icon);
                appLogoIv.setContentDescription(allApps.get(position).activityInfo.packageName);

                CharSequence title = context.getPackageManager().getApplicationLabel(allApps.get(position).activityInfo.applicationInfo);
                logoTitleTv.setText(title);

                // The TV check and display metrics are redone on every bind, so recycled rows are
                // always sized the same way.
                UiModeManager mUiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(metrics);

                if(HomeActivity.isItSmartTv(mUiModeManager, metrics.densityDpi)) {
                    Log.d(TAG, "getView: " + metrics.density);
                    RelativeLayout rel = rowview.findViewById(R.id.apps_rel_layout);
                    LinearLayout.LayoutParams tileParams = (LinearLayout.LayoutParams) rel.getLayoutParams();
                    // Tiles are 115 dp and logos 65 dp; at density 1.5 that is 172 px and 97 px
                    // after truncation.
                    tileParams.width = (int) (115 * metrics.density);
                    tileParams.height = (int) (115 * metrics.density);
                    rel.setLayoutParams(tileParams);
                    RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) appLogoIv.getLayoutParams();
                    logoParams.width = (int) (65 * metrics.density);
                    logoParams.height = (int) (65 * metrics.density);
                    appLogoIv.setLayoutParams(logoParams);
                    RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) logoTitleTv.getLayoutParams();
                    titleParams.leftMargin = (int) (5 * metrics.density);
                    titleParams.rightMargin = (int) (5 * metrics.density);
                    logoTitleTv.setLayoutParams(titleParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return rowview;
        }
    }
}
