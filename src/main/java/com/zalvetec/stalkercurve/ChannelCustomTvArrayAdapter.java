/*
 * Shows each string in the vector as a text_item_tv row with only its cat_name text set.
 */
package com.zalvetec.stalkercurve;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

public class ChannelCustomTvArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * The same vector given to the superclass; rows are read from it by position.
     */
    private final Vector<String> values;

    public ChannelCustomTvArrayAdapter(Context context, Vector<String> values) {
        super(context, R.layout.text_item_tv, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated for every position on every call.
        View rowView = inflater.inflate(R.layout.text_item_tv, parent, false);
        TextView textView = rowView.findViewById(R.id.cat_name);
        textView.setText(values.get(position));
        return rowView;
    }
}
