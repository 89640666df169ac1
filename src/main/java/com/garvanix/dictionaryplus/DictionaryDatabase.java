/*
 * Keeps a singleton SQLite store with three word tables, each holding a word and a locale. Stock
 * words are bulk-inserted through a reusable insert helper. Temporary words are held for review,
 * and their locale can be edited. Deleted words are checked by isDeletedWord. The list of saved
 * languages is kept as a JSON array in shared preferences and cached in the static languages
 * array. Callers wrap bulk inserts in startTransaction and finishTransaction. close() drops both
 * the shared connection and the singleton, so the next getInstance opens a new one.
 */
package com.garvanix.dictionaryplus;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

public class DictionaryDatabase extends SQLiteOpenHelper {

    /**
     * Shared by every getInstance caller and cleared by close(), so the next getInstance builds a
     * new helper and connection.
     */
    private static DictionaryDatabase instance = null;
    public static String stockTableName="stock_dictionaries";
    public static String temporaryTableName="temporary_words";
    public static String deletedTableName="deleted_words";
    /**
     * Reusable insert statement for the stock table, bound to the writable connection opened in
     * the constructor and released only by closeInserter.
     */
    private DatabaseUtils.InsertHelper insertHelper;

    /**
     * Positions of the word and locale columns in the stock table, looked up once so insertWord
     * can bind by index.
     */
    private int wordColumnIndex;
    private int localeColumnIndex;
    /**
     * When false, isDeletedWord reports every word as not deleted, which turns off the
     * deleted-words filter.
     */
    private boolean checkDeleted = true;

    /**
     * Static, so it outlives the instance; close() sets it to null, and isDatabaseOpen treats null
     * as closed.
     */
    private static SQLiteDatabase database=null;
    private static SharedPreferences preferences;
    /**
     * Cached copy of the saved-languages preference, refreshed by storeSavedLanguage and read by
     * hasLanguage.
     */
    public static String[] languages;

    public synchronized static DictionaryDatabase getInstance(Context context){
        if(instance==null){
            instance=new DictionaryDatabase(context);
        }
        return instance;
    }
    public DictionaryDatabase(Context context) {
        // getWritableDatabase below runs onCreate on the first open, so all three tables exist
        // before the insert helper and the column indexes are read.
        super(context, "dictionaries.db", null, 2);
        database=this.getWritableDatabase();
        insertHelper=new DatabaseUtils.InsertHelper(database,stockTableName);
        // Must be set before loadLanguages, which reads this static field.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
       	languages=loadLanguages();
       	wordColumnIndex=insertHelper.getColumnIndex("word");
        localeColumnIndex=insertHelper.getColumnIndex("locale");

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // COLLATE NOCASE on word makes the equality lookups on this column case-insensitive for
        // ASCII letters, so 'Hello' matches 'hello'.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+stockTableName+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, word  varchar(100) not null COLLATE NOCASE, locale varchar(5));");
        db.execSQL("CREATE TABLE IF NOT EXISTS "+temporaryTableName+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, word  varchar(100) not null COLLATE NOCASE, locale varchar(5));");
        createDeletedTable(db);
    }

    /**
     * A version change leaves the existing tables as they are; tables are created only in
     * onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setCheckDeleted(boolean flag){
        this.checkDeleted=flag;
    }

    private void createDeletedTable(SQLiteDatabase db){
         db.execSQL("CREATE TABLE IF NOT EXISTS "+deletedTableName+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, word  varchar(100) not null COLLATE NOCASE, locale varchar(5));");
    }

    public void addSavedLanguage(String locale){
    	storeSavedLanguage(locale);
    }

    public void createWordIndex(){
    	database.execSQL("CREATE INDEX IF NOT EXISTS word_index ON "+stockTableName+"(word);");
    }

    /**
     * No transaction is opened here; wrapping many calls in startTransaction and finishTransaction
     * groups them into one commit.
     */
    public void insertWord(String word,String locale){
		insertHelper.prepareForInsert();
		insertHelper.bind(wordColumnIndex,word);
        insertHelper.bind(localeColumnIndex,locale);
        insertHelper.execute();

    }

    public boolean isDeletedWord(String word,String locale){
        if(!checkDeleted){
            return false;
        }
        // sqlEscapeString quotes the value and doubles any embedded quotes so it can be
        // concatenated into the SQL; a null locale needs IS NULL because = NULL never matches.
        word=DatabaseUtils.sqlEscapeString(word);
        String query;
        if(locale!=null){
            locale=DatabaseUtils.sqlEscapeString(locale);
            query="SELECT "+"word"+" FROM "+deletedTableName+" WHERE word = "+word+" AND "+"locale"+" = "+locale;
        }else{
            query="SELECT "+"word"+" FROM "+deletedTableName+" WHERE word = "+word+" AND "+"locale"+" IS NULL";

        }
        Cursor cursor;
        try{
            cursor=database.rawQuery(query,null);
        }catch(Exception e){
            e.printStackTrace();
            return true;
        }
        if(cursor!=null){
            if (cursor.getCount()>=1) {
                cursor.close();
                return true;
            }else{
                cursor.close();
            }
        }
        return false;
    }

    public void closeInserter(){
    	insertHelper.close();
    }

    /**
     * A call made while a transaction is already open is ignored, so a single finishTransaction
     * commits all the work.
     */
    public void startTransaction(){
        if(!database.inTransaction())
            database.beginTransaction();
    }

