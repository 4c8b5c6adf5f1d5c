/*
 * Keeps favourite channels in one SQLite table keyed by server name and channel id, so the lists
 * of several servers sit side by side. Each method opens the database, runs one query, insert or
 * delete, then closes it again, so no connection is held between calls. checkAlreadyExist and
 * deleteFavChannel match rows on server and id, and getFavChannelsData rebuilds Channel objects
 * from the stored columns.
 */
package com.zalvetec.stalkercurve;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/**
 * The favourite channels kept on the device, for each server by its name. A row holds what the
 * players need to play the channel again without the portal's channel list.
 */
public class FavChannelsDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "favchannels";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FAV = "favtable";
    private static final String KEY_SERVER = "server";
    private static final String KEY_CH_ID = "chid";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_CMD = "cmd";
    private static final String KEY_TMP_LINK = "tmplink";
    private static final String KEY_ARCHIVE = "archive";
    private static final String KEY_LOGO = "logo";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_CATEGORY_NUM = "categorynum";

    public FavChannelsDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // No primary key or unique constraint is declared, so several rows can share a server and
        // a chid.
        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_FAV + "(" + KEY_SERVER + " TEXT, " + KEY_CH_ID + " INTEGER, "
                + KEY_NUMBER + " TEXT, " + KEY_NAME + " TEXT, " + KEY_CMD + " TEXT, " + KEY_TMP_LINK + " INTEGER, "
                + KEY_ARCHIVE + " TEXT, " + KEY_LOGO + " TEXT, " + KEY_CATEGORY + " TEXT, " + KEY_CATEGORY_NUM + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Any version change discards the table and every saved favourite, then builds an empty
        // table.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_FAV);
        onCreate(sqLiteDatabase);
    }

    public boolean checkAlreadyExist(int channelId, String server) {
        SQLiteDatabase db = getReadableDatabase();
        // The selection args are text, and the INTEGER affinity of chid turns a bound "42" back
        // into a number for the comparison, so the match works.
        Cursor cursor = db.query(TABLE_FAV, null, KEY_SERVER + " = ? AND " + KEY_CH_ID + " = ?",
                new String[]{server, String.valueOf(channelId)}, null, null, null);
        // Any matching row counts, even when there are duplicates.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return exists;
    }

    /**
     * The insert doesn't look for an existing row; checkAlreadyExist is the test for one.
     */
    public void insertCatData(Channel channel, String server) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SERVER, server);
        values.put(KEY_CH_ID, channel.channelId());
        values.put(KEY_NUMBER, channel.channelNumber());
        values.put(KEY_NAME, channel.channelName());
        values.put(KEY_CMD, channel.streamUrl());
        // tmplink holds 1 or 0; getFavChannelsData turns 1 back into true.
        values.put(KEY_TMP_LINK, channel.useTmpLink() ? 1 : 0);
        values.put(KEY_ARCHIVE, channel.getArchive());
        values.put(KEY_LOGO, channel.logoUrl());
        values.put(KEY_CATEGORY, channel.channelCategory());
        values.put(KEY_CATEGORY_NUM, channel.categoryNumber());
        db.insert(TABLE_FAV, null, values);
        db.close();
    }

    public void deleteFavChannel(Channel channel, String server) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row of that server with the channel's id, so any duplicates go at once.
        db.delete(TABLE_FAV, KEY_SERVER + " = ? AND " + KEY_CH_ID + " = ?",
                new String[]{server, String.valueOf(channel.channelId())});
        db.close();
    }

    /** The favourites of server, in the order they were added. */
    public Vector<Channel> getFavChannelsData(String server) {
        Vector<Channel> channels = new Vector<>();
        SQLiteDatabase db = getReadableDatabase();
        // rowid grows with each insert, so ordering by it gives the order in which the rows were
        // added.
        Cursor cursor = db.query(TABLE_FAV, null, KEY_SERVER + " = ?", new String[]{server}, null, null, "rowid");
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow throws if a column is missing, which the onCreate schema rules
            // out.
            Channel channel = Channel.fromData(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CH_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_CMD)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_CATEGORY)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_CATEGORY_NUM)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)),
                    cursor.getString(cursor.getColumnIndexOrThrow(KEY_NUMBER)));
            // The fields that fromData doesn't take are set on the built channel: the link flag,
            // the archive and the logo.
            channel.useTmpLink = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_TMP_LINK)) == 1;
            channel.setArchive(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ARCHIVE)));
            channel.logoUrl = cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOGO));
            channels.add(channel);
        }
        cursor.close();
        db.close();
        return channels;
    }
}
