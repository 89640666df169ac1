/*
 * Lists temporary words from the database with checkboxes and locale icons, and lets the user
 * import checked words into the user dictionary, delete them while recording them as deleted,
 * change their locale, or clear them all. Checking any row starts a contextual action mode whose
 * callback handles these actions. Each long operation runs in an AsyncTask that snapshots the
 * checked rows in onPreExecute, does the database work in the background, then dismisses the
 * shared progress dialog and reloads the cursor. The cursor field is shared by the row adapter and
 * the checked-row readers, and an empty reload closes the activity.
 */
package com.garvanix.dictionaryplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class WordsToImport_Activity extends SherlockActivity {
    /**
     * One dialog, created in onCreate, is retitled and reused by the import, delete and clear-all
     * tasks.
     */
    private ProgressDialog progressDialog;
    private LocalesCursorAdapter adapter;
    /**
     * Current query result; reloadCursor replaces it, the adapter binds rows from this same
     * object, and onDestroy closes it.
     */
    private Cursor cursor;
    private Context context;
    private DictionaryDatabase dataStore;
    private ListView listView;
    /**
     * Non-null only while the contextual mode is shown; startSelection checks it to avoid starting
     * a second mode, and onDestroyActionMode resets it.
     */
    private ActionMode actionMode;
    /**
     * Import groups checked words by each entry here, and the language chooser treats the last
     * entry as the all-languages choice.
     */
    private String[] locales;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.somethingselected_words_to_import_activity, menu);
            return true;
        }
        // Called when the action mode is created; startActionMode() was called

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }
        // Called each time the action mode is shown. Always called after onCreateActionMode

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = false;

            if (item.getItemId() == R.id.importButton_wordsToImport_menu) {
                new AsyncTask<Void, Void, Integer>() {
                    private ContentValues[][] checkedValues;
                    private String[] checkedIds;

                    @Override
                    protected Integer doInBackground(Void... params) {
                        return importWords(params);
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {
                        onImported(integer);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The checked rows are read here, on the UI thread that binds the rows
                        // with the same cursor.
                        checkedIds = getCheckedIds();
                        // One array per locale, index-aligned with locales, so importWords can
                        // pair checkedValues[i] with locales[i].
                        checkedValues = new ContentValues[locales.length][];
                        for (int i = 0; i < locales.length; i++)
                            checkedValues[i] = getCheckedValuesForLocale(locales[i]);

                        //noinspection ConstantConditions
                        int howMany = listView.getCheckedItemIds().length;

                        progressDialog.setTitle(getString(R.string.import_));
                        progressDialog.setMessage(getString(R.string.importing) + " " + howMany + " " + getString(R.string.words));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    // Adds up what bulkInsertWords reports for each locale group; e.g. reports of
                    // 2 for one locale and 1 for another give 3.
                    protected Integer importWords(Void... params) {
                        int ret = 0;

                        for (int i = 0; i < locales.length; i++) {
                            ret += UserDictionaryHelper.bulkInsertWords(context, checkedValues[i]);
                            dataStore.deleteTemporaryWords(checkedIds);
                        }
                        return ret;
                    }

                    // Called from onPostExecute on the UI thread, so the dialog, toast and list
                    // can be touched here.
                    protected void onImported(Integer result) {
                        super.onPostExecute(result);
                        progressDialog.dismiss();

                        String message;
                        // Exactly one word picks the singular message; zero and larger counts use
                        // the plural one.
                        if (result == 1) {
                            message = result + " " + getString(R.string.hasBeenImported);
                        } else {
                            message = result + " " + getString(R.string.haveBeenImported);
                        }

                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        // Ending the mode clears the checks through onDestroyActionMode before the
                        // reload, so positional checks do not land on different rows of the new
                        // cursor.
                        actionMode.finish();

                        reloadCursor();
                    }
                }.execute();
                ret = true;
            } else if (item.getItemId() == R.id.deleteButton_wordsToImport_menu) {
                // Deletion only starts after the user confirms with the positive button.
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(getString(R.string.delete));
                dialog.setMessage(getString(R.string.reallyDeleteWords));
                dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        new AsyncTask<Void, Void, Integer>() {
                            // Word and locale pairs of the checked rows, handed to
                            // insertDeletedWords.
                            private ContentValues[] checkedWordValues;
                            private String[] checkedIds;

                            @Override
                            protected Integer doInBackground(Void... params) {
                                return deleteSelected(params);
                            }

                            @Override
                            protected void onPostExecute(Integer integer) {
                                onDeleted(integer);
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // Both reads use the same checked rows of the not-yet-reloaded
                                // cursor, on the UI thread that binds the rows with it.
                                checkedWordValues = getCheckedWordValues();
                                checkedIds = getCheckedIds();

                                progressDialog.setTitle(getString(R.string.delete));
                                progressDialog.setMessage(getString(R.string.deletingSelectedWords));
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }

                            protected Integer deleteSelected(Void... params) {
                                // The words are recorded as deleted before their temporary rows
                                // go.
                                dataStore.insertDeletedWords(checkedWordValues);
                                // The returned number is shown in the toast after deletion.
                                return dataStore.deleteTemporaryWords(checkedIds);
                            }

                            protected void onDeleted(Integer result) {
                                super.onPostExecute(result);
                                progressDialog.dismiss();
                                // Finish before reload for the same reason as after import: checks
                                // are kept by position.
                                actionMode.finish();
                                reloadCursor();
                                Toast.makeText(context, getString(R.string.deletedWords) + " " + result, Toast.LENGTH_LONG).show();
                            }
                        }.execute();
                    }
                });
                dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                dialog.show();
                ret = true;
            } else if (item.getItemId() == R.id.changeLanguage_wordsToImport_menu) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Built so that a row's index in the chooser is the index into locales.
                ArrayAdapter<String> locales_adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);

                // Stops one short of the end because the last entry gets the translated
                // all-languages label instead of a display name; e.g. with four locales, indexes 0
                // to 2 show names and index 3 shows the label, and which = 3 maps back to
                // locales[3].
                for (int i = 0; i < locales.length - 1; i++) {
                    locales_adapter.add(DictionaryUtils.displayNameFromLocale(locales[i]));
                }

                locales_adapter.add(getString(R.string.allLanguages));

                builder.setAdapter(locales_adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newLocale = locales[which];

                        // Choosing all languages stores a null locale, which the import and the
                        // icon lookup both treat as "all".
                        if (newLocale.equals(UserDictionaryHelper.allLocaleName()))
                            newLocale = null;

                        //noinspection ConstantConditions
                        int checkedItem = listView.getCheckedItemIds().length;

                        String[] ids;

                        // With nothing checked, the single target row comes from the position in
                        // the item's adapter context-menu info.
                        if (checkedItem == 0) {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                            cursor.moveToPosition(info.position);
                            String id = cursor.getString(cursor.getColumnIndex("_id"));
                            ids = new String[]{id};
                        } else {
                            ids = getCheckedIds();
                            // The toast appears only for checked rows, reporting how many are
                            // being changed.
                            Toast.makeText(context, getString(R.string.updateLanguageMultiwords) + " " + checkedItem + " " + getString(R.string.words), Toast.LENGTH_SHORT).show();
                        }

                        // The list is reloaded so the new locale icons show.
                        dataStore.updateLocale(newLocale, ids);
                        reloadCursor();
                    }
                });
                builder.show();
            }

            // Checked separately from the chain above; select all starts the mode if needed,
            // deselect all also ends it.
            if (item.getItemId() == R.id.selectall_wordsToImport_menu) {
                selectAll();
                ret = true;
            } else if (item.getItemId() == R.id.deselectall_wordsToImport_menu) {
                deselectAll();
                actionMode.finish();
                ret = true;
            }
            return ret;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every way out of the mode, whether Done, back or finish(), clears all checks here.
            deselectAll();
            actionMode = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DictionaryUtils.cancelNotification(this);
        setContentView(R.layout.custom_locales_activity);
        listView = (ListView) findViewById(R.id.listView_nullLocales);


        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        context = this;
        dataStore = DictionaryDatabase.getInstance(context);
        locales = DictionaryUtils.getAllLocales();

        // Only temporary words are listed; the adapter's bindView reads "word" and "locale" from
        // this cursor.
        cursor = dataStore.queryTemporaryWords();

        String[] from = new String[]{"word", "locale"};
        int[] to = new int[]{R.id.check, R.id.imageView_customLocalesList};
        adapter = new LocalesCursorAdapter(this, R.layout.list_custom_locales_entry, cursor, from, to);

        // Multiple choice lets a tap toggle a row's check before the click listener runs.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Counts after the toggle: one or more checked rows start the mode, zero ends it.
                int selection = DictionaryUtils.getCheckedCount(listView);

                if (selection > 0)
                    startSelection();
                else if (actionMode != null)
                    actionMode.finish();
            }
        });


        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The tutorial shows on every start until the user ticks its checkbox and confirms.
        boolean dontShow = sharedPref.getBoolean("dontShowAnymoreImportTutorial", false);

        if (!dontShow) {
            final View tutorialView = getLayoutInflater().inflate(R.layout.tutorial_words_to_import_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setView(tutorialView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CheckBox dontShowAnymore = (CheckBox) tutorialView.findViewById(R.id.checkBoxDontShowAnymore);

                            // apply writes the flag asynchronously; leaving the box unticked keeps
                            // the tutorial showing.
                            if (dontShowAnymore.isChecked())
                                sharedPref.edit().putBoolean("dontShowAnymoreImportTutorial", true).apply();

                            dialog.dismiss();
                        }
                    });

            builder.create();
            builder.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the same two ids as the action mode, for the normal options menu.
        if (item.getItemId() == R.id.selectall_wordsToImport_menu)
            selectAll();

        if (item.getItemId() == R.id.deselectall_wordsToImport_menu)
            deselectAll();

        return super.onOptionsItemSelected(item);
    }

    /**
     * The field is replaced before changeCursor so that bindView, which reads the field, sees the
     * new rows; an empty result means nothing is left to review and closes the activity.
     */
    private void reloadCursor() {
        cursor = dataStore.queryTemporaryWords();

        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();

        if (cursor.getCount() == 0)
            finish();
    }

    private String[] getCheckedIds() {
        // Returns the "_id" column of the checked rows as strings, as used by the delete and
        // locale updates.
        return DictionaryUtils.getCheckedValues(listView, cursor, "_id");
    }

    /**
     * Sized from the checked-id count and filled by walking positions, so entries follow list
     * order.
     */
    private ContentValues[] getCheckedWordValues() {
        int itemCount = listView.getCount();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        long[] ids = listView.getCheckedItemIds();

        ContentValues[] values = new ContentValues[ids.length];

        int count = 0;
        int indexWord = cursor.getColumnIndex("word");
        int indexLocale = cursor.getColumnIndex("locale");


        for (int i = 0; i < itemCount; i++) {
            if (checked.get(i)) {
                cursor.moveToPosition(i);

                values[count] = new ContentValues();

                String word = cursor.getString(indexWord);
                String locale = cursor.getString(indexLocale);

                values[count].put("word", word);
                values[count].put("locale", locale);

                count++;
            }
        }

        return values;
    }

    /**
     * Keeps only checked rows whose locale matches; a null locale is compared as "all" and written
     * back as a null locale. Example: checked rows (apple, en), (mela, null), (pear, en) give two
     * values for "en" and one with a null locale for "all".
     */
    private ContentValues[] getCheckedValuesForLocale(String locale) {
        int itemCount = listView.getCount();

        SparseBooleanArray checked = listView.getCheckedItemPositions();
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        for (int i = 0; i < itemCount; i++) {
            if (checked.get(i)) {
                cursor.moveToPosition(i);

                String localeitem = cursor.getString(cursor.getColumnIndex("locale"));

                if (localeitem == null)
                    localeitem = "all";


                if (localeitem.equals(locale)) {
                    String w = cursor.getString(cursor.getColumnIndex("word"));
                    ContentValues value = new ContentValues();
                    value.put("word", w);

                    if (localeitem.equals("all"))
                        value.putNull("locale");
                    else
                        value.put("locale", localeitem);

                    // Every imported word gets the same frequency value.
                    value.put("frequency", "245");
                    values.add(value);
                }
            }
        }

        return values.toArray(new ContentValues[0]);
    }

    /**
     * setItemChecked does not trigger the item click listener, so the action mode is started here.
     */
    private void selectAll() {
        int itemCount = listView.getCount();

        for (int i = 0; i < itemCount; i++)
            listView.setItemChecked(i, true);

        startSelection();
    }

    /**
     * Only clears checks; callers that need the mode ended call finish themselves.
     */
    private void deselectAll() {
        int itemCount = listView.getCount();

        for (int i = 0; i < itemCount; i++)
            listView.setItemChecked(i, false);
    }

    @Override
    protected void onDestroy() {
        // The cursor may be null if onCreate did not reach the query.
        if (cursor != null)
            cursor.close();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With rows still listed, back asks whether to clear all temporary words instead of
        // leaving; an empty list leaves at once.
        if (listView.getCount() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alert));
            builder.setMessage(getString(R.string.deleteTemporaryWords));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            return clearAll(params);
                        }

                        @Override
                        protected void onPostExecute(Void integer) {
                            onCleared(integer);
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            progressDialog.setTitle(getString(R.string.delete));
                            progressDialog.setMessage(getString(R.string.deletingSelectedWords));
                            progressDialog.show();
                        }

                        protected Void clearAll(Void... params) {
                            dataStore.clearTemporaryWords();
                            return null;
                        }

                        protected void onCleared(Void result) {
                            super.onPostExecute(result);
                            progressDialog.dismiss();
                            // If the clear leaves no rows, reloadCursor finishes the activity;
                            // otherwise the list stays.
                            reloadCursor();
                        }
                    }.execute();
                }
            });

            // Declining keeps the activity open with its rows intact.
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } else
            super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // This menu is shown while no contextual mode is active; the mode has its own menu.
        inflater.inflate(R.menu.noselected_words_to_import_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The first item is enabled unless every row is checked and the second only when at least
        // one is; e.g. 5 rows with 5 checked disables the first and enables the second.
        int checkedItem = listView.getCheckedItemIds().length;

        if (checkedItem != listView.getCount()) {
            MenuItem item = menu.getItem(0);
            item.setEnabled(true);
        } else {
            MenuItem item = menu.getItem(0);
            item.setEnabled(false);
        }

        if (checkedItem > 0) {
            MenuItem item = menu.getItem(1);
            item.setEnabled(true);
        } else {
            MenuItem item = menu.getItem(1);
            item.setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Matches by translated title rather than id, so it depends on the menu titles equalling
        // these strings.
        if (item.getTitle().equals(getString(R.string.selectAll)))
            selectAll();

        if (item.getTitle().equals(getString(R.string.deselectAll)))
            deselectAll();

        return super.onMenuItemSelected(featureId, item);
    }

    private void startSelection() {
        // Called on every click that leaves rows checked; the null check keeps a single mode
        // instance.
        if (actionMode == null)
            actionMode = startActionMode(actionModeCallback);
    }

    public class LocalesCursorAdapter extends SimpleCursorAdapter {
        private LayoutInflater inflater;

        public LocalesCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
            super(context, layout, cursor, from, to);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Looks up a drawable named by the lower-cased locale in this app's package, so each
         * locale value needs a matching drawable and null locales use the one named "all".
         */
        private void setLocaleIcon(View view, String locale) {
            int resource = getResources().getIdentifier(getPackageName() + ":drawable/" + locale.toLowerCase(), null, null);
            ImageView localeImage = (ImageView) view.findViewById(R.id.imageView_customLocalesList);
            localeImage.setImageResource(resource);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Reads the activity's cursor field, which is the same object the adapter was given
            // and has moved to this row.
            String word = WordsToImport_Activity.this.cursor.getString(WordsToImport_Activity.this.cursor.getColumnIndex("word"));

            CheckedTextView wordTextView = (CheckedTextView) view.findViewById(R.id.check);
            wordTextView.setText(word);

            String locale = WordsToImport_Activity.this.cursor.getString(WordsToImport_Activity.this.cursor.getColumnIndex("locale"));

            //noinspection ConstantConditions
            if (locale == null) {
                setLocaleIcon(view, "all");
            } else
                setLocaleIcon(view, locale);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates the same row layout given to the constructor, without attaching it to the
            // parent.
            View v = inflater.inflate(R.layout.list_custom_locales_entry, parent, false);
            return v;
        }
    }
}
