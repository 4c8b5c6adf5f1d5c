/*
 * Shows strings as text_item22 rows with a lock icon controlled by ChannelManager.censoredMap. On
 * a device that HomeActivity.isItSmartTv reports as a smart TV, each row is also given a fixed
 * height and 14sp text. The icon and the sizing share one try block, so a failure stops whatever
 * follows it.
 */
package com.zalvetec.stalkercurve;

import android.app.UiModeManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

public class ChannelCustomArrayAdapter3 extends ArrayAdapter<String> {
    private final Context context;
    private final Vector<String> values;

    public ChannelCustomArrayAdapter3(Context context, Vector<String> values) {
        super(context, R.layout.text_item22, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so the TV sizing is applied afresh to each row.
        View rowView = inflater.inflate(R.layout.text_item22, parent, false);
        TextView textView = rowView.findViewById(R.id.cat_name);
        ImageView imageView = rowView.findViewById(R.id.movie_lock);
        textView.setText(values.get(position));
        try {
            // The icon shows only for a non-null value other than 0 in censoredMap; a missing key
            // or 0 hides it with GONE.
            if (ChannelManager.censoredMap.get(values.get(position)) == null) {
                imageView.setVisibility(View.GONE);
            } else {
                int lock = ChannelManager.censoredMap.get(values.get(position));
                if (lock == 0) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The display metrics supply both the dpi used for the TV check and the density used
            // to size the row.
            windowManager.getDefaultDisplay().getMetrics(metrics);
            boolean isSmartTv = HomeActivity.isItSmartTv(uiModeManager, metrics.densityDpi);
            if (isSmartTv){
                LinearLayout linearLayout = rowView.findViewById(R.id.cat_layout);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                float scale = metrics.density;
                // Converts 35 density-independent pixels to pixels; at density 2.0 the row becomes
                // 70 px tall, and the cast truncates fractions.
                int height = (int) (35 * scale);
                params.height = height;
                linearLayout.setLayoutParams(params);
                // The single-argument setTextSize takes the size in sp.
                textView.setTextSize(14);
            }
        } catch (Exception e) {
            // A failure in the lookup or the sizing is printed, and the row is returned as far as
            // it was built, so its layout height falls back to the XML value.
            e.printStackTrace();
        }
        return rowView;
    }
}
