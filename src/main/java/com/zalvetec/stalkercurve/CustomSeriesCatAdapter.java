/*
 * Shows a list of strings, one per row, with each row inflated from category_text_item_list and
 * its string placed in the label view.
 */
package com.zalvetec.stalkercurve;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

public class CustomSeriesCatAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final Vector<String> values;
      /**
       * Set only by the three-argument constructor; with the two-argument one it stays null.
       */
      private Vector<String> numbers;

    public CustomSeriesCatAdapter(Context context, Vector<String> values) {
        super(context, R.layout.category_text_item_list, values);
        this.context = context;
        this.values = values;
    }

    public CustomSeriesCatAdapter(Context context, Vector<String> values, Vector<String> numbers) {
        super(context, R.layout.category_text_item_list, values);
        this.context = context;
        this.values = values;
        this.numbers = numbers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row against the parent without attaching it, so convertView is
        // not reused.
        View rowView = inflater.inflate(R.layout.category_text_item_list, parent, false);
        TextView textView = rowView.findViewById(R.id.label);
        // position must be below values.size(), or Vector.get throws
        // ArrayIndexOutOfBoundsException.
        textView.setText(values.get(position));

        return rowView;
    }

}
