/*
 * Shows one channel's programme guide from a serialized Channel extra, with every portal fetch on
 * a new worker thread and every view change posted back to the UI thread. loadWeek fills the day
 * list once and opens today, which calls loadDay. loadDay shares the programs vector with the list
 * adapter and pulls pages until the last one, while the dayLoad counter drops pages of a day no
 * longer chosen. The list's click handler passes archived programmes to playArchive, which asks
 * the portal for a link before it starts the player.
 */
package com.zalvetec.stalkercurve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

/**
 * The programme guide of one channel (the extra currentChannelObj): the days of the week around
 * today, and a day's programmes page by page, with the one on air marked and archived ones shown
 * with their icon. An archived programme plays in ExoMoviesPlayerActivity.
 */
public class TvGuideActivity extends Activity {

    static final String CURRENT_CHANNEL = "currentChannelObj";

    Channel channel;
    ListView daysList;
    ListView programsList;
    TextView statusText;
    final Vector<DayOfWeek> days = new Vector<>();
    final Vector<ChannelEPG.Program> programs = new Vector<>();
    /** Counts the days picked, so the pages of a day picked earlier are dropped. */
    volatile int dayLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tv_guide);
        daysList = findViewById(R.id.guide_days);
        programsList = findViewById(R.id.guide_programs);
        statusText = findViewById(R.id.guide_status);

        // With no channel extra, only the status text is set: no click handler is attached and
        // nothing is loaded.
        channel = (Channel) getIntent().getSerializableExtra(CURRENT_CHANNEL);
        if (channel == null) {
            statusText.setText("No guide to show: no channel is chosen.");
            return;
        }
        ((TextView) findViewById(R.id.guide_channel)).setText(channel.channelNumber() + "  " + channel.channelName());

        daysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadDay(days.get(position));
            }
        });
        programsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChannelEPG.Program program = programs.get(position);
                // Only programmes with mark_archive equal to 1 react to a click; other clicks do
                // nothing.
                if (program.mark_archive == 1)
                    playArchive(program);
            }
        });
        loadWeek();
    }

    /** Shows the days and the programmes of today. */
    void loadWeek() {
        statusText.setText("Loading...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The portal call runs on this worker thread and its result is handed to the UI
                // thread below, because the views may only be touched there.
                final Vector<DayOfWeek> week = StalkerProtocol.withToken(TvGuideActivity.this,
                        new StalkerProtocol.PortalCall<Vector<DayOfWeek>>() {
                            @Override
                            public Vector<DayOfWeek> call(String mac, String host, String token) {
                                return StalkerProtocol.getWeek(mac, host, token);
                            }
                        });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (week == null || week.isEmpty()) {
                            statusText.setText("The guide can't be loaded at this time.");
                            return;
                        }
                        // The days are appended to the shared vector before the adapter is built
                        // on it.
                        days.addAll(week);
                        daysList.setAdapter(new EpgDaysArrayAdapter(days, TvGuideActivity.this));
                        // Every day flagged as today is selected and has its programmes loaded.
                        for (int i = 0; i < days.size(); i++)
                            if (days.get(i).getToday() == 1) {
                                daysList.setSelection(i);
                                loadDay(days.get(i));
                            }
                    }
                });
            }
        }).start();
    }

    /** Shows the programmes of day, fetching its pages one after another. */
    void loadDay(final DayOfWeek day) {
        // The UI thread takes a new load number for each day picked, and this run compares it with
        // dayLoad later to tell whether its day is still the one shown.
        final int load = ++dayLoad;
        programs.clear();
        // programs was just cleared, so liveProgram() gives -1 here; the live index is computed
        // again as each page arrives.
        final EpgProgArrayAdapter adapter = new EpgProgArrayAdapter(programs, this, day.getToday() == 1 ? liveProgram() : -1);
        programsList.setAdapter(adapter);
        statusText.setText("Loading...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Pages are numbered from 1 and fetched in turn on one thread, so they are added
                // to programs in page order.
                for (int page = 1; ; page++) {
                    final int p = page;
                    final ChannelEPG epg = StalkerProtocol.withToken(TvGuideActivity.this,
                            new StalkerProtocol.PortalCall<ChannelEPG>() {
                                @Override
                                public ChannelEPG call(String mac, String host, String token) {
                                    return StalkerProtocol.getDayEpg(mac, host, token, channel.channelId(), day.getF_mysql(), p);
                                }
                            });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This page belongs to a day picked earlier, so it is dropped rather
                            // than mixed into the new day's list.
                            if (load != dayLoad)
                                return;
                            if (epg != null)
                                programs.addAll(epg.getPrograms());
                            // The live index is looked up again after the page is added, so the
                            // programme on air can be marked once its page has arrived.
                            adapter.liveChannelPosition = day.getToday() == 1 ? liveProgram() : -1;
                            adapter.notifyDataSetChanged();
                            statusText.setText(programs.isEmpty() ? "No programmes on this day." : "");
                        }
                    });
                    // Stops on a newer day, a failed or empty page, or once the pages cover the
                    // total: with maxPageItems 10 and totalItems 25, pages 1 and 2 give 10 and 20
                    // and go on, and page 3 gives 30 and stops.
                    if (load != dayLoad || epg == null || epg.getPrograms().isEmpty() || page * epg.maxPageItems >= epg.totalItems)
                        return;
                }
            }
        }).start();
    }

    /** The index in programs of the programme on air now, or -1. */
    int liveProgram() {
        // now is in seconds, the unit this check compares start_ts and stop_ts in. A programme
        // counts as live from its start until just before its stop, and the first match wins.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < programs.size(); i++)
            if (programs.get(i).start_ts <= now && now < programs.get(i).stop_ts)
                return i;
        return -1;
    }

    /** Plays an archived programme: its link from the portal, in ExoMoviesPlayerActivity. */
    void playArchive(final ChannelEPG.Program program) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String url = StalkerProtocol.withToken(TvGuideActivity.this,
                        new StalkerProtocol.PortalCall<String>() {
                            @Override
                            public String call(String mac, String host, String token) {
                                return StalkerProtocol.createArchiveUrl(mac, host, token, program.cmd);
                            }
                        });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty link shows a toast and starts no player.
                        if (url == null || url.isEmpty()) {
                            Toast.makeText(TvGuideActivity.this, "Cannot Play at this time. please try later.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The player gets the archive link, the programme's description and name,
                        // and the channel logo under these extra keys.
                        Intent intent = new Intent(TvGuideActivity.this, ExoMoviesPlayerActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("description", program.descr);
                        intent.putExtra("logo", channel.logoUrl());
                        intent.putExtra("name", program.name);
                        startActivityForResult(intent, 0);
                    }
                });
            }
        }).start();
    }
}
