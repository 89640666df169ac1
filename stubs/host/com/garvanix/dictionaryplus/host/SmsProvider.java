/*
 * Stand-in for the Android system's SMS provider (content://sms, /sent, /inbox, column body),
 * which Robolectric lacks: messages in SQLite, type 1 for received and 2 for sent.
 */
package com.garvanix.dictionaryplus.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SmsProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "sms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, body TEXT, "
                        + "date INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // The box of content://sms/<box>: null for content://sms itself (every message).
    private static String box(Uri uri) {
        if (uri.getPathSegments().isEmpty())
            return null;
        String box = uri.getPathSegments().get(0);
        return box.equals("inbox") ? "1" : box.equals("sent") ? "2" : "0";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String box = box(uri);
        return helper.getReadableDatabase().query("sms", projection, box == null ? null : "type = ?",
                box == null ? null : new String[] { box }, null, null, sortOrder == null ? "date DESC" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (box(uri) != null)
            row.put("type", box(uri));
        if (!row.containsKey("date"))
            row.put("date", System.currentTimeMillis());
        long id = helper.getWritableDatabase().insert("sms", null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
