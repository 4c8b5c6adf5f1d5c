/*
 * Shows a list of ExoTrackClass entries as numbered rows and marks the selected one. getView
 * reuses rows through a ViewHolder kept in each row view's tag, so the child views are looked up
 * only when a row is first inflated. A row shows its marker when the track's getSelectedItemIs()
 * equals the row's position. On a TV, the marker is enlarged and the title text size is reduced.
 * The constructor also keeps the DefaultTrackSelector passed in by the caller.
 */
package com.zalvetec.stalkercurve;

import android.app.UiModeManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.ArrayList;

public class AvAdapter extends ArrayAdapter<ExoTrackClass> {

    private static final String TAG = "AvAdapter";
    /**
     * The same list is handed to the ArrayAdapter constructor, and getView indexes it by position.
     */
    private ArrayList<ExoTrackClass> tracks;
    private DefaultTrackSelector mTrackSelector;
    private Context mContext;

    public  AvAdapter(Context context, DefaultTrackSelector trackSelector, ArrayList<ExoTrackClass> trackList){
        super(context, R.layout.item_track, trackList);

        this.tracks = trackList;
        mTrackSelector = trackSelector;
        mContext=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExoTrackClass track = tracks.get(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflating against the parent without attaching gives the row the parent's layout
            // params.
            convertView = inflater.inflate(R.layout.item_track, parent, false);
            viewHolder.txtTitle = convertView.findViewById(R.id.txtTitle);
            viewHolder.selTrackIV = convertView.findViewById(R.id.sel_track_iv);
            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            // The holder was stored in the tag when this view was first inflated, so the cast
            // always matches.
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        Log.d(TAG, "getView: " + position);
        // The sum is evaluated left to right as integers first, so position 0 with label "English"
        // shows "1- English".
        viewHolder.txtTitle.setText(position + 1 + "- " + track.getLabel());
        // INVISIBLE rather than GONE keeps the marker's space, so titles stay lined up whether or
        // not their row is marked.
        if(track.getSelectedItemIs() == position)
            viewHolder.selTrackIV.setVisibility(View.VISIBLE);
        else
            viewHolder.selTrackIV.setVisibility(View.INVISIBLE);

        UiModeManager mUiModeManager = (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        if(HomeActivity.isItSmartTv(mUiModeManager, metrics.densityDpi)) {
            LinearLayout.LayoutParams
                    lparam = (LinearLayout.LayoutParams) viewHolder.selTrackIV.getLayoutParams();
            // The marker is 18 dp in pixels, so 36 px at density 2.0; setTextSize(15) is in sp.
            lparam.width = (int) (18 * metrics.density);
            lparam.height = (int) (18 * metrics.density);
            viewHolder.selTrackIV.setLayoutParams(lparam);
            viewHolder.txtTitle.setTextSize(15);
        }
        return result;
    }

    /**
     * View holder class to enhance the scrolling
     */
    private static class ViewHolder {
        TextView txtTitle;
        ImageView selTrackIV;
    }

    public void setCurrentTrackId(String formatId) {
        this.currentFormatId = formatId;
    }

    private String currentFormatId;
    private void trackClicked(int index, TrackGroupArray mappedTrackInfo, int rendererIndex){

        if(index==-1){
            mTrackSelector.setParameters(mTrackSelector.buildUponParameters()
                    .setRendererDisabled(rendererIndex, true));
        } else {
            // Generate the Selection Override for (Re-)Building the parameters
            DefaultTrackSelector.SelectionOverride selectionOverride =  new DefaultTrackSelector.SelectionOverride(index, 0);
            mTrackSelector.setParameters(mTrackSelector.buildUponParameters()
                    .setSelectionOverride(rendererIndex, mappedTrackInfo, selectionOverride));
        }
    }
}
