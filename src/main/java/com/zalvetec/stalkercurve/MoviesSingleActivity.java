package com.zalvetec.stalkercurve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * The detail screen of a movie that ChannelManager holds (the list screens set it): its name,
 * poster and actors, and Play. Playing asks the portal for the movie's link, as the list screens'
 * own tune code does, and opens the player.
 */
public class MoviesSingleActivity extends Activity {

    VodChannel item;
    TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_movie_detail);
        statusText = findViewById(R.id.detail_status);
        item = item();
        ((TextView) findViewById(R.id.detail_name)).setText(item.channelName());
        ((TextView) findViewById(R.id.detail_actors)).setText(item.getActors());
        ImageView poster = findViewById(R.id.detail_poster);
        if (item.logoUrl().isEmpty())
            Picasso.with(this).load(R.drawable.movies_pholder).into(poster);
        else
            Picasso.with(this).load(item.logoUrl()).placeholder(R.drawable.movies_pholder).into(poster);
        showContent();
    }

    /** The item this screen shows. */
    VodChannel item() {
        return ChannelManager.getVodChannel();
    }

    /** A movie: Play. */
    void showContent() {
        View play = findViewById(R.id.detail_play);
        play.setVisibility(View.VISIBLE);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(item);
            }
        });
    }

    /** The screen that plays. */
    Class<?> playerClass() {
        return ExoMoviesPlayerActivity.class;
    }

    /**
     * Plays ch (its selected episode, if any): the link the portal makes for its cmd, or
     * "/media/<id>.mpg" when the cmd is a plain URL; the cmd itself when the portal gives none.
     */
    void play(final VodChannel ch) {
        statusText.setText("Loading...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String movieId = ch.useCustomProtocol() ? ch.streamUrl() : "/media/" + ch.channelNumber() + ".mpg";
                final String link = StalkerProtocol.withToken(MoviesSingleActivity.this,
                        new StalkerProtocol.PortalCall<String>() {
                            @Override
                            public String call(String mac, String host, String token) {
                                return StalkerProtocol.createVodTmpUrl(mac, host, token, movieId, ch.getSelectedSerie(), "");
                            }
                        });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (link == null) {
                            statusText.setText("Cannot Play at this time. please try later.");
                            return;
                        }
                        statusText.setText("");
                        Intent intent = new Intent(MoviesSingleActivity.this, playerClass());
                        intent.putExtra("url", link.isEmpty() ? ch.streamUrl() : link);
                        intent.putExtra("description", item.getActors());
                        intent.putExtra("logo", item.logoUrl());
                        intent.putExtra("name", ch == item ? item.channelName() : item.channelName() + " - " + ch.channelName());
                        startActivityForResult(intent, 0);
                    }
                });
            }
        }).start();
    }
}
