/*
 * Lists the words of one user dictionary locale in a multiple-choice list, backed by a cursor on
 * the UserDictionary provider. When the extra is "all", it lists only the words stored without a
 * locale. onCreate runs the query once and binds the cursor to a SimpleCursorAdapter. The options
 * menu inserts words, and checking rows opens a contextual action mode whose menu switches between
 * single and multiple selection. Inserts, edits and deletes go through UserDictionaryHelper with
 * the localeCode field, so new rows carry the same locale the query filters on.
 */
package com.garvanix.dictionaryplus.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.UserDictionary;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garvanix.dictionaryplus.R;
import com.garvanix.dictionaryplus.UserDictionaryHelper;
import com.garvanix.dictionaryplus.DictionaryUtils;

public class WordsListOfLocale_activity extends AppCompatActivity {

    private ListView listView;
    /**
     * Shared by the adapter, the edit dialog and the delete task. The edit path moves it with
     * moveToPosition, so any code reading a row must position it first; onDestroy closes it.
     */
    private Cursor cursor;
    private SimpleCursorAdapter adapter;
    private Context context;
    /**
     * Holds the intent extra, or null when the extra is "all". It is written into the LOCALE
     * column of every inserted or edited word and passed to the delete helper.
     */
    private String localeCode;
    /**
     * A single non-cancelable indeterminate dialog that is reused by every delete run.
     */
    private ProgressDialog progressDialog;
    private ContentResolver contentResolver;
    /**
     * Non-null only while the contextual mode is shown, because onDestroyActionMode resets it.
     * startOrInvalidateActionMode reads it to decide whether to start a new mode or refresh the
     * current one.
     */
    private ActionMode actionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.words_list_of_locale_activity);
        context = this;

        Intent intentDaMainActivity = getIntent();
        // The extra must be present, because localeCode.equals("all") is called on it below.
        localeCode = intentDaMainActivity.getStringExtra("localeSceltoExtraIntent"); // me lo salvo in una stringa che poi passero' alla query

        contentResolver = getContentResolver();

        String localeTitoloAttivita = DictionaryUtils.displayNameFromLocale(localeCode); // mi serve per settare il titolo dell'attivita'. Nel caso in cui ritorni una stringa vuota uso la stringa R.string.allLanguages
        if(localeTitoloAttivita.equals("")){
            localeTitoloAttivita=getString(R.string.allLanguages);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(localeTitoloAttivita); //setto come titolo il nome della lingua
        }
        listView = (ListView) findViewById(R.id.listView_wordsListOflocalesUserDictionary);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // The count is read after the click has already toggled the row. Checking a first row
        // starts the mode, a second or later row only re-prepares its menu, and unchecking the
        // last row finishes it, which also clears the selection through onDestroyActionMode.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int checkedCount = DictionaryUtils.getCheckedCount(listView);
                if (checkedCount == 1) {
                    startOrInvalidateActionMode();
                }
                else if(checkedCount > 1){
                    if(actionMode != null){
                        actionMode.invalidate();
                    }
                }
                else {
                    if(actionMode != null){
                        actionMode.finish();
                    }
                }
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        String selWordsOfLocales;/* String di selezione*/
        String[] argSelWordsOfLocales;/* Array argomenti di selezione*/
        String colli[]; /*array dove metto le colonne da prendere, se esiste la colonna shortcut ne aggiungo il nome all'array di colonne da utilizzare*/

        // For a locale such as "it", the query uses locale = ? with the arguments {"it"}. For
        // "all" it uses locale IS NULL with no arguments, so that view shows only words that have
        // no locale.
        selWordsOfLocales = "locale" + " = ?"; //mi setto il campo su cui fare la ricerca nella query poi in argSelWordsOfLocales[0] il valore da cercare

        /*se ho selezionato di vedere tutte le parole
        setto il campo su cui fare la ricerca  e il valore da cercare con argomenti vuoti*/
        if (localeCode.equals("all")) {
            selWordsOfLocales = "locale" + " IS NULL";
            // A null localeCode makes words inserted or edited from this screen get a null locale,
            // so they still match the IS NULL filter.
            localeCode=null;
            argSelWordsOfLocales = null;
        } else {
            argSelWordsOfLocales = new String[]{localeCode};
        }

        // The edit dialog reads SHORTCUT from this cursor only under the same version check, so
        // the two projections must stay in step with it.
        if (DictionaryUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            //se esiste la colonna shortcut metto nell'array tutte e 3 le colonne
            colli = new String[]{UserDictionary.Words._ID, UserDictionary.Words.WORD, UserDictionary.Words.SHORTCUT};
        } else {
            //se non esiste metto nell'array solo le 2 colonne da utilizzare
            colli = new String[]{UserDictionary.Words._ID, UserDictionary.Words.WORD};
        }

        // Rows are sorted by WORD. List positions are the cursor positions that the edit and
        // delete paths read back.
        cursor = getContentResolver().query(UserDictionary.Words.CONTENT_URI,colli, selWordsOfLocales , argSelWordsOfLocales, UserDictionary.Words.WORD);

        if (cursor!= null){

            String colNameWord[] = {UserDictionary.Words.WORD}; // array dove metto le colonne da prendere, in questo caso solo la colonna WORD
            int resViewWord[] = {R.id.wordsOflocales_textView_activity}; // textview di R.layout.words_of_locales_list_item dove andare a mettere le parole

            // CursorAdapter requires an _id column, which both projections include as their first
            // column.
            adapter = new SimpleCursorAdapter(this, R.layout.words_of_locales_list_item, cursor, colNameWord, resViewWord);
            listView.setAdapter(adapter);            //setto la listView con l'adapter creato

            // This check runs once, right after the first query. Later inserts or deletes do not
            // change whether the empty view is attached.
            if (cursor.getCount() == 0)        {
                TextView myView = (TextView) findViewById(R.id.emptyView_wordsListOflocalesUserDictionary);
                myView.setVisibility(View.VISIBLE);
                listView.setEmptyView(myView);
            }
        }
        UserDictionaryHelper.initDictionary(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The insert dialog uses the same layout as the edit action. Below API 16 the shortcut
        // field is invisible, so it stays empty and no SHORTCUT value is put.
        if (item.getItemId() == R.id.insert_new_word_wordsList_menu) {

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);/*inflater crea la view del dialog da un xml*/
            View dialogView = inflater.inflate(R.layout.insert_new_word_layout, null);
            dialogBuilder.setTitle(getString(R.string.insertNewWord));
            dialogBuilder.setView(dialogView);

            final EditText word_EditText = (EditText) dialogView.findViewById(R.id.word_editText);
            final EditText shortcut_EditText = (EditText) dialogView.findViewById(R.id.shortcut_editText);

            if (DictionaryUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                shortcut_EditText.setVisibility(View.INVISIBLE);
            }

            word_EditText.setSelectAllOnFocus(true);

            DictionaryUtils.showKeyboard(context);

            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String new_word = word_EditText.getText().toString();

                    // An empty word only shows a message and inserts nothing. An empty shortcut is
                    // simply left out of the values.
                    if (new_word.length() > 0){
                        String new_shortcut = shortcut_EditText.getText().toString();

                        ContentValues cv = new ContentValues();
                        cv.put(UserDictionary.Words.WORD, new_word);
                        if (new_shortcut.length() > 0){
                            cv.put(UserDictionary.Words.SHORTCUT, new_shortcut);
                        }
                        cv.put(UserDictionary.Words.LOCALE, localeCode);
                        // The helper returns the new row ID as a string. A result of "-1" is
                        // reported to the user as an already existing word.
                        String inseritoID = UserDictionaryHelper.insertWord(context, cv, true);

                        if (!inseritoID.equals("-1")){
                            adapter.notifyDataSetChanged();
                            Toast.makeText(context, getString(R.string.wordInsertedSuccess), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(context, getString(R.string.wordAlreadyExists), Toast.LENGTH_LONG).show();
                        }
                        DictionaryUtils.hideKeyboard(context);
                    }
                    else {
                        Toast.makeText(context, getText(R.string.insertValidWord), Toast.LENGTH_SHORT).show();
                    }

                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    DictionaryUtils.hideKeyboard(context);
                }
            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            return true;
        }
        if (item.getItemId() == R.id.select_all_wordsListMenu) {
            selectAllWords();
            return true;
        }
        if (item.getItemId() == R.id.deselect_all_wordsListMenu) {
            deselectAllWords();
            return true;
        }
        // Returning false leaves any other menu item to default handling.
        return false;
    }

    /**
     * Asks for confirmation only when at least one row is checked. On yes, an AsyncTask reads the
     * checked rows in onPreExecute, deletes them in doInBackground and resets the list in
     * onPostExecute.
     */
    private void deleteSelectedWords(){
        if (DictionaryUtils.getCheckedCount(listView) > 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(getString(R.string.alert));
            alertDialogBuilder.setMessage(getString(R.string.reallyDeleteWords));
            alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new AsyncTask<Void, Void, Void>() {
                        private String[] ids;
                        private ContentValues[] values;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // The IDs and the word values of the checked rows are read here, on
                            // the UI thread that binds the rows with the shared cursor, with the
                            // same locale code that the query used.
                            ids = DictionaryUtils.getCheckedValues(listView, cursor,UserDictionary.Words._ID);
                            values = DictionaryUtils.getCheckedContentValues(listView, cursor, localeCode);
                            progressDialog.setTitle(getString(R.string.delete));
                            progressDialog.setMessage(getString(R.string.deletingSelectedWords));
                            progressDialog.show();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // Runs off the UI thread while the non-cancelable progress dialog
                            // blocks input. It uses only the arrays built in onPreExecute, never
                            // the cursor.
                            UserDictionaryHelper.deleteWords(getApplicationContext(), ids, values, true);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void res) {
                            super.onPostExecute(res);

                            // Clearing the choices before finishing the mode leaves nothing for
                            // the deselect pass in onDestroyActionMode to uncheck.
                            progressDialog.dismiss();
                            adapter.notifyDataSetChanged();
                            listView.clearChoices();
                            actionMode.finish();
                        }
                    }.execute();
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        } else {
            Toast.makeText(context, getString(R.string.noWordsSelected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * setItemChecked does not call the click listener, so the action mode is started or refreshed
     * here after the loop.
     */
    private void selectAllWords(){
        int count = listView.getCount();
        for (int i = 0; i < count; i++) {
            listView.setItemChecked(i, true);
        }
        startOrInvalidateActionMode();
    }

    /**
     * Only unchecks rows and leaves the action mode open; callers that need it closed finish it
     * themselves. onDestroyActionMode calls this, so closing the mode always clears the selection.
     */
    private void deselectAllWords(){
        int count = listView.getCount();
        for (int i = 0; i < count; i++) {
            listView.setItemChecked(i, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.noselected_wordslistoflocale_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Releases the cursor that the adapter has used for the activity's whole lifetime.
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    /**
     * onCreateActionMode always inflates the single-selection menu. Each invalidate then calls
     * onPrepareActionMode, which swaps in the menu that matches the current number of checked
     * rows.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.actionmode_oneselected_wordslistoflocale_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int checkedCount = DictionaryUtils.getCheckedCount(listView);
            if (checkedCount == 1){
                menu.clear();
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate(R.menu.actionmode_oneselected_wordslistoflocale_menu, menu);
                return true;
            }
            else if (checkedCount > 1){
                menu.clear();
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate( R.menu.actionmode_multipleselected_wordslistoflocale_menu, menu);
                return true;
            }

            // With no rows checked, returning false tells the framework the menu was left
            // unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.modifyWord_wordsListMenu) {

                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                LayoutInflater inflater = LayoutInflater.from(context);/*inflater crea la view del dialog da un xml*/
                View dialogView = inflater.inflate(R.layout.insert_new_word_layout, null);
                dialogBuilder.setTitle(getString(R.string.modifyWord));
                dialogBuilder.setView(dialogView);

                final EditText word_EditText = (EditText) dialogView.findViewById(R.id.word_editText);
                final EditText shortcut_EditText = (EditText) dialogView.findViewById(R.id.shortcut_editText);

                // The loop keeps the last checked index. With row 3 checked, position ends at 3
                // and the cursor is moved there; with nothing checked it stays 0.
                SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
                int position = 0;

                // controllo qual e' tipo la riga selezionata
                for (int i = 0; i < listView.getCount(); i++) {
                    if (checkedItemPositions.get(i)) {
                        position = i;
                    }
                }
                cursor.moveToPosition(position);  //Sposto il cursore sulla posizione della riga selezionata.
                //mi salvo ad ogni click il valore della parola (WORD) nella posizione di riga corrispondente.
                final String oldWordText = cursor.getString(cursor.getColumnIndex(UserDictionary.Words.WORD));
                final String oldId = cursor.getString(cursor.getColumnIndex(UserDictionary.Words._ID));

                // se la versione SDK e' < 16 nascondo il campo shortcut
                word_EditText.setText(oldWordText);

                if (DictionaryUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                    shortcut_EditText.setVisibility(View.INVISIBLE);
                }
                else {
                    shortcut_EditText.setText(cursor.getString(cursor.getColumnIndex(UserDictionary.Words.SHORTCUT)));
                }

                word_EditText.setSelectAllOnFocus(true);

                DictionaryUtils.showKeyboard(context);

                // Keeps the index for the OK handler, which unchecks that row once the update is
                // done.
                final int finalPosition = position;
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String new_word_text = word_EditText.getText().toString();
                        String new_word_shortcut = shortcut_EditText.getText().toString();
                        // An empty word is rejected, as on insert.
                        if (new_word_text.length() == 0) {
                            Toast.makeText(context, getText(R.string.insertValidWord), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ContentValues valuesNew = new ContentValues();
                        valuesNew.put(UserDictionary.Words.WORD, new_word_text);
                        // From API 16 on, the shortcut is always put, so clearing the field stores
                        // an empty string.
                        if (DictionaryUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN){
                            valuesNew.put(UserDictionary.Words.SHORTCUT, new_word_shortcut);
                        }
                        valuesNew.put(UserDictionary.Words.LOCALE, localeCode);

                        ContentValues valuesOld = new ContentValues();
                        valuesOld.put(UserDictionary.Words.WORD, oldWordText);
                        valuesOld.put(UserDictionary.Words.LOCALE, localeCode);
                        // The read is wrapped in a try because below API 16 the projection has no
                        // SHORTCUT column. getColumnIndex then returns -1, the read fails, and the
                        // old values are sent without a shortcut.
                        String valShortcut = null;
                        try{
                            valShortcut = cursor.getString(cursor.getColumnIndex(UserDictionary.Words.SHORTCUT));
                        }
                        catch (Exception e){
                        }

                        if (valShortcut != null){
                            valuesOld.put(UserDictionary.Words.SHORTCUT, valShortcut);
                        }
                        // The helper gets both the old and the new values plus the row ID. A
                        // result of 0 updated rows is reported to the user as an already existing
                        // word.
                        int updated = UserDictionaryHelper.updateWord(context,valuesOld,valuesNew, oldId, true);

                        if (updated > 0){
                            Toast.makeText(context, getText(R.string.wordModifiedSuccess), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(context, getText(R.string.wordAlreadyExists), Toast.LENGTH_LONG).show();
                        }

                        DictionaryUtils.hideKeyboard(context);
                        // The edited row is unchecked before the mode is finished, which keeps the
                        // selection in step with the closed mode.
                        listView.setItemChecked(finalPosition, false);
                        adapter.notifyDataSetChanged();
                        actionMode.finish();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        DictionaryUtils.hideKeyboard(context);
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
            if (item.getItemId() == R.id.delete_button_wordsList_menu) {
                deleteSelectedWords();
                return true;
            }
            else if (item.getItemId() == R.id.select_all_wordsListMenu) {
                selectAllWords();
                return true;
            }
            else if (item.getItemId() == R.id.deselect_all_wordsListMenu) {
                deselectAllWords();
                // Finishing the mode here sets actionMode to null through onDestroyActionMode, so
                // the next checked row starts a fresh mode.
                actionMode.finish();
                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether by the back action, finish() or unchecking the
            // last row. Resetting the field lets the next single check start a new mode.
            deselectAllWords();
            actionMode = null;
        }
    };

    /**
     * Invalidating an existing mode calls onPrepareActionMode again instead of stacking a second
     * contextual bar.
     */
    private void startOrInvalidateActionMode(){
        if (actionMode == null){
            actionMode = startActionMode(actionModeCallback);
        }
        else {
            actionMode.invalidate();
        }
    }
}
