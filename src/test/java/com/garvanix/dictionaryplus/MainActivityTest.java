/*
 * Robolectric tests of the main screen: where a launcher start goes, the list of import and
 * dictionary entries, the rate prompt, menu and entry navigation, confirm-before-delete, and the
 * notification shown when an SMS import ends after the activity has paused. Each test seeds state
 * through the shared AppTestCase helpers (user words, SMS, preferences), drives the UI, then
 * checks started intents, dialogs, toasts or the stored words. Under Robolectric a started
 * activity is only recorded as an intent, so a test that needs the next screen must launch that
 * intent itself.
 */
package com.garvanix.dictionaryplus;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.garvanix.dictionaryplus.Receivers.SchedulingReceiver;
import com.garvanix.dictionaryplus.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    @Test
    public void firstLaunchOpensTheWelcomeThenLaterLaunchesShowTheSourcesAndTools() throws Exception {
        // With no prior state, a plain launcher start is expected to forward to WelcomeActivity
        // instead of showing the main list.
        Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()));
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());

        // launchMain must start nothing further, so the list read below belongs to the main screen
        // itself.
        MainActivity main = launchMain();
        assertNull(nextStarted());
        ListView list = main.getListView();
        StringBuilder titles = new StringBuilder();
        // Sections get a '#' prefix and every title ends with '|', so order, grouping and count
        // are all checked by one string compare.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ListItem item = (ListItem) list.getAdapter().getItem(i);
            titles.append(item.isSection() ? "#" + ((SectionItem) item).getTitle() : ((EntryItem) item).getTitle()).append('|');
        }
        assertEquals("#Import|Import from SMS|Import from Twitter|Import from Gmail|Import from Facebook|"
                + "#User dictionary|Manage user dictionary|Delete user dictionary|", titles.toString());
        // Starting the main screen also sets DictionaryUtils.receiverClass and the tweet import
        // limit, and these lines pin those side effects.
        assertEquals(SchedulingReceiver.class, DictionaryUtils.receiverClass);
        assertEquals(200, MainActivity.getTweetImportLimit());
    }

    @Test
    public void ratePromptComesAfterThreeLaunchesAndADay() throws Exception {
        // Three launches are not enough on their own: the stored first-launch date is still
        // recent, so no dialog appears.
        launchMain();
        launchMain();
        launchMain();
        assertNull(ShadowDialog.getLatestDialog());

        // Backdating the first launch by 86400001 ms, one day plus one millisecond, passes the
        // one-day threshold, so the fourth launch shows the prompt.
        context.getSharedPreferences("apprater", 0).edit().putLong("date_firstlaunch", System.currentTimeMillis() - 86400001L).commit();
        launchMain();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals("Rate Dictionary Plus", shadowOf(rate).getTitle());
    }

    @Test
    public void theMenuOpensTheSettingsAndTheManageEntryTheLocales() throws Exception {
        MainActivity main = launchMain();
        // The menu item is dispatched through the activity's options handling, and only the class
        // of the started intent is checked.
        shadowOf(main).clickMenuItem(R.id.settings_menu);
        assertEquals(Preferences.class.getName(), nextStarted().getComponent().getClassName());
        clickEntry(main, R.string.manageUserDictionary);
        assertEquals(LocalesUserDictionary_Activity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void deletingTheUserDictionaryAsksFirst() throws Exception {
        // One word has a locale and one has none, so a delete that kept either would show up in
        // the count.
        addUserWord("apple", "en");
        addUserWord("zebra", null);
        MainActivity main = launchMain();
        clickEntry(main, R.string.deleteUserDictionary);
        // Cancelling leaves both words in place.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, userWords().size());

        clickEntry(main, R.string.deleteUserDictionary);
        // Confirming removes every word, and the toast reports the count, 2.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, userWords().size());
        assertEquals("Deleted words: 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImportEndingWhileTheAppIsAwayNotifiesInstead() throws Exception {
        addSms("sent", "Lunch later");
        // The activity is built directly rather than through launchMain, so the welcome flag is
        // set by hand first.
        prefs.edit().putBoolean("welcomeShowed", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        clickEntry(controller.get(), R.string.title_importFromSMS);
        // Pausing right after the import starts makes it finish while the activity is away.
        controller.pause();
        assertFalse(DictionaryUtils.isRunning());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled because the import completes off the test's flow; the single SMS "Lunch later"
        // yields two words, which the notification text reports.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1
                && "Imported 2 words".equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()));
        // The notification's PendingIntent leads to the words-to-import screen, and no activity is
        // started directly.
        Intent target = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(WordsToImport_Activity.class.getName(), target.getComponent().getClassName());
        assertNull(nextStarted());
    }
}
