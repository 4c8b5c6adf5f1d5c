/*
 * Shows a list of strings in rows inflated from category_tv_text_item_list, writing each string
 * into the row's label view.
 */
package com.zalvetec.stalkercurve;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

public class CustomTvArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final Vector<String> values;

    public CustomTvArrayAdapter(Context context, Vector<String> values) {
        super(context, R.layout.category_tv_text_item_list, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, so convertView and its tag are not used.
        View rowView = inflater.inflate(R.layout.category_tv_text_item_list, parent, false);
        TextView textView = rowView.findViewById(R.id.label);
        // Reads the same Vector that was handed to the superclass, indexed by position.
        textView.setText(values.get(position));

        return rowView;
    }
}
