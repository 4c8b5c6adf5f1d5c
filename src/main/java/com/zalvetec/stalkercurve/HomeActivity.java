package com.zalvetec.stalkercurve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

/**
 * The launcher. It lists the servers option and one entry for each top-level screen that nothing
 * else starts, and holds the two statics that every screen calls: the TV test and the hiding of
 * the system bars. The screens that talk to the portal open once a server is connected.
 */
public class HomeActivity extends Activity {

    /** The entries' labels and the screens they open, in the same order; null is the servers option. */
    static final String[] ENTRIES = {"Servers", "Live TV", "Live TV with preview", "Live TV (ExoPlayer)",
            "Movies", "Movies (box list)", "Movies (grid)", "Series", "App list", "Settings"};
    static final Class<?>[] SCREENS = {null, ChannelsNewActivity.class, ChannelsNewActivity3.class, XExoPlayerActivity.class,
            MoviesListActivity.class, MoviesBoxListActivity.class, MoviesBoxGridActivity.class, TvSeriesActivity.class,
            AppListNewActivity.class, SettingActivity.class};
    /** The screens that open without a portal. */
    static final List<Class<?>> PORTAL_FREE = Arrays.<Class<?>>asList(AppListNewActivity.class, SettingActivity.class);

    static final String NO_ANSWER = "No answer from the portal.\nPlease check the portal URL and the connection.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ListView homeList = findViewById(R.id.home_list);
        homeList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ENTRIES));
        homeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Class<?> screen = SCREENS[position];
                if (screen == null) {
                    showServersDialog();
                } else if (!PORTAL_FREE.contains(screen) && Constants.connectedServerName.isEmpty()) {
                    Toast.makeText(HomeActivity.this, "Connect to a server first.", Toast.LENGTH_LONG).show();
                    showServersDialog();
                } else {
                    startActivity(new Intent(HomeActivity.this, screen));
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The screens' error dialogs send the user here: MENU opens the servers option.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showServersDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The servers option: a form filled with the last server used, and Connect. */
    void showServersDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.server_dialog);
        final EditText name = dialog.findViewById(R.id.server_name);
        final EditText url = dialog.findViewById(R.id.server_url);
        final EditText mac = dialog.findViewById(R.id.server_mac);
        final EditText login = dialog.findViewById(R.id.server_login);
        final EditText password = dialog.findViewById(R.id.server_password);
        final TextView status = dialog.findViewById(R.id.server_status);

        StalkerServer last = ServerDatabase.getInstance().getLastServer();
        if (last != null) {
            name.setText(last.getName());
            url.setText(last.getPortalUrl());
            mac.setText(last.getMac());
            login.setText(last.getUsername());
            password.setText(last.getPassword());
        }

        dialog.findViewById(R.id.server_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StalkerServer server = new StalkerServer(name.getText().toString().trim(), url.getText().toString().trim(),
                        mac.getText().toString().trim(), login.getText().toString().trim(), password.getText().toString());
                if (server.getName().isEmpty() || server.getPortalUrl().isEmpty() || server.getMac().isEmpty()) {
                    status.setText("Please fill in the server name, the portal URL and the MAC.");
                    return;
                }
                connect(server, dialog, status);
            }
        });
        dialog.show();
    }

    /**
     * Saves server, makes it the active one and logs in on a worker thread. On success the
     * entries open; on failure the reason shows in the form.
     */
    private void connect(final StalkerServer server, final Dialog dialog, final TextView status) {
        ServerDatabase.getInstance().saveServer(server);
        Constants.connectedServerName = "";
        StalkerThread.setActiveServer(server);
        status.setText("Connecting...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String failure = login(server);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            status.setText(failure);
                            return;
                        }
                        Constants.connectedServerName = server.getName();
                        dialog.dismiss();
                        Toast.makeText(HomeActivity.this, "Connected to " + server.getName() + ".", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /** Logs in to the active server: null on success, else the reason. */
    private String login(StalkerServer server) {
        int status = StalkerProtocol.logIn(this);
        if (status == 0)
            return null;
        if (status == StalkerProtocol.ERROR_NO_ANSWER)
            return NO_ANSWER;
        if (status == 1)
            return "Account Expired\nPlease contact your provider.";
        if (status == 2)
            return server.isCredetialUsed() ? "The portal refused the login."
                    : "The portal wants a login and password: please fill them in.";
        return "The portal refused this device.";
    }

    /**
     * True on a television UI mode. The callers pass the display's dpi as well; the UI mode
     * alone decides.
     */
    public static boolean isItSmartTv(UiModeManager uiModeManager, int densityDpi) {
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Hides the action bar and sets the fullscreen and hide-navigation flags, which the screens
     * set again whenever they clear.
     */
    public static void hideActionBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
            actionBar.hide();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
