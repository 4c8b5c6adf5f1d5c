package com.zalvetec.stalkercurve;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the channels the user added to the portal's favourites, kept on the device for each
 * server, so the whole list can be sent back with each change.
 */
public class FavouriteDB {

    private final SharedPreferences preferences;

    public FavouriteDB(Context context) {
        preferences = context.getSharedPreferences("FavouriteDB", Context.MODE_PRIVATE);
    }

    public Set<String> allChannels() {
        return new HashSet<>(preferences.getStringSet(Constants.connectedServerName, new HashSet<String>()));
    }

    public void addChannel(String id) {
        Set<String> channels = allChannels();
        channels.add(id);
        preferences.edit().putStringSet(Constants.connectedServerName, channels).commit();
    }

    public void removeChannel(String id) {
        Set<String> channels = allChannels();
        channels.remove(id);
        preferences.edit().putStringSet(Constants.connectedServerName, channels).commit();
    }
}
