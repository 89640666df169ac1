/*
 * SQLite helper for "corrispondenze.db", whose one table pairs local word ids with online record
 * ids. getInstance hands out one shared helper, and its constructor opens the writable database
 * into a static field. close releases that database and clears the singleton, so the next
 * getInstance builds a new helper and reopens it.
 */
package com.garvanix.dictionaryplus.Sync.Dropbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DropboxMappingHelper extends SQLiteOpenHelper {
	
	private static SQLiteDatabase database;
	private static DropboxMappingHelper instance;
	public static String tableName = "table_corrispondenze_dropbox";
	
	public static synchronized  DropboxMappingHelper getInstance(Context context) {
		if (instance== null)
			instance = new DropboxMappingHelper(context);
		return instance;
    }
	
	public DropboxMappingHelper(Context context) {
		super(context, "corrispondenze.db", null, 1);
		database = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//Contiene le corrispondenze tra i _id_parola locali e i recordID presenti online
		 db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                 "id_parola_locale_label  varchar(12) , id_parola_online_label varchar(64));");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	


	@Override
	public void close() {
		if (database!= null) {
			database.close();
			database = null;
		}
		if (instance != null)
			instance = null;
		
	}

	public void clearMappings() {
		// A null where clause deletes every row; it needs the database opened by a constructor and
		// not yet released by close.
		database.delete(tableName, null, null);
	}
}