    /**
     * Always marks the open transaction successful before ending it, so everything since
     * startTransaction is committed; with no open transaction nothing happens.
     */
    public void finishTransaction(){
        if(database.inTransaction()){
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    public boolean isDatabaseOpen(){
        if(database!=null){
            return database.isOpen();
        }
        return false;
    }

    public boolean isInTransaction(){
        return database.inTransaction();
    }

   /**
    * Parses the savedLanguages preference, so '["en","it"]' gives {"en","it"}. An unset preference
    * yields an empty array. Text that is not a JSON array returns null.
    */
   public static String[] loadLanguages(){
           String[] resultArray=null;
    	   try {
    		   String result=preferences.getString("savedLanguages", "[]");
    		   JSONArray arrayResult=new JSONArray(result);

    		   resultArray=new String[arrayResult.length()];
    		   for(int i=0;i<arrayResult.length();i++){
    		   		resultArray[i]=arrayResult.getString(i);
    		   }
    	   } catch (Exception e) {
    		   e.printStackTrace();
    	   }
    	   return resultArray;
	}

    /**
     * Returns -1 when the stored value is not a JSON array, which is distinct from 0 for an empty
     * list.
     */
    public int countSavedLanguages(){
        String result=preferences.getString("savedLanguages","[]");
        int results=-1;
        try{
            JSONArray arrayResult= new JSONArray(result);
            results=arrayResult.length();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Appends without checking for duplicates, commits synchronously, then refreshes the cached
     * languages array.
     */
    public static void storeSavedLanguage(String language){
        JSONArray newPreference=null;
        try{
            newPreference= new JSONArray(preferences.getString("savedLanguages", "[]"));
        }catch(JSONException e){
            e.printStackTrace();
        }
        newPreference.put(language);
        preferences.edit().putString("savedLanguages", newPreference.toString()).commit();
        languages=loadLanguages();
    }

    /**
     * Unlike isDeletedWord, this matches the word in any locale; a failing query reports the word
     * as present.
     */
    public boolean containsStockWord(String word){
        word=DatabaseUtils.sqlEscapeString(word);
        String query="SELECT "+"word"+" FROM "+stockTableName+" WHERE word = "+word;
        Cursor cursor;
        try{
            cursor=database.rawQuery(query,null);
        }catch(Exception e){
            e.printStackTrace();
            return true;
        }
        if(cursor!=null){
            if (cursor.getCount()>=1) {
                cursor.close();
                return true;
            }else{
                cursor.close();
            }
        }

        return false;
    }

    @Override
    public void close(){
        if (database != null) {
            database.close();
            database = null;
        }
        if (instance!= null) {
            instance=null;
        }
    }

    /**
     * Counts the rows whose insert did not return -1. If the caller already opened a transaction,
     * finishTransaction here commits that work too.
     */
    public int insertTemporaryWords(ContentValues[] values){
        int count=0;
        startTransaction();
        for(ContentValues value:values){
            if((database.insert(temporaryTableName,null,value))!=-1){
                count++;
            }
        }
        finishTransaction();
        return count;
    }

    public Cursor queryTemporaryWords(){
        return database.rawQuery("SELECT * FROM "+temporaryTableName,null);
    }

    /**
     * Deletes one row per _id and sums the affected counts, so an unknown id adds 0.
     */
    public int deleteTemporaryWords(String[] ids){
        int results=0;
        for(int i=0;i<ids.length;i++){
            String[] arg={ids[i]};
           results+= database.delete(temporaryTableName,"_id = ?",arg);
        }

        return results;
    }

    /**
     * Uses a bound parameter, and the column's NOCASE collation keeps the match case-insensitive;
     * a row in any locale matches.
     */
    public boolean isTemporaryWord(String word){
        String[] arg={word};
        Cursor cursor=database.rawQuery("SELECT word FROM "+temporaryTableName+" WHERE word = ?",arg);
        if(cursor!=null){
            if(cursor.getCount()>=1){
                cursor.close();
                return true;
            }else{
                cursor.close();
            }
        }
        return false;

    }

    /**
     * A null locale is written as SQL NULL, which clears the locale of each listed temporary row.
     */
    public void updateLocale(String locale,String[] ids){
        ContentValues value=new ContentValues();
        if(locale==null){
            value.putNull("locale");
        }else{
            value.put("locale",locale);
        }
        for(int i=0;i<ids.length;i++){
            String[] arg={ids[i]};
            database.update(temporaryTableName,value,"_id = ?",arg);
        }

    }

    public boolean hasLanguage(String locale){
            // a null locale stands for all languages
            if(locale==null)
                return true;
            // Matches by substring against the cached array, so a saved 'en_US' satisfies locale
            // 'en'.
            for(String saved:languages)
                if(saved.contains(locale))
                    return true;
            return false;
    }

    /**
     * Failed inserts are not counted or reported; all rows commit together.
     */
    public void insertDeletedWords(final ContentValues[] values){
        startTransaction();
        for(ContentValues value:values){
            database.insert(deletedTableName,null,value);
        }
        finishTransaction();
    }

    public void clearTemporaryWords(){
        database.delete(temporaryTableName,null,null);
    }

    /**
     * Loads every temporary row to count them; the finally block closes the cursor after getCount
     * has produced the value.
     */
    public int countTemporaryWords(){
        Cursor cursor=queryTemporaryWords();
        if(cursor!=null)
            try{
                return cursor.getCount();
            }finally{
                cursor.close();
            }
        return 0;
    }

 }
