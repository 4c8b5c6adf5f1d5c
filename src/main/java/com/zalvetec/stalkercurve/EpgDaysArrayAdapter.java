/*
 * Shows the guide's list of days, with each row displaying two date strings from a DayOfWeek.
 * Views are found once per inflated row and cached in a ViewHolder stored as the row's tag, so
 * recycled rows skip the lookups.
 */
package com.zalvetec.stalkercurve;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

public class EpgDaysArrayAdapter extends ArrayAdapter<DayOfWeek> {

    Context mContext;
    private Vector<DayOfWeek> dataSet;


    public EpgDaysArrayAdapter(Vector<DayOfWeek> data, Context context) {
        super(context, R.layout.epg_days_row_item, data);
        this.dataSet = data;
        this.mContext = context;
    }

    private static class ViewHolder {
        TextView dayHumanDate;
        TextView daySqlDate;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter.getItem returns the DayOfWeek at this position from the Vector passed to
        // the constructor.
        DayOfWeek dataModel = getItem(position);
        EpgDaysArrayAdapter.ViewHolder viewHolder;

        // A null convertView means there is no row to recycle, so a new one is inflated against
        // the parent without attaching it.
        if (convertView == null) {

            viewHolder = new EpgDaysArrayAdapter.ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.epg_days_row_item, parent, false);
            viewHolder.dayHumanDate = convertView.findViewById(R.id.day_human_date);
            viewHolder.daySqlDate = convertView.findViewById(R.id.day_sql_date);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EpgDaysArrayAdapter.ViewHolder) convertView.getTag();
        }

        // Both texts are set on every call, so a recycled row never keeps the previous day's
        // dates.
        viewHolder.dayHumanDate.setText(dataModel.getF_human());
        viewHolder.daySqlDate.setText(dataModel.getF_mysql());
        return convertView;
    }

}
