package com.zalvetec.stalkercurve;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Vector;

/**
 * The detail screen of an item with files, in the category that ChannelManager holds with it:
 * its files from the portal's list for that item. A click plays a file, or shows the episodes of
 * a file that has them (a season), which then play as MoviesDramaDetailActivity's do.
 */
public class MoviesVivaDramaDetailActivity extends MoviesDramaDetailActivity {

    final Vector<VodChannel> files = new Vector<>();

    /** The id of the item's category. */
    String categoryId() {
        return ChannelManager.getVodCat().getId();
    }

    /** The portal type of the item's list of files. */
    String portalType() {
        return "vod";
    }

    @Override
    void showContent() {
        final ListView list = findViewById(R.id.detail_files);
        list.setVisibility(View.VISIBLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VodChannel file = files.get(position);
                if (file.getSeries().isEmpty())
                    play(file);
                else
                    showEpisodes(file);
            }
        });
        statusText.setText("Loading...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Vector<VodChannel> loaded = StalkerProtocol.withToken(MoviesVivaDramaDetailActivity.this,
                        new StalkerProtocol.PortalCall<Vector<VodChannel>>() {
                            @Override
                            public Vector<VodChannel> call(String mac, String host, String token) {
                                return StalkerProtocol.getVodFiles(mac, host, token, portalType(), categoryId(), item.channelNumber());
                            }
                        });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded == null) {
                            statusText.setText("The files can't be loaded at this time.");
                            return;
                        }
                        statusText.setText("");
                        files.addAll(loaded);
                        Vector<String> names = new Vector<>();
                        for (VodChannel file : files)
                            names.add(file.channelName());
                        list.setAdapter(new ArrayAdapter<>(MoviesVivaDramaDetailActivity.this, R.layout.text_item1, names));
                    }
                });
            }
        }).start();
    }
}
