/*
 * Binds each favourite Channel to a row, filling the row's name and number text views from the
 * Vector passed in, which ArrayAdapter also holds for its count.
 */
package com.zalvetec.stalkercurve;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * The favourites in the players' channel list dialog: each row shows the channel's name and
 * number. The context must be an Activity.
 */
public class CustomFavoriteListviewAdapter extends ArrayAdapter<Channel> {

    Context context;
    int layoutResourceId;
    Vector<Channel> data;

    public CustomFavoriteListviewAdapter(Context context, int layoutResourceId, Vector<Channel> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The ListView hands back rows it has used before, so inflation runs only for a null
        // convertView; the parent is passed for its layout params, but the row isn't attached to
        // it.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }
        // position indexes data directly, the same list the superclass counts.
        Channel channel = data.get(position);
        ((TextView) row.findViewById(R.id.dialog_channel_name)).setText(channel.channelName());
        ((TextView) row.findViewById(R.id.dialog_channel_number)).setText(channel.channelNumber());
        return row;
    }
}
