/*
 * Robolectric tests of the welcome screen, where up to three languages are chosen for import. A
 * download reads each language's word list from Host.wordFiles, stores the words as stock words,
 * saves the language and its detection profile, sets welcomeShowed and finishes. A missing list
 * shows an error and leaves the screen open for a retry. A fourth choice, or a download with no
 * network, is refused with a toast.
 */
package com.garvanix.dictionaryplus;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.cybozu.labs.langdetect.DetectorFactory;
import com.garvanix.dictionaryplus.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTestCase {

    private WelcomeActivity openWelcome() throws Exception {
        // Reaches the welcome screen as a first start would: the launcher intent forwards there,
        // and the forwarded intent is then run.
        Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()));
        return Host.launch(nextStarted());
    }

    private static void check(WelcomeActivity welcome, String... languages) {
        ListView list = welcome.findViewById(R.id.listView_DownloadLanguages);
        for (String language : languages) {
            // Rows are found by their displayed language name and clicked through
            // performItemClick, so the screen's own handling of the limit and the counter runs.
            int position = ((ArrayAdapter<String>) list.getAdapter()).getPosition(language);
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
    }

    @Test
    public void aChosenLanguageIsDownloadedLoadedAndSaved() throws Exception {
        // The English word list must exist before downloading; without it the import fails, as the
        // next test shows.
        Files.write(Host.wordFiles.resolve("en.txt"), Arrays.asList("hello", "world"));
        WelcomeActivity welcome = openWelcome();
        check(welcome, "English");
        Button download = welcome.findViewById(R.id.button_DownloadLanguages);
        // The button label counts the checked languages.
        assertEquals("Import 1 languages", download.getText().toString());
        download.performClick();
        // The download runs in the background, and the screen finishing marks success.
        waitFor(welcome::isFinishing);

        DictionaryDatabase db = DictionaryDatabase.getInstance(context);
        assertTrue(db.containsStockWord("hello"));
        // The lookup matches "WORLD" even though the list holds it in lower case.
        assertTrue(db.containsStockWord("WORLD"));
        assertEquals("[en]", Arrays.toString(DictionaryDatabase.loadLanguages()));
        assertTrue(new File(DictionaryUtils.profilesDir + "en").isFile());
        assertTrue(prefs.getBoolean("welcomeShowed", false));

        // the next start loads the downloaded language profile
        launchMain();
        // The next launch of the main screen loads the saved profile into the language detector,
        // so en is the only language it knows.
        assertEquals("[en]", DetectorFactory.getLangList().toString());
    }

    @Test
    public void aMissingWordListIsAnErrorAndStaysUnsaved() throws Exception {
        WelcomeActivity welcome = openWelcome();
        // No it.txt exists yet at this point.
        check(welcome, "Italiano");
        welcome.findViewById(R.id.button_DownloadLanguages).performClick();
        waitFor(() -> context.getString(R.string.errorImportLanguages).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(welcome.isFinishing());
        // A failed download saves no language.
        assertEquals(0, DictionaryDatabase.loadLanguages().length);

        // once the list is there, the same screen downloads it
        Files.write(Host.wordFiles.resolve("it.txt"), Arrays.asList("ciao"));
        welcome.findViewById(R.id.button_DownloadLanguages).performClick();
        waitFor(welcome::isFinishing);
        assertEquals("[it]", Arrays.toString(DictionaryDatabase.loadLanguages()));
    }

    @Test
    public void noConnectionAndAFourthLanguageAreRefused() throws Exception {
        WelcomeActivity welcome = openWelcome();
        // The fourth pick is refused with a toast, leaving three rows checked.
        check(welcome, "English", "Deutsch", "Français", "Svenska");
        assertEquals(context.getString(R.string.maxLanguagesSelectable), ShadowToast.getTextOfLatestToast());
        ListView list = welcome.findViewById(R.id.listView_DownloadLanguages);
        assertEquals(3, list.getCheckedItemIds().length);

        // With no active network, the button only shows the no-connection toast.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        welcome.findViewById(R.id.button_DownloadLanguages).performClick();
        assertEquals(context.getString(R.string.noConnection), ShadowToast.getTextOfLatestToast());
    }
}
