/*
 * Robolectric tests of the user-dictionary screens: the locale list, the word list for one locale,
 * and adding, editing, selecting and deleting words through menus, action items and the word
 * dialog. Tapping a locale row starts the word list with the chosen code in the
 * localeSceltoExtraIntent extra. Dialogs and toasts report each edit, and userWords() shows what
 * was actually stored. The code "all" lists only words saved without a locale and stores new words
 * the same way. The last test runs the same path on the classes in the activities package.
 */
package com.garvanix.dictionaryplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvanix.dictionaryplus.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.garvanix.dictionaryplus.WordsToImportTest.action;
import static com.garvanix.dictionaryplus.WordsToImportTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class UserDictionaryTest extends AppTestCase {

    /**
     * Renders each row with getView and joins the texts with '|', so a list's order and count
     * compare as one string; each row must inflate to a TextView.
     */
    private static String texts(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append('|');
        }
        return texts.toString();
    }

    /** Types into the word dialog that the menu or action opened, then answers OK. */
    private static void typeWord(String word) {
        // The word dialog must be the latest one shown, and its OK button runs the insert or the
        // edit.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.word_editText)).setText(word);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void wordsOfALocaleAreAddedModifiedAndDeleted() throws Exception {
        addUserWord("apple", "en");
        addUserWord("zebra", null);
        clickEntry(launchMain(), R.string.manageUserDictionary);
        Activity locales = Host.launch(nextStarted());
        ListView localeList = locales.findViewById(R.id.listView_localesUserDictionary);
        // Only English is listed after the leading All languages row, because the word saved with
        // no locale adds no row of its own.
        assertEquals("All languages|English|", texts(localeList));
        // Row 1 is English, so the started intent carries "en".
        tap(localeList, 1);
        Intent opened = nextStarted();
        assertEquals("en", opened.getStringExtra("localeSceltoExtraIntent"));
        WordsListOfLocale_activity words = Host.launch(opened);
        ListView list = (ListView) words.findViewById(R.id.listView_wordsListOflocalesUserDictionary);
        // zebra, saved without a locale, does not appear under English.
        assertEquals("apple|", texts(list));

        menu(words, R.id.insert_new_word_wordsList_menu);
        typeWord("banana");
        assertEquals(context.getString(R.string.wordInsertedSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("apple|banana|", texts(list));

        // An empty word and a duplicate are each refused with their own toast and change nothing.
        menu(words, R.id.insert_new_word_wordsList_menu);
        typeWord("");
        assertEquals(context.getString(R.string.insertValidWord), ShadowToast.getTextOfLatestToast());
        menu(words, R.id.insert_new_word_wordsList_menu);
        typeWord("apple");
        assertEquals(context.getString(R.string.wordAlreadyExists), ShadowToast.getTextOfLatestToast());

        // Selecting row 0 (apple) and choosing modify replaces the word in place and keeps its
        // locale, which gives apricot/en.
        tap(list, 0);
        action(words, R.id.modifyWord_wordsListMenu);
        typeWord("apricot");
        assertEquals(context.getString(R.string.wordModifiedSuccess), ShadowToast.getTextOfLatestToast());
        // userWords() shows each word as word/locale, or as the bare word when it has no locale.
        assertEquals("[apricot/en, banana/en, zebra]", userWords().toString());

        menu(words, R.id.select_all_wordsListMenu);
        // Select all checks only this list's two English rows; zebra is not in it.
        assertEquals(2, list.getCheckedItemCount());
        menu(words, R.id.deselect_all_wordsListMenu);
        assertEquals(0, list.getCheckedItemCount());

        // Row 1 is banana; the delete completes asynchronously, so the test polls until two words
        // remain.
        tap(list, 1);
        action(words, R.id.delete_button_wordsList_menu);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> userWords().size() == 2);
        assertEquals("[apricot/en, zebra]", userWords().toString());
    }

    @Test
    public void theAllLocaleListsTheWordsWithoutALocaleAndAddsThemSo() throws Exception {
        addUserWord("zebra", null);
        addUserWord("apple", "en");
        // Opened directly with the "all" code instead of through the locale list.
        WordsListOfLocale_activity words = Host.launch(new Intent(context, WordsListOfLocale_activity.class).putExtra("localeSceltoExtraIntent", "all"));
        ListView list = (ListView) words.findViewById(R.id.listView_wordsListOflocalesUserDictionary);
        // Only the word without a locale is listed, not apple/en, and the added yak is also stored
        // without one.
        assertEquals("zebra|", texts(list));
        menu(words, R.id.insert_new_word_wordsList_menu);
        typeWord("yak");
        assertEquals("[apple/en, yak, zebra]", userWords().toString());
    }

    @Test
    public void theOtherVersionsScreensListLocalesAndAddWords() throws Exception {
        addUserWord("apple", "en");
        Activity locales = Host.launch(new Intent(context, com.garvanix.dictionaryplus.activities.LocalesUserDictionary_Activity.class));
        ListView localeList = locales.findViewById(R.id.listView_localesUserDictionary);
        assertEquals("All languages|English|", texts(localeList));
        tap(localeList, 1);
        Intent opened = nextStarted();
        assertEquals(com.garvanix.dictionaryplus.activities.WordsListOfLocale_activity.class.getName(), opened.getComponent().getClassName());

        Activity words = Host.launch(opened);
        ListView list = words.findViewById(R.id.listView_wordsListOflocalesUserDictionary);
        assertEquals("apple|", texts(list));
        // This screen titles its action bar with the locale's display name.
        assertEquals("English", ((AppCompatActivity) words).getSupportActionBar().getTitle().toString());
        shadowOf(words).clickMenuItem(R.id.insert_new_word_wordsList_menu);
        typeWord("");
        assertEquals(context.getString(R.string.insertValidWord), ShadowToast.getTextOfLatestToast());
        shadowOf(words).clickMenuItem(R.id.insert_new_word_wordsList_menu);
        // Words added here take the screen's locale, en.
        typeWord("banana");
        assertEquals("[apple/en, banana/en]", userWords().toString());
        assertEquals("apple|banana|", texts(list));
    }
}
