/*
 * Stand-in for the Android system's user dictionary provider (content://user_dictionary/words),
 * which Robolectric lacks: the platform's columns in SQLite, with change notifications.
 */
package com.garvanix.dictionaryplus.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.UserDictionary.Words;

public class UserDictionaryProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "user_dictionary.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY AUTOINCREMENT, word TEXT, "
                        + "frequency INTEGER, locale TEXT, appid INTEGER, shortcut TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // content://user_dictionary/words/<id> narrows the selection to that row.
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2)
            return selection;
        String byId = Words._ID + " = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(Words.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query("words", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), Words.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert("words", null, values);
        if (id == -1)
            return null;
        changed();
        return ContentUris.withAppendedId(Words.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("words", values, where(uri, selection), selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("words", where(uri, selection), selectionArgs);
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub always returns null, whereas the platform provider answers with the
        // UserDictionary.Words MIME types for the word list and for a single row.
        return null;
    }
}
