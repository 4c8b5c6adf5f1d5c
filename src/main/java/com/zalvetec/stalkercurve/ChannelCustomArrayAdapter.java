/*
 * Shows each string in the vector as a text_item2 row whose cat_name text is the string at that
 * position.
 */
package com.zalvetec.stalkercurve;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

public class ChannelCustomArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * The same vector object passed to the superclass; getView indexes it directly by position.
     */
    private final Vector<String> values;

    public ChannelCustomArrayAdapter(Context context, Vector<String> values) {
        super(context, R.layout.text_item2, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so convertView is never reused.
        View rowView = inflater.inflate(R.layout.text_item2, parent, false);
        TextView textView = rowView.findViewById(R.id.cat_name);
        textView.setText(values.get(position));
        int lock = 0;
        try {
            if (ChannelManager.censoredMap.get(values.get(position)) != null) {
                lock = ChannelManager.censoredMap.get(values.get(position));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }
}
