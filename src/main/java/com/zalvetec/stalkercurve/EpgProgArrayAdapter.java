/*
 * Renders program guide rows. Each row shows a program's name, description, start and end times
 * and duration, plus a record or live icon chosen from the archive flags and from which row is on
 * air. Views are cached in a ViewHolder kept as the row's tag, and on smart-TV displays the timer
 * area is resized. The body sits in try blocks that print exceptions and then return the row view.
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

public class EpgProgArrayAdapter extends ArrayAdapter<ChannelEPG.Program> {
    Context mContext;
    /**
     * Kept as a field rather than a local, so it carries the last computed value from one getView
     * call to the next.
     */
    int durationIs = 0;
    private Vector<ChannelEPG.Program> dataSet;
    /**
     * Index of the program on air in this list, or -1 when no row should get the live icon.
     */
    int liveChannelPosition;

    public EpgProgArrayAdapter(Vector<ChannelEPG.Program> data, Context context, int positionLiveProg) {
        super(context, R.layout.epg_prog_row_item, data);
        this.dataSet = data;
        this.mContext = context;
        this.liveChannelPosition = positionLiveProg;
    }

    private static class ViewHolder {
        TextView progName;
        TextView progDesc;
        TextView progStartTime;
        TextView progDuration;
        ImageView recordPic, recordPicDub;
        LinearLayout timerLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ChannelEPG.Program dataModel = getItem(position);

            EpgProgArrayAdapter.ViewHolder viewHolder;

            if (convertView == null) {

                viewHolder = new EpgProgArrayAdapter.ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.epg_prog_row_item, parent, false);
                viewHolder.progName = convertView.findViewById(R.id.prog_name);
                viewHolder.progDesc = convertView.findViewById(R.id.prog_desc);
                viewHolder.progStartTime = convertView.findViewById(R.id.prog_start_time);
                viewHolder.progDuration = convertView.findViewById(R.id.prog_duration);
                viewHolder.recordPic = convertView.findViewById(R.id.rec_pic);
                viewHolder.recordPicDub = convertView.findViewById(R.id.rec_pic_dub);
                viewHolder.timerLayout = convertView.findViewById(R.id.timer_layout);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (EpgProgArrayAdapter.ViewHolder) convertView.getTag();
            }

            try {

                // Integer division truncates, e.g. 5400 gives 90 and 59 gives 0. If this step
                // fails, durationIs keeps the previous row's value.
                durationIs = dataModel.duration / 60;
            } catch (Exception e) {
                e.printStackTrace();
            }
            viewHolder.progName.setText(dataModel.name);
            viewHolder.progDesc.setText(dataModel.descr);
            // Shown as "<t_time> to <t_time_to>".
            viewHolder.progStartTime.setText(dataModel.t_time + " to " + dataModel.t_time_to);
            // Appending "" makes a String, since setText with a bare int would look up a string
            // resource.
            viewHolder.progDuration.setText(durationIs + "");
            try {
                // Both icons are hidden first, so a recycled row drops the icon of the program it
                // showed before.
                viewHolder.recordPic.setVisibility(View.GONE);
                viewHolder.recordPicDub.setVisibility(View.GONE);
                // mark_archive 1 sets the green record image and makes both icon views visible.
                if (dataModel.mark_archive == 1) {
                    viewHolder.recordPic.setImageResource(R.drawable.greenrec);
                    viewHolder.recordPic.setVisibility(View.VISIBLE);
                    viewHolder.recordPicDub.setVisibility(View.VISIBLE);
                }
                if (dataModel.mark_archive == 0 && dataModel.open_archive == 0) {
                    viewHolder.recordPic.setVisibility(View.GONE);
                    viewHolder.recordPicDub.setVisibility(View.GONE);
                }
                // mark the program currently on air
                if (liveChannelPosition != -1) {
                    // Example: with liveChannelPosition 4, row 4 with mark_archive 0 gets the live
                    // image, while the same row with mark_archive 1 keeps the record image.
                    if (dataModel.mark_archive == 0 && liveChannelPosition == position) {
                        viewHolder.recordPic.setImageResource(R.drawable.live_prog);
                        viewHolder.recordPic.setVisibility(View.VISIBLE);
                        viewHolder.recordPicDub.setVisibility(View.VISIBLE);
                    }
                }

                UiModeManager uiModeManager = (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);

                if (HomeActivity.isItSmartTv(uiModeManager, metrics.densityDpi)) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.timerLayout.getLayoutParams();
                    // A 38 dp square in pixels, e.g. a density of 1.5 gives 57 px. The cast
                    // requires the timer layout's parent to be a LinearLayout.
                    params.width = (int) (38 * metrics.density);
                    params.height = (int) (38 * metrics.density);
                    viewHolder.timerLayout.setLayoutParams(params);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return convertView;
    }
}
