package com.zalvetec.stalkercurve;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Episode list adapter: one row per entry in EpNameList, and getCount follows its size.
 */
public class  DramaEpisodesAdapter extends BaseAdapter {
    Context context;
    ArrayList<String> EpNameList;
   /**
    * Static, so each new adapter replaces the inflater held for all instances.
    */
   private static LayoutInflater inflater=null;
    public DramaEpisodesAdapter(Context mainActivity1, ArrayList<String> epName) {
        EpNameList =epName;
        context=mainActivity1;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return EpNameList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public class Holder
    {
        TextView os_text;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder=new Holder();
        View rowView;
        // Each call inflates a new row; convertView is not reused.
        rowView = inflater.inflate(R.layout.episodes_grid_items, null);
        holder.os_text=rowView.findViewById(R.id.episode_tv);
        // The label is prefixed, e.g. "3" shows as "Episode No 3".
        holder.os_text.setText("Episode No "+ EpNameList.get(position));

        return rowView;
    }

}
