/*
 * Tests of the rules behind importing: what counts as a word, which words in a text are new enough
 * to learn, how schedule and sync setting values map to intervals, and how locale codes turn into
 * display names and back. learned() runs UserDictionaryHelper.buildWordValues and keeps only each
 * value's word, so the tests see exactly which words would be offered.
 */
package com.garvanix.dictionaryplus;

import android.app.AlarmManager;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WordRulesTest extends AppTestCase {

    private List<String> learned(String text, String locale) {
        List<String> words = new ArrayList<>();
        for (ContentValues value : UserDictionaryHelper.buildWordValues(text, locale, null, context))
            words.add(value.getAsString("word"));
        return words;
    }

    @Test
    public void aWordIsLettersWithAtMostOneInnerApostrophe() {
        // A trailing apostrophe passes, but a leading one or a second one fails; a single letter
        // is too short; digits pass only when the second argument is true.
        assertTrue(DictionaryUtils.isWord("don't", false));
        assertTrue(DictionaryUtils.isWord("dogs'", false));
        assertFalse(DictionaryUtils.isWord("'tis", false));
        assertFalse(DictionaryUtils.isWord("a'b'c", false));
        assertFalse(DictionaryUtils.isWord("a", false));
        assertFalse(DictionaryUtils.isWord("r2d2", false));
        assertTrue(DictionaryUtils.isWord("r2d2", true));
        // Duplicates are dropped case-sensitively, so the last "Hi" is gone while "hi" stays, and
        // the split on punctuation and spaces leaves an empty token in the result.
        assertEquals("[Hi, , hi]", Arrays.toString(DictionaryUtils.splitUniqueWords("Hi, hi. Hi")));
    }

    @Test
    public void learningSkipsStockExistingPendingAndDeletedWordsAndUnsavedLanguages() {
        DictionaryDatabase db = DictionaryDatabase.getInstance(context);
        // Seeds one of each known kind: a stock word, a user word, a pending word and a deleted
        // word.
        UserDictionaryHelper.initDictionary(context);
        db.insertWord("the", "en");
        addUserWord("apple", "en");
        ContentValues pending = new ContentValues();
        pending.put("word", "pear");
        db.insertTemporaryWords(new ContentValues[] { pending });
        ContentValues deleted = new ContentValues();
        deleted.put("word", "plum");
        db.insertDeletedWords(new ContentValues[] { deleted });

        // Of the five words only kiwi is new, since each of the others is already known in one of
        // those four ways.
        assertEquals("[kiwi]", learned("the apple pear plum kiwi", null).toString());
        db.setCheckDeleted(true);
        assertTrue(db.isDeletedWord("plum", null));
        // Locale en is requested but not yet saved as a language, so nothing is learned.
        assertEquals("[]", learned("kiwi", "en").toString());
        DictionaryDatabase.storeSavedLanguage("en");
        // After en is saved, "The" is still filtered as the stock word "the", which shows that
        // case is ignored.
        assertEquals("[kiwi]", learned("The kiwi", "en").toString());
        // a word in the dictionary under no locale exists for every locale
        addUserWord("kiwi", null);
        assertEquals("[]", learned("kiwi", "en").toString());
    }

    @Test
    public void scheduleAndSyncIntervalsFollowTheSettingValues() {
        // Frequency values "0" to "3" give 1, 7, 14 and 30 days, and an unknown value gives 0;
        // sync value "0" gives half a day and "4" gives a week.
        assertEquals(AlarmManager.INTERVAL_DAY, DictionaryUtils.getFrequencyMillis("0"));
        assertEquals(7 * AlarmManager.INTERVAL_DAY, DictionaryUtils.getFrequencyMillis("1"));
        assertEquals(14 * AlarmManager.INTERVAL_DAY, DictionaryUtils.getFrequencyMillis("2"));
        assertEquals(30 * AlarmManager.INTERVAL_DAY, DictionaryUtils.getFrequencyMillis("3"));
        assertEquals(0, DictionaryUtils.getFrequencyMillis("7"));
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, DictionaryUtils.getSyncPeriodMillis("0"));
        assertEquals(7 * AlarmManager.INTERVAL_DAY, DictionaryUtils.getSyncPeriodMillis("4"));
    }

    @Test
    public void localeNamesShowAllAndCountryCodes() {
        // "all" becomes All languages, and a country is shown as its three-letter code in
        // brackets.
        assertEquals("[All languages, English (GBR), Italian]",
                DictionaryUtils.getLanguageNames(context, new ArrayList<>(Arrays.asList("all", "en_GB", "it"))).toString());
        for (String code : new String[] { "en", "en_GB", "pt_BR", "sr", "sk" }) {
            // Turning each code into a display name and back must give the same code.
            assertEquals(code, DictionaryUtils.localeFromDisplayName(DictionaryUtils.displayNameFromLocale(code)));
            // the words-to-import screen shows each locale's own icon
            assertTrue(context.getResources().getIdentifier(context.getPackageName() + ":drawable/" + code.toLowerCase(), null, null) != 0);
        }
    }
}
