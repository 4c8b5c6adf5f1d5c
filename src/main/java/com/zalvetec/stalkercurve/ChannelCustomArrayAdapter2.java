/*
 * Shows each string in a vector as a text_item28 row with its text and a lock icon. The icon is
 * shown only when ChannelManager.censoredMap maps the string to a value other than zero.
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

public class ChannelCustomArrayAdapter2 extends ArrayAdapter<String> {
    private final Context context;
    private final Vector<String> values;

    public ChannelCustomArrayAdapter2(Context context, Vector<String> values) {
        super(context, R.layout.text_item28, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row rather than taking convertView, so visibility is set from
        // scratch every time.
        View rowView = inflater.inflate(R.layout.text_item28, parent, false);
        TextView textView = rowView.findViewById(R.id.cat_name);
        ImageView imageView = rowView.findViewById(R.id.movie_lock);
        textView.setText(values.get(position));
        try {
            // A missing entry and an entry of 0 both hide the icon with GONE; for example, a value
            // of 1 makes it visible.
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
            // A failing lookup is printed, and the row keeps the icon visibility set in the
            // layout.
            e.printStackTrace();
        }
        return rowView;
    }
}
