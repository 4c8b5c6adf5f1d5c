/*
 * Fills the rows of a favorites list from a Vector of Channel objects. A row is inflated once from
 * the constructor's layout id, and its logo, name and clock views are kept in a holder set as the
 * row's tag for reuse when the row is recycled. Every call writes the channel text, toggles the
 * time-shift clock and starts a Picasso load for the logo.
 */
package com.zalvetec.stalkercurve;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Vector;

public class CustomeFavoriteAdapter extends ArrayAdapter<Channel> {
    Context context;
    int layoutResourceId;
    /**
     * Overwritten by the constructor with the Vector also passed to ArrayAdapter, so both read the
     * same list.
     */
    Vector<Channel> data = new Vector<Channel>();

    public CustomeFavoriteAdapter(Context context, int layoutResourceId,
                                  Vector<Channel> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        channelListDialogHolder holder = null;

        if (row == null) {
            // Works only when the context is an Activity; another Context type fails this cast on
            // the first inflation.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new channelListDialogHolder();
            holder.chLogo = row.findViewById(R.id.chan_logo);
            holder.chName = row.findViewById(R.id.chan_name);
            holder.timeShiftClock = row.findViewById(R.id.timeshift_clock);
            row.setTag(holder);
        } else {
            holder = (channelListDialogHolder) row.getTag();
        }

        Channel channel = data.get(position);


        // Number and name are separated by two spaces, e.g. 12 and "News" give "12  News".
        holder.chName.setText(channel.channelNumber() + "  "+ channel.channelName());
        // A value other than "0" shows the clock. Hiding it in the else branch matters because a
        // recycled row may carry the clock from the channel it showed before.
        if(!channel.getArchive().equals("0")){
            holder.timeShiftClock.setVisibility(View.VISIBLE);
        }else {
            holder.timeShiftClock.setVisibility(View.GONE);
        }
        try{
            // An empty URL loads the placeholder drawable itself; a non-empty one shows it until
            // the remote image arrives. Exceptions are printed and the row is returned anyway.
            if(channel.logoUrl().isEmpty()){
                Picasso.with(context).load(R.drawable.placefinal2).into(holder.chLogo);
            }else {
                Picasso.with(context).load(channel.logoUrl()).placeholder(R.drawable.placefinal2).into(holder.chLogo);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        if(!channel.getArchive().equals("0")){
        }else {
        }

        return row;
    }

    static class channelListDialogHolder {
        ImageView chLogo,timeShiftClock;
        TextView chName;

    }
}
