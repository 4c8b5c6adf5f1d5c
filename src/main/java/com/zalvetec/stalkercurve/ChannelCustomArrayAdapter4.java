/*
 * Shows each string in a vector as a text_item22 row with a lock icon that is visible only when
 * ChannelManager.censoredMap holds a value other than zero for it. It uses the same layout as the
 * smart TV adapter but never resizes rows.
 */
package com.zalvetec.stalkercurve;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

public class ChannelCustomArrayAdapter4 extends ArrayAdapter<String> {
    private final Context context;
    private final Vector<String> values;

    public ChannelCustomArrayAdapter4(Context context, Vector<String> values) {
        super(context, R.layout.text_item22, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; convertView is not used.
        View rowView = inflater.inflate(R.layout.text_item22, parent, false);
        TextView textView = rowView.findViewById(R.id.cat_name);
        ImageView imageView = rowView.findViewById(R.id.movie_lock);
        textView.setText(values.get(position));
        try {
            // A missing key or a value of 0 hides the icon with GONE; for example, a value of 1
            // shows it.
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
        } catch (Exception e) {
            // A failure in the lookup is printed, and the row keeps the icon visibility set in its
            // layout.
            e.printStackTrace();
        }
        return rowView;
    }
}
