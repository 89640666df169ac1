/*
 * The Android system's and the servers' side of a run in Robolectric: starts the loopback
 * stand-in servers once per process, registers the providers Robolectric lacks, adds the
 * device's Google account, and launches activities the way the system resolves their intents.
 */
package com.garvanix.dictionaryplus.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    public static final String GOOGLE_ACCOUNT = "user@gmail.example";
    public static final String GOOGLE_TOKEN = "google-oauth2-token";
    public static final String FACEBOOK_TOKEN = "facebook-access-token";

    /** Word files (<lang>.txt) of the word-list server, and the sent mail (.eml) of the IMAP server. */
    public static Path wordFiles;
    public static Path sentMail;
    public static WordListServer wordLists;
    public static TwitterServer twitter;
    public static GraphServer graph;
    public static ImapServer imap;

    private Host() {
    }

    public static synchronized void startServers() throws IOException {
        if (twitter != null)
            return;
        Path data = Files.createTempDirectory("host-data");
        wordFiles = Files.createDirectories(data.resolve("wordlists"));
        sentMail = Files.createDirectories(data.resolve("sent-mail"));
        wordLists = new WordListServer(wordFiles);
        twitter = new TwitterServer();
        graph = new GraphServer(FACEBOOK_TOKEN);
        imap = new ImapServer(sentMail, GOOGLE_ACCOUNT, GOOGLE_TOKEN);
    }

    /** Everything a run needs from the host: servers, providers and the Google account. */
    public static void start() throws IOException {
        startServers();
        Robolectric.setupContentProvider(UserDictionaryProvider.class, "user_dictionary");
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account(GOOGLE_ACCOUNT, "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        AccountManager.get(context).setAuthToken(account, "oauth2:https://mail.google.com/", GOOGLE_TOKEN);
    }

    /** Resolves the intent through the manifest and brings the activity up to resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<T> activity = (Class<T>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}
