package com.garvanix.dictionaryplus;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.garvanix.dictionaryplus.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WordsToImportTest extends AppTestCase {

    private void learn(String locale, String... words) {
        ContentValues[] values = new ContentValues[words.length];
        for (int i = 0; i < words.length; i++) {
            values[i] = new ContentValues();
            values[i].put("word", words[i]);
            values[i].put("locale", locale);
        }
        DictionaryDatabase.getInstance(context).insertTemporaryWords(values);
    }

    private WordsToImport_Activity open() throws Exception {
        prefs.edit().putBoolean("dontShowAnymoreImportTutorial", true).commit();
        return Host.launch(new Intent(context, WordsToImport_Activity.class));
    }

    /** Runs an item of the selection's action mode, as a tap on it would. */
    static void action(Object activity, int item) throws Exception {
        Field field = activity.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(activity)).getMenu().performIdentifierAction(item, 0);
    }

    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private List<String> temporaryRows() {
        List<String> rows = new ArrayList<>();
        try (android.database.Cursor cursor = DictionaryDatabase.getInstance(context).queryTemporaryWords()) {
            while (cursor.moveToNext())
                rows.add(cursor.getString(1) + (cursor.isNull(2) ? "" : "/" + cursor.getString(2)));
        }
        return rows;
    }

    @Test
    public void checkedWordsGoIntoTheUserDictionaryUnderTheirLocales() throws Exception {
        DictionaryDatabase.storeSavedLanguage("en");
        learn(null, "alpha", "gamma");
        learn("en", "beta");
        WordsToImport_Activity screen = open();
        menu(screen, R.id.selectall_wordsToImport_menu);
        action(screen, R.id.importButton_wordsToImport_menu);
        waitFor(screen::isFinishing);
        assertEquals("[alpha, beta/en, gamma]", userWords().toString());
        assertEquals(0, temporaryRows().size());
    }

    @Test
    public void theTutorialCanBeTurnedOff() throws Exception {
        learn(null, "alpha");
        Host.launch(new Intent(context, WordsToImport_Activity.class));
        AlertDialog tutorial = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) tutorial.findViewById(R.id.checkBoxDontShowAnymore)).setChecked(true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("dontShowAnymoreImportTutorial", false));
    }

    @Test
    public void deletedWordsAreRememberedAndStayOutOfLaterImports() throws Exception {
        learn(null, "alpha", "beta");
        UserDictionaryHelper.initDictionary(context);
        WordsToImport_Activity screen = open();
        ListView list = (ListView) screen.findViewById(R.id.listView_nullLocales);
        tap(list, 0);
        action(screen, R.id.deleteButton_wordsToImport_menu);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> temporaryRows().size() == 1);
        assertEquals("[beta]", temporaryRows().toString());

        List<String> learned = new ArrayList<>();
        for (ContentValues value : UserDictionaryHelper.buildWordValues("alpha beta delta", null, null, context))
            learned.add(value.getAsString("word"));
        assertEquals("[delta]", learned.toString());
    }

    @Test
    public void theLanguageOfCheckedWordsChangesAndAllMeansNoLocale() throws Exception {
        DictionaryDatabase.storeSavedLanguage("en");
        learn(null, "alpha");
        learn("en", "beta");
        WordsToImport_Activity screen = open();
        ListView list = (ListView) screen.findViewById(R.id.listView_nullLocales);
        tap(list, 0);
        action(screen, R.id.changeLanguage_wordsToImport_menu);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("[alpha/en, beta/en]", temporaryRows().toString());

        tap(list, 0);
        tap(list, 1);
        action(screen, R.id.changeLanguage_wordsToImport_menu);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("[alpha/en, beta]", temporaryRows().toString());
    }

    @Test
    public void backClearsEveryLearnedWordAfterAsking() throws Exception {
        learn(null, "alpha", "beta");
        WordsToImport_Activity screen = open();
        screen.onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, temporaryRows().size());
        screen.onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(screen::isFinishing);
        assertEquals(0, temporaryRows().size());
    }
}
