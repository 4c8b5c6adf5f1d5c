/*
 * Fills the rows of a channel list from a Vector of Channel objects. A row is inflated once, its
 * six views are cached in a holder stored as the row's tag, and recycled rows reuse that holder.
 * Each call writes the channel's name and number and loads its logo through Picasso. It also shows
 * the current program's title, its progress on a SeekBar and its duration text, falling back to
 * defaults when those are missing.
 */
package com.zalvetec.stalkercurve;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Vector;

public class CustomeFavoriteAdapter55 extends ArrayAdapter<Channel> {
    Context context;
    int layoutResourceId;
    Vector<Channel> data = new Vector<Channel>();

    public CustomeFavoriteAdapter55(Context context, int layoutResourceId,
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
            // Requires the context to be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new channelListDialogHolder();
            holder.chLogo = row.findViewById(R.id.chan_logo);
            holder.chName = row.findViewById(R.id.chan_name);
            holder.chNumber = row.findViewById(R.id.chan_number);
            holder.chEpg = row.findViewById(R.id.chan_epg);
            holder.chSeekBar = row.findViewById(R.id.ch_progressBar);
            holder.chProgDuration = row.findViewById(R.id.prog_duration);
            row.setTag(holder);
        } else {
            holder = (channelListDialogHolder) row.getTag();
        }

        Channel channel = data.get(position);


        holder.chName.setText(channel.channelName());
        // Appending "" passes text to setText; a bare int would be taken as a string resource id.
        holder.chNumber.setText(channel.channelNumber()+"");
        if(!channel.getArchive().equals("0")){
        }else {
        }
        try{
            // An empty logo URL loads the placeholder drawable; otherwise the placeholder shows
            // until the remote image loads.
            if(channel.logoUrl().isEmpty()){
                Picasso.with(context).load(R.drawable.placefinal2).into(holder.chLogo);
            }else {
                Picasso.with(context).load(channel.logoUrl()).placeholder(R.drawable.placefinal2).into(holder.chLogo);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // A null or empty title shows "  - No Epg"; otherwise "Evening News" appears as "  -
        // Evening News".
        if(channel.getChCurrentProgram() != null && !channel.getChCurrentProgram().isEmpty()){
            holder.chEpg.setText("  - "+channel.getChCurrentProgram());
        }else {
            holder.chEpg.setText("  - No Epg");
        }
        // Negative progress, such as -1, is drawn as 0, which is an empty bar.
        if(channel.getChCurrentProgramProgress() < 0){
            holder.chSeekBar.setProgress(0);
        }else {
            holder.chSeekBar.setProgress(channel.getChCurrentProgramProgress());
        }

        // A missing duration clears the text, so a recycled row does not keep the previous
        // channel's duration.
        if(channel.getChCurrentProgramDuration() != null && !channel.getChCurrentProgramDuration().isEmpty()){
            holder.chProgDuration.setText(channel.getChCurrentProgramDuration());
        }else {
            holder.chProgDuration.setText("");
        }
        if(!channel.getArchive().equals("0")){
        }else {
        }

        return row;
    }

    static class channelListDialogHolder {
        ImageView chLogo;
        TextView chName,chNumber,chEpg;
        SeekBar chSeekBar;
        TextView chProgDuration;

    }
}
