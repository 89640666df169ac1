/*
 * Tests each import from the start screen the way a user drives it: click an entry, wait for the
 * word screen or an error toast, then check the temporary words and the stored progress
 * preferences. Each source gets a first import, a later import that takes only newer items, and
 * its failure reports. The sources are Host's Twitter, Graph and mail services.
 */
package com.garvanix.dictionaryplus;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.garvanix.dictionaryplus.host.Host;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImportTest extends AppTestCase {

    private void assertOpensWordsToImport() throws InterruptedException {
        // A one-element array carries the intent out of the lambda, whose captured locals must be
        // effectively final.
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = nextStarted()) != null);
        // The word screen must be the next activity started.
        assertEquals(WordsToImport_Activity.class.getName(), opened[0].getComponent().getClassName());
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void smsWordsOfTheChosenBoxEndInTheWordsToImportScreen() throws Exception {
        addSms("sent", "Meeting tomorrow, bring sandwiches.");
        addSms("sent", "Sandwiches were great; thanks!");
        addSms("inbox", "received message");
        // a message without text, such as a picture message
        addSms("sent", null);
        clickEntry(launchMain(), R.string.title_importFromSMS);
        assertOpensWordsToImport();
        // Only the sent box is read by default. Words are lowercased and stripped of punctuation,
        // the repeated "sandwiches" appears once, and the later message's words come first.
        assertEquals("[sandwiches, were, great, thanks, meeting, tomorrow, bring]", temporaryWords().toString());

        // Choosing the inbox makes the next import read the received message.
        prefs.edit().putString("smsBoxes", "inbox").commit();
        clickEntry(launchMain(), R.string.title_importFromSMS);
        assertOpensWordsToImport();
        assertTrue(temporaryWords().contains("received"));
    }

    @Test
    public void smsImportReportsAnEmptyBoxAndAMissingProvider() throws Exception {
        clickEntry(launchMain(), R.string.title_importFromSMS);
        waitForToast(context.getString(R.string.noSMS));

        // without an SMS provider the query gives no cursor
        ShadowContentResolver.reset();
        clickEntry(launchMain(), R.string.title_importFromSMS);
        waitForToast(context.getString(R.string.cantRetrieveSMS));
        // A failed read must store no smsSinceTimestamp.
        assertFalse(prefs.contains("smsSinceTimestamp"));
    }

    @Test
    public void twitterLogsInThroughTheBrowserAndImportsTheTimeline() throws Exception {
        // The retweet must be skipped, so only the second tweet's words are expected.
        Host.twitter.addTweet("RT someone else's words");
        Host.twitter.addTweet("Kayaking today with friends");
        prefs.edit().putBoolean("welcomeShowed", true).commit();
        // Unlike with launchMain, a controller is kept here, so the browser callback can be
        // delivered to the same activity through newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        clickEntry(controller.get(), R.string.title_importFromTwitter);

        Intent[] browser = new Intent[1];
        waitFor(() -> (browser[0] = nextStarted()) != null);
        // The browser intent's URL is the authorization page, and its redirect Location is the
        // callback URL carrying the verifier.
        HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getData().toString()).openConnection();
        page.setInstanceFollowRedirects(false);
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        callback.addCategory(Intent.CATEGORY_BROWSABLE);
        // The callback must resolve to MainActivity as a browsable view intent, as it would from a
        // real browser.
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        controller.newIntent(callback);

        assertOpensWordsToImport();
        assertEquals("[Kayaking, today, with, friends]", temporaryWords().toString());
        assertTrue(prefs.getString("accessToken", "").startsWith("access-"));
        // The newest tweet's id is stored: 2, the id of the second tweet added.
        assertEquals(2, prefs.getLong("lastTweetID", 0));

        // the next import asks only for newer tweets, with the stored token
        Host.twitter.addTweet("Paddling again");
        // A second click uses the stored token with no browser step, and lastTweetID moves to 3.
        clickEntry(controller.get(), R.string.title_importFromTwitter);
        assertOpensWordsToImport();
        assertTrue(temporaryWords().contains("Paddling"));
        assertEquals(3, prefs.getLong("lastTweetID", 0));
    }

    @Test
    public void twitterReportsARejectedToken() throws Exception {
        prefs.edit().putString("accessToken", "revoked").putString("accessTokenSecret", "x").commit();
        clickEntry(launchMain(), R.string.title_importFromTwitter);
        waitForToast(context.getString(R.string.errorOnDownloadingTweets));
        // No lastTwitterTimestamp may be stored after a rejected token.
        assertFalse(prefs.contains("lastTwitterTimestamp"));
    }

    private void addSentMail(String name, String date, String text) throws Exception {
        // Each mail is a plain-text UTF-8 message file from the Google account, placed in
        // Host.sentMail.
        Files.write(Host.sentMail.resolve(name), ("From: " + Host.GOOGLE_ACCOUNT + "\nTo: friend@example.org\nSubject: hi\nDate: " + date
                + "\nContent-Type: text/plain; charset=UTF-8\n\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void gmailImportsTheSentMailOverImapWithTheAccountToken() throws Exception {
        addSentMail("1.eml", "Mon, 14 Dec 2026 09:00:00 +0000", "Lovely weather.\n> quoted reply line");
        addSentMail("2.eml", "Tue, 15 Dec 2026 09:00:00 +0000", "Bicycle repairs.");
        clickEntry(launchMain(), R.string.title_importFromGmail);
        assertOpensWordsToImport();
        // The quoted reply line is left out, and the newer mail's words come first.
        assertEquals("[Bicycle, repairs, Lovely, weather]", temporaryWords().toString());
        assertTrue(prefs.contains("lastGmailTimestamp"));
    }

    @Test
    public void aLaterGmailImportReadsOnlyMailSentSinceTheLastOne() throws Exception {
        addSentMail("1.eml", "Tue, 15 Dec 2026 09:00:00 +0000", "Bicycle repairs.");
        MainActivity main = launchMain();
        clickEntry(main, R.string.title_importFromGmail);
        assertOpensWordsToImport();
        // One mail is dated before the first import and one a day after now, so only the second is
        // newer than the stored timestamp whenever the test runs.
        addSentMail("0.eml", "Wed, 1 Jan 2020 09:00:00 +0000", "Ancient history.");
        addSentMail("2.eml", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now().plusDays(1)), "Tomorrow's plans.");
        clickEntry(main, R.string.title_importFromGmail);
        assertOpensWordsToImport();
        // Words from the first import stay in the table, and the apostrophe in "Tomorrow's" is
        // kept.
        assertEquals("[Bicycle, repairs, Tomorrow's, plans]", temporaryWords().toString());
    }

    @Test
    public void gmailReportsNoSentMailAndARefusedToken() throws Exception {
        MainActivity main = launchMain();
        clickEntry(main, R.string.title_importFromGmail);
        // With the mail folder empty, the import reports no sent mail.
        waitForToast(context.getString(R.string.noSentMails));

        addSentMail("1.eml", "Tue, 15 Dec 2026 09:00:00 +0000", "Bicycle repairs");
        // Caching a token the server refuses makes the next import fail with the mail-download
        // error and add no words.
        android.accounts.AccountManager.get(context).setAuthToken(new android.accounts.Account(Host.GOOGLE_ACCOUNT, "com.google"),
                "oauth2:https://mail.google.com/", "expired-token");
        clickEntry(main, R.string.title_importFromGmail);
        waitForToast(context.getString(R.string.errorOnDownloadingMails));
        assertEquals(0, temporaryWords().size());
    }

    @Test
    public void facebookLogsInOnceThenTheNextStartRestoresTheSessionUntilDisconnected() throws Exception {
        Host.graph.addPost(DictionaryUtils.monthsAgoTimestamp(1), "Sailing trip photos");
        // Setting this property lets the Facebook log-in succeed with Host's token.
        System.setProperty("facebook.login.token", Host.FACEBOOK_TOKEN);
        clickEntry(launchMain(), R.string.title_importFromFacebook);
        assertOpensWordsToImport();
        assertEquals("[Sailing, trip, photos]", temporaryWords().toString());
        // The log-in must leave its token in the facebook-session preferences.
        assertEquals(Host.FACEBOOK_TOKEN, context.getSharedPreferences("facebook-session", 0).getString("access_token", null));

        // no log-in is possible now: the stored session alone lets the next start import
        System.clearProperty("facebook.login.token");
        // Each later post uses a larger offset, so it is newer than everything imported before.
        Host.graph.addPost(DictionaryUtils.monthsAgoTimestamp(0) + 60, "Harbour sunset");
        clickEntry(launchMain(), R.string.title_importFromFacebook);
        assertOpensWordsToImport();
        assertTrue(temporaryWords().contains("Harbour"));

        Preferences settings = Host.launch(new Intent(context, Preferences.class));
        Preference disconnect = settings.findPreference("disconnectFacebook");
        assertTrue(disconnect.isEnabled());
        // The click listener is called directly, and the confirmation dialog's positive button
        // clears the stored token.
        disconnect.getOnPreferenceClickListener().onPreferenceClick(disconnect);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(context.getSharedPreferences("facebook-session", 0).getString("access_token", null));

        Host.graph.addPost(DictionaryUtils.monthsAgoTimestamp(0) + 120, "Lighthouse");
        clickEntry(launchMain(), R.string.title_importFromFacebook);
        // No screen or toast signals the end here, so the test sleeps to let background work
        // finish before checking that nothing started.
        Thread.sleep(300);
        waitFor(() -> true);
        assertNull(nextStarted());
        assertFalse(temporaryWords().contains("Lighthouse"));
    }

    @Test
    public void aFacebookImportEndingWhileTheAppIsAwayLeadsToTheWordsOrBackToTheApp() throws Exception {
        context.getSharedPreferences("facebook-session", 0).edit().putString("access_token", Host.FACEBOOK_TOKEN).commit();
        Host.graph.addPost(DictionaryUtils.monthsAgoTimestamp(1), "Sailing");
        prefs.edit().putBoolean("welcomeShowed", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first pass finds one new word, and its notification leads to the word screen; the
        // second finds nothing new and leads back to MainActivity.
        for (String expected : new String[] { "New words learned: 1", "No new words to import" }) {
            clickEntry(controller.get(), R.string.title_importFromFacebook);
            // Pausing right after the click clears the running flag, so the import ends with a
            // notification instead of a screen.
            controller.pause();
            waitFor(() -> expected.equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()));
            Intent target = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
            assertEquals(expected.startsWith("New") ? WordsToImport_Activity.class.getName() : MainActivity.class.getName(),
                    target.getComponent().getClassName());
            // Resuming sets the running flag again before the next click.
            controller.resume();
        }
    }

    @Test
    public void facebookReportsAnUnreachableGraph() throws Exception {
        context.getSharedPreferences("facebook-session", 0).edit().putString("access_token", Host.FACEBOOK_TOKEN).commit();
        String graph = System.getProperty("facebook.graph.url");
        // Port 1 on the loopback address refuses connections, so the Graph request fails.
        System.setProperty("facebook.graph.url", "http://127.0.0.1:1/");
        try {
            clickEntry(launchMain(), R.string.title_importFromFacebook);
            waitForToast(context.getString(R.string.errorOnDownloadingFbStatuses));
        } finally {
            // Restores the previous URL so that later tests reach Host's Graph service again.
            System.setProperty("facebook.graph.url", graph);
        }
    }
}
