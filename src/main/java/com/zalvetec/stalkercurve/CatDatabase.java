/*
 * Stores lists of category names in SQLite across three tables: cattable, movietable and
 * seriestable. All three have the same schema, an autoincrement id and one text column. Callers
 * choose the list by passing one of the public table-name constants. Each method opens the
 * database, runs one insert, query or delete, and closes it again. Names carry no unique
 * constraint, so a name inserted twice is stored twice.
 */
package com.zalvetec.stalkercurve;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

public class CatDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "categories";
    /**
     * Raising this makes onUpgrade drop all three tables, so every stored category is lost.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_CAT = "cattable";
    private static final String KEY_ID = "id";
    /**
     * All three tables use this same column name, so one set of methods serves each list.
     */
    private static final String KEY_TV_CAT = "tvcategory";

    public static final String TABLE_MOVIE_CAT = "movietable";
    public static final String TABLE_SER_CAT = "seriestable";

    public CatDatabase(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        String CREATE_TABLE_CATEGORIES = "CREATE TABLE " + TABLE_CAT + "(" + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + KEY_TV_CAT + " TEXT)";

        sqLiteDatabase.execSQL(CREATE_TABLE_CATEGORIES);

        String CREATE_TABLE_MOVIE_CATEGORIES = "CREATE TABLE " + TABLE_MOVIE_CAT + "(" + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + KEY_TV_CAT + " TEXT)";

        sqLiteDatabase.execSQL(CREATE_TABLE_MOVIE_CATEGORIES);

        String CREATE_TABLE_SER_CAT = "CREATE TABLE " + TABLE_SER_CAT + "(" + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + KEY_TV_CAT + " TEXT)";

        sqLiteDatabase.execSQL(CREATE_TABLE_SER_CAT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Nothing is migrated; the tables are rebuilt empty by the onCreate call below.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_CAT);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_MOVIE_CAT);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_SER_CAT);

        onCreate(sqLiteDatabase);
    }

    public void insertCatData(String inputCat, String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TV_CAT, inputCat);
        // The row id that insert returns is discarded, so a failed insert goes unnoticed by
        // callers.
        db.insert(tableName, null, values);
        db.close();
    }

    public Vector<String> getCategoryData(String tableName) {

        Vector<String> categoryList = new Vector<>();

        SQLiteDatabase db = this.getReadableDatabase();
        categoryList.clear();
        String selectQuery = "SELECT * FROM " + tableName;
        // A table with no rows returns an empty vector, because moveToFirst fails and the loop
        // never runs.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    categoryList.add(cursor.getString(cursor.getColumnIndex(KEY_TV_CAT)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        cursor.close();
        db.close();
        return categoryList;
    }

    public void deleteCategory(String name, String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Every row whose name equals the given name is deleted, so a name stored twice goes in
        // one call.
        db.delete(tableName, KEY_TV_CAT +" = ?",new String[]{String.valueOf(name)});
        db.close();
    }
}
