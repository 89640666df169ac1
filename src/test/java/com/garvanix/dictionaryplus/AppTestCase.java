/*
 * Shared base for the Robolectric tests. Before every test it resets process-wide state through
 * reflection, empties Host's data and opens the database. Helpers then drive the app like a user:
 * they launch the start screen, click entries, menus and dialog buttons, and poll the main looper
 * until background work shows a result. The word and SMS helpers read and write the content
 * providers and the temporary-words table that the tests assert on.
 */
package com.garvanix.dictionaryplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.UserDictionary.Words;
import android.widget.ListView;

import com.cybozu.labs.langdetect.DetectorFactory;
import com.garvanix.dictionaryplus.Receivers.SchedulingReceiver;
import com.garvanix.dictionaryplus.Sync.Dropbox.DropboxMappingHelper;
import com.garvanix.dictionaryplus.Sync.Dropbox.DropboxSyncManager;
import com.garvanix.dictionaryplus.events.ListenerRegistry;
import com.garvanix.dictionaryplus.host.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test starts on a fresh device: the app's process-wide singletons are dropped (Robolectric
 * gives each test new files but keeps the classes), and the host's stand-ins are up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The application context and its default preferences, assigned in freshDevice for each test.
     */
    protected Context context;
    protected SharedPreferences prefs;

    @Before
    public void freshDevice() throws Exception {
        // Nulling these private statics makes the next getInstance build fresh objects on this
        // test's files, and a renamed field makes getDeclaredField throw, which fails every test.
        // The listener list is cleared in place, so listeners left by earlier tests' activities
        // get no status changes.
        setStatic(DictionaryDatabase.class, "instance", null);
        setStatic(UserDictionaryHelper.class, "dictionary", null);
        setStatic(DropboxMappingHelper.class, "instance", null);
        setStatic(DropboxSyncManager.class, "instance", null);
        setStatic(SchedulingReceiver.class, "worker", null);
        ((List<?>) getStatic(ListenerRegistry.class, "statusListeners")).clear();
        DictionaryUtils.setRunning(false);
        DictionaryUtils.profilesChecked = false;
        // Dropping the loaded language profiles, together with resetting profilesChecked, lets the
        // profiles load again as on a first run.
        DetectorFactory.clear();
        // The directory is recreated because each test starts with fresh files.
        new File(DictionaryUtils.externalStorageDir).mkdirs();
        // Without this property a Facebook log-in cannot succeed, unless a test sets it itself.
        System.clearProperty("facebook.login.token");
        Host.start();
        Host.twitter.clear();
        Host.graph.clear();
        for (File file : Host.sentMail.toFile().listFiles())
            file.delete();
        for (File file : Host.wordFiles.toFile().listFiles())
            file.delete();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Creates the database before any test code touches it.
        DictionaryDatabase.getInstance(context);
    }

    /** Picks an item of the activity's options menu, as a tap on it would. */
    protected static void menu(Activity activity, int item) {
        activity.getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, item, 0);
        // Idling runs the work that the menu action posted to the main looper before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the field is static.
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The start, past the first run's welcome. */
    protected MainActivity launchMain() throws Exception {
        // Committed before the launch, so onCreate finds the flag and skips the welcome.
        prefs.edit().putBoolean("welcomeShowed", true).commit();
        return Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()));
    }

    /** Clicks the main list's entry with that title. */
    protected static void clickEntry(MainActivity main, int title) {
        ListView list = main.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof EntryItem && ((EntryItem) item).getTitle().equals(main.getString(title))) {
                // Clicking with the adapter's own view reaches onListItemClick with position i; a
                // missing title fails with that title in the message.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + main.getString(title));
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second deadline; each pass idles the main looper before checking, so waitFor(() ->
        // true) amounts to one idle pass.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        // The condition is checked once more after the deadline, so one met late still passes;
        // otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The next activity started by the app, or null. */
    protected Intent nextStarted() {
        // Each call takes the next queued start, so calling again returns the start after it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void addSms(String box, String body) {
        ContentValues values = new ContentValues();
        values.put("body", body);
        context.getContentResolver().insert(Uri.parse("content://sms/" + box), values);
    }

    protected void addUserWord(String word, String locale) {
        ContentValues values = new ContentValues();
        values.put(Words.WORD, word);
        values.put(Words.LOCALE, locale);
        context.getContentResolver().insert(Words.CONTENT_URI, values);
    }

    protected List<String> userWords() {
        List<String> words = new ArrayList<>();
        // Each entry is word/locale, or the word alone when the locale is null, sorted by word.
        try (Cursor cursor = context.getContentResolver().query(Words.CONTENT_URI, new String[] { Words.WORD, Words.LOCALE }, null, null, Words.WORD)) {
            while (cursor.moveToNext())
                words.add(cursor.getString(0) + (cursor.isNull(1) ? "" : "/" + cursor.getString(1)));
        }
        return words;
    }

    protected List<String> temporaryWords() {
        List<String> words = new ArrayList<>();
        try (Cursor cursor = DictionaryDatabase.getInstance(context).queryTemporaryWords()) {
            while (cursor.moveToNext())
                words.add(cursor.getString(cursor.getColumnIndex("word")));
        }
        return words;
    }
}
