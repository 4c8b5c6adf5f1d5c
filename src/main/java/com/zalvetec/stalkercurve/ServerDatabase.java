/*
 * Stores portal servers in one SQLite table keyed by name. create() must run before getInstance()
 * returns anything but null. saveServer() stamps each save with the current time, getLastServer()
 * reads back the row with the newest stamp, and setLastPlayedChannel() writes to the row named by
 * Constants.connectedServerName.
 */
package com.zalvetec.stalkercurve;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The servers the user saved, one row per server name, with the channel last played on each.
 * Created when the app starts, so every screen can reach it through getInstance().
 */
public class ServerDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "servers";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_SERVERS = "servers";
    private static final String KEY_NAME = "name";
    private static final String KEY_URL = "url";
    private static final String KEY_MAC = "mac";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LAST_CHANNEL = "lastchannel";
    private static final String KEY_LAST_USED = "lastused";

    /**
     * Null until create() runs; after that, every caller of getInstance() shares this one helper.
     */
    private static ServerDatabase instance;

    private ServerDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    static void create(Context context) {
        // Holding the application context rather than the caller's ties the helper to no single
        // screen.
        instance = new ServerDatabase(context.getApplicationContext());
    }

    public static ServerDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_SERVERS + "(" + KEY_NAME + " TEXT PRIMARY KEY NOT NULL, "
                + KEY_URL + " TEXT, " + KEY_MAC + " TEXT, " + KEY_USERNAME + " TEXT, " + KEY_PASSWORD + " TEXT, "
                + KEY_LAST_CHANNEL + " TEXT, " + KEY_LAST_USED + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Every upgrade drops the table, so saved servers are lost rather than migrated.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVERS);
        onCreate(sqLiteDatabase);
    }

    /** Saves server under its name, replacing a server of that name, as the last one used. */
    public void saveServer(StalkerServer server) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, server.getName());
        values.put(KEY_URL, server.getPortalUrl());
        values.put(KEY_MAC, server.getMac());
        values.put(KEY_USERNAME, server.getUsername());
        values.put(KEY_PASSWORD, server.getPassword());
        // getLastServer() orders by this timestamp, so saving a server makes it the last one used.
        values.put(KEY_LAST_USED, System.currentTimeMillis());
        // Update first and insert only when no row has this name, so names stay unique. Because
        // lastchannel is not in values, an update keeps the stored channel and an insert leaves it
        // null.
        if (db.update(TABLE_SERVERS, values, KEY_NAME + " = ?", new String[]{server.getName()}) == 0)
            db.insert(TABLE_SERVERS, null, values);
    }

    /** The server saved or connected last, or null when none is saved. */
    public StalkerServer getLastServer() {
        SQLiteDatabase db = getReadableDatabase();
        StalkerServer server = null;
        // Sorted newest lastused first and limited to one row, so the cursor holds at most the
        // latest server.
        Cursor cursor = db.query(TABLE_SERVERS, null, null, null, null, null, KEY_LAST_USED + " DESC", "1");
        if (cursor.moveToFirst()) {
            server = new StalkerServer(cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_URL)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_MAC)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_USERNAME)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_PASSWORD)));
            // Null for a server that was saved but never played on.
            server.lastPlayedChannel = cursor.getString(cursor.getColumnIndexOrThrow(KEY_LAST_CHANNEL));
        }
        cursor.close();
        return server;
    }

    /** Records the channel last played on the connected server. */
    public void setLastPlayedChannel(String name) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LAST_CHANNEL, name);
        // This leaves lastused alone. When no row has the connected server's name, the update
        // changes nothing.
        db.update(TABLE_SERVERS, values, KEY_NAME + " = ?", new String[]{Constants.connectedServerName});
    }
}
