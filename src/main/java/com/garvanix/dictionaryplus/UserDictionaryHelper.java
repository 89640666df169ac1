/*
 * Reads and writes the Android system user dictionary through its content provider, and filters
 * candidate words against the app's own SQLite store. initDictionary sets the shared
 * DictionaryDatabase and must run before existsWord or buildWordValues. Inside the helper the
 * locale travels as 'all', while the provider stores it as NULL: extractWordFields maps null to
 * 'all', and insertWord and findWordId map it back. A word counts as existing if the provider
 * holds it in the same locale or in a null locale, or if the temporary table holds it.
 */
package com.garvanix.dictionaryplus;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.UserDictionary;

import com.garvanix.dictionaryplus.Sync.Dropbox.DropboxMappingHelper;

import java.util.ArrayList;
import java.util.Locale;

public class UserDictionaryHelper {

    private static DictionaryDatabase dictionary=null;

    public static void initDictionary(Context context){
        if(dictionary==null)
            dictionary=DictionaryDatabase.getInstance(context);
    }

    /**
     * Returns 0 without touching the provider when values is null; otherwise it returns the
     * provider's count of inserted rows.
     */
    public static int bulkInsertWords(Context context, ContentValues[] values){
        int count=0;
        if(values!=null)
            count=context.getContentResolver().bulkInsert(UserDictionary.Words.CONTENT_URI,values);
        return count;
    }

    /**
     * Returns the new row id as text, or '-1' when the word already exists or the insert gave no
     * URI.
     */
    public static String insertWord(Context context, ContentValues value,boolean multiple){
        String[] fields=extractWordFields(context,value);
        String word=fields[0];
        String locale=fields[1];
        String shortcut=fields[2];
        // The 'all' placeholder becomes null, so existsWord accepts a match in any locale.
        if (locale.equals(allLocaleName())){
            locale=null;
        }
        String id=null;
        // put changes the caller's ContentValues, so the caller's object also carries this
        // frequency afterwards.
        value.put("frequency","245");
        Uri uri;
        if(!existsWord(word, locale, shortcut, context)){
        uri=context.getContentResolver().insert(UserDictionary.Words.CONTENT_URI, value);
       }else{
           uri=null;
       }
        if(uri!=null){
            id=String.valueOf(ContentUris.parseId(uri));
        }

        if(id==null){
            id="-1";
        }
        return id;
    }

    /**
     * Stores '-1' under the current language code, for example key 'en', then deletes every row
     * and returns the number deleted.
     */
    public static int clearUserDictionary(Context context,SharedPreferences preferences){
        preferences.edit().putString(Locale.getDefault().getLanguage(), "-1").commit();
        return context.getContentResolver().delete(UserDictionary.Words.CONTENT_URI, null, null);
    }

