/*
 * End-to-end tests of the app's work away from the start screen: the repeating import alarm,
 * rescheduling at boot, network-change handling, Dropbox linking and syncing, and the input
 * method. Each test sets state the way the app itself would, through preferences, broadcasts or
 * settings taps. It then fires the alarm or broadcast and polls with waitFor until the
 * notification, alarm or started service appears.
 */
package com.garvanix.dictionaryplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Process;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxDatastoreManager;
import com.garvanix.dictionaryplus.Receivers.SchedulingReceiver;
import com.garvanix.dictionaryplus.Sync.Dropbox.DropboxLinkingActivity;
import com.garvanix.dictionaryplus.Sync.Dropbox.DropboxSyncManager;
import com.garvanix.dictionaryplus.Sync.SyncManager;
import com.garvanix.dictionaryplus.Sync.SyncService;
import com.garvanix.dictionaryplus.host.Host;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends AppTestCase {

    /**
     * Robolectric's view of the alarm manager, used to read and fire scheduled alarms.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The text of the first posted notification, or null when none has been posted.
     */
    private String notificationText() {
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return posted.isEmpty() ? null : shadowOf(posted.get(0)).getContentText().toString();
    }

    @Test
    public void theImportAlarmLearnsSilentlyFromTheChosenSourcesAndNotifies() throws Exception {
        // One new word source per importer: a sent SMS, a Facebook post with a stored session, a
        // tweet with stored Twitter tokens, and a sent mail for the Google account.
        addSms("sent", "Pottery class");
        context.getSharedPreferences("facebook-session", 0).edit().putString("access_token", Host.FACEBOOK_TOKEN).commit();
        Host.graph.addPost(DictionaryUtils.monthsAgoTimestamp(1), "Ceramics");
        Host.twitter.addTweet("Glazing");
        AccessToken access = twitterLogIn();
        prefs.edit().putString("accessToken", access.getToken()).putString("accessTokenSecret", access.getTokenSecret()).commit();
        Files.write(Host.sentMail.resolve("1.eml"), ("From: " + Host.GOOGLE_ACCOUNT + "\nDate: Tue, 15 Dec 2026 09:00:00 +0000\nContent-Type: text/plain\n\nKiln firing.\n").getBytes());
        // the cached Google token has expired: the import asks for a fresh one
        AccountManager.get(context).setAuthToken(new Account(Host.GOOGLE_ACCOUNT, "com.google"), "oauth2:https://mail.google.com/", "expired-token");
        // All four background sources are switched on, so the alarm must import from each one.
        prefs.edit().putBoolean("MessagesSyncPref", true).putBoolean("FacebookSyncPref", true)
                .putBoolean("TwitterSyncPref", true).putBoolean("GmailSyncPref", true).commit();
        // Launching runs MainActivity's onCreate setup, and finishing leaves no screen in front,
        // so the import runs silently and opens no word screen.
        launchMain().finish();
        DictionaryUtils.scheduleRepeatingAlarm(context, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY);

        // Sending the scheduled PendingIntent fires the alarm at once instead of waiting for its
        // time.
        alarms().peekNextScheduledAlarm().operation.send();
        // Six words in all: one from the tweet, one from the post, two from the SMS and two from
        // the mail.
        waitFor(() -> ("New words learned: 6").equals(notificationText()));
        // the receiver's thread closes the database after notifying
        shadowOf(((HandlerThread) getStatic(SchedulingReceiver.class, "worker")).getLooper()).idle();
        // The SMS words are lowercase while the others keep their case, and the list follows the
        // order Twitter, Facebook, SMS, Gmail.
        assertEquals("[Glazing, Ceramics, pottery, class, Kiln, firing]", temporaryWords().toString());
        assertNull(nextStarted());
        // the imports ran off the main thread, which keeps its priority
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
    }

    /** Logs in to the Twitter stand-in as the browser flow would, for the token the app stores. */
    private static AccessToken twitterLogIn() throws Exception {
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("key", "secret");
        RequestToken request = twitter.getOAuthRequestToken("wordslearner:///");
        HttpURLConnection page = (HttpURLConnection) new URL(request.getAuthenticationURL()).openConnection();
        // Redirects are not followed, so the callback URL with the verifier is read from the
        // Location header instead of being fetched.
        page.setInstanceFollowRedirects(false);
        return twitter.getOAuthAccessToken(request, Uri.parse(page.getHeaderField("Location")).getQueryParameter("oauth_verifier"));
    }

    @Test
    public void bootReschedulesTheImportAtTheSavedFrequency() throws Exception {
        // The saved frequency "2" must turn into a 14-day interval, and the alarm must target
        // SchedulingReceiver.
        prefs.edit().putBoolean("scheduleImport", true).putString("schedulingFrequency", "2").commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is handled through the main looper, so the alarm appears only after
        // polling.
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);
        assertEquals(14 * AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);
        assertEquals(SchedulingReceiver.class.getName(),
                shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aNetworkChangeNotifiesSynchronizingOnlyWhenActivated() throws Exception {
        // Before activation, a connectivity change must post nothing; waitFor(() -> true) only
        // idles the looper once.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        assertNull(notificationText());
        shadowOf(launchMain()).clickMenuItem(R.id.settings_menu);
        // The settings screen is launched from the intent that the menu item started.
        PreferenceActivity settings = Host.launch(nextStarted());
        tap(settings, "activateScheduling");
        assertEquals(context.getString(R.string.schedulingActivated), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("activateScheduling", false));
        // After activation, the same broadcast posts the synchronizing notification and starts
        // SyncService.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> context.getString(R.string.synchronizing).equals(notificationText()));
        assertEquals(SyncService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // An alarm is scheduled first so that the second tap, which deactivates scheduling, has
        // one to cancel.
        DictionaryUtils.scheduleRepeatingAlarm(context, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY);
        tap(settings, "activateScheduling");
        assertEquals(context.getString(R.string.schedulingDeleted), ShadowToast.getTextOfLatestToast());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    /** Taps the entry with that key in the settings list. */
    private static void tap(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        // Preferences are matched by identity against the adapter's items, and the click goes
        // through the list with no view.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == settings.findPreference(key))
                list.performItemClick(null, i, i);
    }

    @Test
    public void linkingDropboxSchedulesTheSyncAndUnlinkingEndsIt() throws Exception {
        shadowOf(launchMain()).clickMenuItem(R.id.settings_menu);
        PreferenceActivity settings = Host.launch(nextStarted());
        // The dropbox preference carries the intent that opens DropboxLinkingActivity; the same
        // intent is reused for the second launch below.
        Intent linking = settings.findPreference("dropbox").getIntent();
        DropboxLinkingActivity screen = Host.launch(linking);
        assertFalse(screen.findViewById(R.id.unlinkDropbox_button).isEnabled());
        screen.findViewById(R.id.linkDropbox_button).performClick();

        // The link button starts the authorization screen for a result; launching that screen and
        // passing its result code back completes the link.
        Intent auth = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity authScreen = Host.launch(auth);
        shadowOf(screen).receiveResult(auth, shadowOf(authScreen).getResultCode(), null);
        // A completed link stores the label, schedules a daily alarm that starts SyncService, and
        // finishes the linking screen.
        assertEquals("Dropbox", prefs.getString("syncActivatedLabel", null));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);
        assertEquals(SyncService.class.getName(), shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        screen = Host.launch(linking);
        // Unlinking removes the label and leaves no linked account.
        screen.findViewById(R.id.unlinkDropbox_button).performClick();
        assertNull(prefs.getString("syncActivatedLabel", null));
        assertFalse(DbxAccountManager.getInstance(context, "", "").hasLinkedAccount());
    }

    @Test
    public void anIncomingChangeStartsASyncThatTheServiceRunsThroughTheBackend() throws Exception {
        // with the account no longer linked, the backend has no datastore to close
        prefs.edit().putString("syncActivatedLabel", "Dropbox").commit();
        new SyncManager(context).sync();

        // Marks the account as linked before DropboxSyncManager is created, so the manager and the
        // datastore below belong to the linked account.
        context.getSharedPreferences("dbx-stand-in", 0).edit().putBoolean("linked", true).commit();
        DropboxSyncManager.getInstance(context);
        DbxDatastoreManager manager = DbxDatastoreManager.forAccount(DbxAccountManager.getInstance(context, "", "").getLinkedAccount());
        DbxDatastore datastore = manager.openOrCreateDatastore(DbxDatastoreManager.DEFAULT_DATASTORE_ID);

        // An incoming change must start SyncService with the normal sync type in its extra.
        datastore.deliverIncomingChange();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("typeSyncNormalIntent", sync.getStringExtra("typeSyncIntent"));

        // The service is created and started with flags 0 and start id 1, as a start request would
        // do.
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        // the sync closes the datastore: the next open is a new one
        waitFor(() -> {
            try {
                return manager.openOrCreateDatastore(DbxDatastoreManager.DEFAULT_DATASTORE_ID) != datastore;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theInputMethodIsDeclaredAndStarts() throws Exception {
        // Exactly one service may answer the input-method intent: UserDictionaryPlusIME, guarded
        // by BIND_INPUT_METHOD; creating it must not throw.
        List<ResolveInfo> methods = context.getPackageManager().queryIntentServices(new Intent("android.view.InputMethod"), 0);
        assertEquals(1, methods.size());
        assertEquals(UserDictionaryPlusIME.class.getName(), methods.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_INPUT_METHOD", methods.get(0).serviceInfo.permission);
        Robolectric.buildService(UserDictionaryPlusIME.class).create();
    }
}
