/*
 * Builds one text cell for each episode number in a grid. A new cell is inflated on every getView
 * call and labelled from the list it was constructed with.
 */
package com.zalvetec.stalkercurve;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Episode list adapter: one row per entry in episodeNumbers, and getCount follows its size.
 */
public class  DramaEpisodesAdapter extends BaseAdapter {
    Context context;
    ArrayList<String> episodeNumbers;
   /**
    * Static, so the most recently constructed adapter's inflater serves all instances.
    */
   private static LayoutInflater inflater=null;
    public DramaEpisodesAdapter(Context context, ArrayList<String> episodeNumbers) {
        this.episodeNumbers =episodeNumbers;
        this.context=context;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return episodeNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the episode string.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public class Holder
    {
        TextView episodeText;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder=new Holder();
        View rowView;
        // Inflated with a null parent on each call; convertView is not reused.
        rowView = inflater.inflate(R.layout.episodes_grid_items, null);
        holder.episodeText=rowView.findViewById(R.id.episode_tv);
        // Prefixes the stored value, e.g. "7" becomes "Episode No 7".
        holder.episodeText.setText("Episode No "+ episodeNumbers.get(position));

        return rowView;
    }

}
