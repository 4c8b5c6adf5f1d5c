/*
 * Supplies the settings grid with nine fixed entries, pairing icons and labels by index across two
 * static arrays. This list has Contact Us and no Speed Test. A new cell is built for each getView
 * call, and on smart-TV displays its icon is enlarged and the label size is set to 15.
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

public class DataAdapterTv extends BaseAdapter {
    Context context;
    /**
     * Entry i's icon is imageId[i] and its label is result[i]. Reordering one array without the
     * other mismatches icons and labels.
     */
    public static int[] imageId= {R.drawable.wifi,R.drawable.displaysetting,R.drawable.checkforupdate, R.drawable.appinfo,R.drawable.refreshall,R.drawable.vodplayer, R.drawable.mancat,R.drawable.list1,R.drawable.settings};
    public static String[] result= {"Wifi","Display", "Check For Updates",  "App And Account Info" ,"Refresh All","Change Vod Player", "Manage Categories","Contact Us", "All Settings"};
    /**
     * Shared by all instances and reassigned by every constructor call.
     */
    private static LayoutInflater inflater=null;
    public DataAdapterTv(SettingActivity settingActivity) {
        context=settingActivity;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return result.length;
    }

    @Override
    public Object getItem(int position) {
        // Gives back the position, not the label or icon.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public class Holder
    {
        TextView tv;
        ImageView img;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder=new Holder();
        View rowView;
        // A fresh cell is inflated with a null parent each time, so convertView is not used and
        // the root's layout_ attributes do not apply.
        rowView = inflater.inflate(R.layout.setting_grid, null);
        holder.tv=rowView.findViewById(R.id.textViewsetting);
        holder.img=rowView.findViewById(R.id.imageViewsetting);

        holder.tv.setText(result[position]);
        holder.img.setImageResource(imageId[position]);
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // enlarge icon and label on TV screens
        if(HomeActivity.isItSmartTv(uiModeManager,metrics.densityDpi)){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.img.getLayoutParams();
            // 60 dp converted to pixels, e.g. a density of 1.5 gives 90 px. The cast assumes the
            // icon sits in a LinearLayout.
            params.width = (int) (60 * metrics.density);
            params.height = (int) (60 * metrics.density);
            holder.img.setLayoutParams(params);

            // 15 sp here, smaller than the 18 sp used by DataAdapter.
            holder.tv.setTextSize(15);
        }
        return rowView;
    }

}
