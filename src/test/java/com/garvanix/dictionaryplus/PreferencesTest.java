/*
 * Robolectric tests of the settings screen. Disconnecting an account clears its stored keys,
 * scheduling an import asks for sources in a dialog before it sets or cancels a repeating alarm,
 * the language entry opens the welcome screen or refuses a fourth language, and the other entries
 * start their pages. The helpers call the preference listeners directly instead of simulating
 * taps. change mirrors the framework by storing a value only when the listener accepts it. The
 * alarm is read from the shadow AlarmManager, and one test repeats the checks on the Preferences
 * class in the activities package, including the READ_SMS permission check.
 */
package com.garvanix.dictionaryplus;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.CheckBox;

import com.garvanix.dictionaryplus.Receivers.SchedulingReceiver;

import com.garvanix.dictionaryplus.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesTest extends AppTestCase {

    /**
     * Settings are reached through the main menu, as a user would reach them, and the started
     * intent is then run with Host.launch to get the live activity.
     */
    private PreferenceActivity openSettings() throws Exception {
        shadowOf(launchMain()).clickMenuItem(R.id.settings_menu);
        return Host.launch(nextStarted());
    }

    /**
     * A missing key or a missing click listener throws NullPointerException, which fails the test
     * at that key.
     */
    private static void click(PreferenceActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * As in the framework, a value is stored only when the change listener returns true, so a
     * refused change leaves the preference as it was. Only ListPreference and CheckBoxPreference
     * are handled, and any other type fails the cast.
     */
    private static void change(PreferenceActivity settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference)
                ((ListPreference) preference).setValue((String) value);
            else
                ((CheckBoxPreference) preference).setChecked((Boolean) value);
        }
    }

    /**
     * Returns null when nothing is scheduled, and the cancel checks rely on that.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** Ticks the given sources in the picker that scheduling opens, and confirms. */
    private static void pickSources(int... checkboxes) {
        // The picker must be the most recently shown dialog; an id missing from its layout causes
        // a NullPointerException.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int id : checkboxes)
            ((CheckBox) picker.findViewById(id)).setChecked(true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void disconnectingTwitterAndGmailForgetsTheirCredentials() throws Exception {
        // Seeds an access token and the last-import markers; no keys for disconnectFacebook are
        // stored, so that entry starts disabled.
        prefs.edit().putString("accessToken", "t").putLong("lastTweetID", 5).putLong("lastGmailTimestamp", 1).commit();
        PreferenceActivity settings = openSettings();
        assertFalse(settings.findPreference("disconnectFacebook").isEnabled());
        click(settings, "disconnectTwitter");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes both the token and the last-ID marker, and the entry then disables
        // itself.
        assertFalse(prefs.contains("accessToken") || prefs.contains("lastTweetID"));
        assertFalse(settings.findPreference("disconnectTwitter").isEnabled());
        click(settings, "disconnectGmail");
        // Declining keeps the stored timestamp; only the positive button makes the app forget it.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.contains("lastGmailTimestamp"));
        click(settings, "disconnectGmail");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("lastGmailTimestamp"));
    }

    @Test
    public void schedulingAskForSourcesThenRepeatsAtTheChosenFrequency() throws Exception {
        PreferenceActivity settings = openSettings();
        // The list's summary follows the chosen box value.
        change(settings, "smsBoxes", "inbox");
        assertEquals(context.getString(R.string.receivedMessages), settings.findPreference("smsBoxes").getSummary());

        // Turning scheduling on opens the source picker, where the twitter checkbox is disabled in
        // this test because no access token was seeded.
        change(settings, "scheduleImport", true);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(picker.findViewById(R.id.twitter_checkbox_prompt).isEnabled());
        pickSources(R.id.messages_checkbox_prompt);
        assertTrue(prefs.getBoolean("MessagesSyncPref", false));
        // With no frequency chosen yet, the interval equals getFrequencyMillis("1"), seven days.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm().interval);
        assertEquals(SchedulingReceiver.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());

        // A new frequency reschedules at once: "0" is daily, so the interval becomes one day.
        change(settings, "schedulingFrequency", "0");
        assertEquals(context.getString(R.string.daily), settings.findPreference("schedulingFrequency").getSummary());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm().interval);

        // Unchecking cancels the alarm, so none remains scheduled.
        change(settings, "scheduleImport", false);
        assertNull(alarm());

        // Cancelling the picker refuses the change, so the checkbox stays off and no alarm is set.
        change(settings, "scheduleImport", true);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBoxPreference) settings.findPreference("scheduleImport")).isChecked());
        assertNull(alarm());
    }

    @Test
    public void languagesAreAddedUpToThreeAndTheOtherEntriesOpenTheirPages() throws Exception {
        PreferenceActivity settings = openSettings();
        click(settings, "addLanguagesDictionaries");
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Once three languages are saved, the entry refuses with a toast and starts nothing.
        DictionaryDatabase.storeSavedLanguage("en");
        DictionaryDatabase.storeSavedLanguage("it");
        DictionaryDatabase.storeSavedLanguage("de");
        click(settings, "addLanguagesDictionaries");
        assertEquals(context.getString(R.string.noMoreThan3Languages), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // The remaining entries each start a page: the system input-method settings and a web page
        // given as the intent's data.
        click(settings, "enableIMELabel");
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextStarted().getAction());
        click(settings, "policy");
        assertEquals("http://www.developer.example/policies/policy_udp.html", nextStarted().getDataString());
    }

    @Test
    public void theOtherVersionsSettingsDisconnectAndPickSources() throws Exception {
        launchMain();
        prefs.edit().putString("accessToken", "t").commit();
        PreferenceActivity settings = Host.launch(new Intent(context, com.garvanix.dictionaryplus.activities.Preferences.class));
        click(settings, "disconnectTwitter");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("accessToken"));

        // without the SMS permission the messages source is refused
        change(settings, "scheduleImport", true);
        pickSources(R.id.messages_checkbox_prompt);
        assertFalse(prefs.getBoolean("MessagesSyncPref", false));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.readSMSPermissionNotGranted)));

        // With READ_SMS granted the same choice is accepted, and the alarm is set with the weekly
        // interval.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        change(settings, "scheduleImport", true);
        pickSources(R.id.messages_checkbox_prompt);
        assertTrue(prefs.getBoolean("MessagesSyncPref", false));
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm().interval);

        // Confirming with no box ticked turns the messages source off; the default of true means
        // the check also fails if the key is missing.
        change(settings, "scheduleImport", true);
        pickSources();
        assertFalse(prefs.getBoolean("MessagesSyncPref", true));
    }
}
