/*
 * Feeds the settings grid with nine fixed entries, each an icon and a label taken from two
 * parallel static arrays at the same index. getCount follows the label array. getView builds a new
 * cell on each call, then enlarges the icon and label when HomeActivity reports a smart-TV
 * display.
 */
package com.zalvetec.stalkercurve;

import android.app.UiModeManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DataAdapter extends BaseAdapter {
    Context context;
    /**
     * imageId[i] is the icon for result[i], so both arrays must keep the same order, and imageId
     * needs at least as many entries as result.
     */
    public static int[] imageId = {R.drawable.wifi, R.drawable.displaysetting, R.drawable.speedtest, R.drawable.checkforupdate, R.drawable.appinfo, R.drawable.refreshall, R.drawable.vodplayer, R.drawable.mancat, R.drawable.settings};
    public static String[] result = {"Wifi", "Display", "Speed Test", "Check For Updates", "Application Info", "Refresh All", "Change Vod Player", "Manage Categories", "All Settings"};
    /**
     * Static, so each constructor call replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater = null;

    public DataAdapter(SettingActivity settingActivity) {
        context = settingActivity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return result.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the entry at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView tv;
        ImageView img;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        View rowView;

        // Inflated with no parent on every call: convertView is never reused, and the root's
        // layout_ attributes are ignored.
        rowView = inflater.inflate(R.layout.setting_grid, null);
        holder.tv = rowView.findViewById(R.id.textViewsetting);
        holder.img = rowView.findViewById(R.id.imageViewsetting);
        holder.tv.setText(result[position]);
        holder.img.setImageResource(imageId[position]);

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // enlarge icon and label on TV screens
        if(HomeActivity.isItSmartTv(uiModeManager,metrics.densityDpi)){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.img.getLayoutParams();
            // 60 dp in pixels, e.g. a density of 2.0 gives 120 px. The cast needs the icon's
            // parent in setting_grid to be a LinearLayout.
            params.width = (int) (60 * metrics.density);
            params.height = (int) (60 * metrics.density);
            holder.img.setLayoutParams(params);

            // 18 scaled pixels replace the layout's text size, because setTextSize(float) takes
            // sp.
            holder.tv.setTextSize(18);
        }

        return rowView;
    }


}