    /**
     * With a shortcut, only rows matching both the word and the shortcut are considered. Example:
     * for locale 'it' with rows in 'en' then NULL, the NULL row returns true; rows only in 'en'
     * fall through to the temporary-table check.
     */
    public static boolean existsWord(String word,String locale,String shortcut,Context context){
        Cursor cursor;
        String[] projection={UserDictionary.Words.LOCALE};
        if(shortcut!=null){
            String[] selectionArg={word,shortcut};
            cursor=context.getContentResolver().query(
                    UserDictionary.Words.CONTENT_URI,
                    projection,
                    UserDictionary.Words.WORD + " = ? AND " + UserDictionary.Words.SHORTCUT+" = ?",
                    selectionArg,null);
        }else{
            String[] selectionArg={word};
            cursor=context.getContentResolver().query(
                    UserDictionary.Words.CONTENT_URI,
                    projection,
                    UserDictionary.Words.WORD + " = ?",
                    selectionArg,null);
        }
        if(cursor!=null){
            if(cursor.moveToFirst()){
                if(locale!=null){
                    int columnIndex=cursor.getColumnIndex(UserDictionary.Words.LOCALE);
                    do{
                        String foundLocale=cursor.getString(columnIndex);
                        if(foundLocale!=null){
                            if(locale.equals(foundLocale)){
                                cursor.close();
                                return true;
                            }
                        }else{
                            //if found locale none it is the all locale
                            cursor.close();
                            return true;
                        }
                    }while(cursor.moveToNext());
                }else{
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        // Reached only when the provider has no match; it needs initDictionary to have run.
        return dictionary.isTemporaryWord(word);
    }

    /**
     * Issues one delete per id and sums the rows affected.
     */
    public static int deleteWords(Context context,String[] _ids,ContentValues[] values,boolean showToast){
        int count=0;
        for(int i=0;i<_ids.length;i++){
            String[] selectionArg={_ids[i]};
            count+=context.getContentResolver().delete(UserDictionary.Words.CONTENT_URI,UserDictionary.Words._ID+" = ?",selectionArg);
        }
        return count;
    }

    /**
     * Returns 0 without updating when existsWord finds the new values, which includes the row
     * being edited when its word and shortcut are unchanged.
     */
    public static int updateWord(Context context,ContentValues oldWord,ContentValues newWord,String id,boolean showToast){
        int count=0;
        String[] fields=extractWordFields(context,newWord);
        String word=fields[0];
        String locale=fields[1];
        String shortcut=fields[2];
        if(!existsWord(word, locale, shortcut, context)){
         count=context.getContentResolver().update(UserDictionary.Words.CONTENT_URI,newWord,UserDictionary.Words._ID+" = ?",new String[]{id});
        }
        return count;
    }

    public static ArrayList<ContentValues> buildWordValues(String line,String locale,String shortcut,Context context){
        // The checks short-circuit from left to right, so the stock, provider and deleted-word
        // queries run only for tokens that pass the cheaper tests before them.
        String[] arrayWords=DictionaryUtils.splitUniqueWords(line);
        ArrayList<ContentValues> values=new ArrayList<ContentValues>();
        for(int i=0;i<arrayWords.length;i++){
            String word=arrayWords[i];
            if(!DictionaryUtils.isWord(word,false)||!dictionary.hasLanguage(locale)||dictionary.containsStockWord(word)||existsWord(word, locale, shortcut, context)||dictionary.isDeletedWord(word,locale))
                continue;
            ContentValues value=new ContentValues();
            value.put(UserDictionary.Words.WORD, word);
            // The locale is stored as given, so a null locale stays null in the built values.
            value.put(UserDictionary.Words.LOCALE, locale);
            values.add(value);
        }
        return values;
    }

    public static String allLocaleName(){
        return "all";
    }

    /**
     * Returns {word, locale, shortcut, id}. For example, 'ciao' with no locale, shortcut or _ID
     * gives {'ciao', 'all', null, the id found by findWordId or null}.
     */
    public static String[] extractWordFields(Context context,ContentValues values){
        String word=values.get(UserDictionary.Words.WORD).toString();
        String locale=(String)values.get(UserDictionary.Words.LOCALE);
        if(locale==null)
            locale=allLocaleName();
        String shortcut=null;
        if(values.containsKey(UserDictionary.Words.SHORTCUT))
            shortcut=(String)values.get(UserDictionary.Words.SHORTCUT);
        String id=null;
        if(values.containsKey(UserDictionary.Words._ID)){
            id=String.valueOf(values.get(UserDictionary.Words._ID));
        }else{
            id=findWordId(context,word,locale);
        }
        return new String[]{word,locale,shortcut,id};
    }

    public static Cursor queryAllWords(Context context){
        String[] projection;
        // The shortcut column exists only from Jelly Bean onward, so older platforms query without
        // it.
        if(DictionaryUtils.getSdkVersion()>=Build.VERSION_CODES.JELLY_BEAN){
            projection=new String[]{
                    UserDictionary.Words._ID,
                    UserDictionary.Words.WORD,
                    UserDictionary.Words.LOCALE,
                    UserDictionary.Words.SHORTCUT,
                    UserDictionary.Words.FREQUENCY
            };
        }else{
            projection=new String[]{
                    UserDictionary.Words._ID,
                    UserDictionary.Words.WORD,
                    UserDictionary.Words.LOCALE,
                    UserDictionary.Words.FREQUENCY
            };
        }
        return context.getContentResolver().query(UserDictionary.Words.CONTENT_URI, projection, null, null, null);
    }

    /**
     * Returns the first matching _id as text, or null when none matches; the 'all' locale selects
     * rows whose locale IS NULL.
     */
    public static String findWordId(Context context,String word,String locale){
        String wordId=null;
        String[] selectionArgs;
        String[] projection={UserDictionary.Words._ID};
        String localeSelection;
        if(!locale.equals(allLocaleName())){
            localeSelection=UserDictionary.Words.LOCALE + " = ?";
            selectionArgs= new String[]{word,locale};
        }else{
            selectionArgs=new String[]{word};
            localeSelection=UserDictionary.Words.LOCALE + " IS NULL";
        }
        String selection=UserDictionary.Words.WORD + " = ? AND " + localeSelection;
        Cursor userDictionaryWordCursor = context.getContentResolver().query(UserDictionary.Words.CONTENT_URI,projection, selection, selectionArgs,null);
        if(userDictionaryWordCursor!=null){
            if(userDictionaryWordCursor.moveToFirst()){
                wordId=String.valueOf(userDictionaryWordCursor.getInt(userDictionaryWordCursor.getColumnIndex(UserDictionary.Words._ID)));
            }
        userDictionaryWordCursor.close();
        }
        return wordId;
    }

    public static void closeDictionary(){
        if(dictionary!=null)
            dictionary.close();
    }

    public static void syncWithDropbox(Context context){
        DropboxMappingHelper.getInstance(context).clearMappings();
    }
}
