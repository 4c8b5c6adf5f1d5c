/*
 * Binds Channel objects to the cells of a favorites grid. Each cell is inflated once from the
 * layout id given to the constructor, and its logo, name and clock views are cached in a holder
 * stored as the view's tag so that recycled cells skip the lookups. Each call then writes the
 * channel text, shows or hides the time-shift clock, and hands the logo to Picasso.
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

public class CustomGridFavoriteAdapter extends ArrayAdapter<Channel> {

    Context context;
    int layoutResourceId;
    /**
     * Replaced in the constructor by the same Vector given to the superclass; getView indexes it
     * by position.
     */
    Vector<Channel> data = new Vector<Channel>();

    public CustomGridFavoriteAdapter(Context context, int layoutResourceId,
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
            // The context must be an Activity; any other Context makes this cast throw when the
            // first cell is inflated.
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


        // Number and name are joined by one space, e.g. 12 and "News" give "12 News".
        holder.chName.setText(channel.channelNumber()  + " " + channel.channelName());
        // Any archive value other than "0" shows the clock, and the else branch hides it again,
        // because a recycled cell may still show it from an earlier channel.
        if(!channel.getArchive().equals("0")){
            holder.timeShiftClock.setVisibility(View.VISIBLE);
        }else {
            holder.timeShiftClock.setVisibility(View.GONE);
        }
        try{
            // An empty URL loads the bundled placeholder drawable directly; otherwise that
            // drawable shows while the remote logo loads. Any exception here is printed and the
            // cell is still returned.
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
