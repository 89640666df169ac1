package com.garvanix.dictionaryplus.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.garvanix.dictionaryplus.DictionaryUtils;
import com.garvanix.dictionaryplus.R;
import com.garvanix.dictionaryplus.DictionaryDatabase;

import java.util.Calendar;

/**
 * Respnsible for managing Application's preferences
 */

public class Preferences extends PreferenceActivity {

    private ListPreference smsBoxesPreference;
    private CheckBoxPreference scheduleImportPreference;
    private ListPreference frequencyPreference;
    private Preference disconnectTwitterPreference;
    private Preference disconnectFacebookPreference;
    private Preference disconnectGmailPreference;
    private Preference addLanguagesPreference;
    private Context context;
    //shared preferences with Twitter access token
    private SharedPreferences defaultPreferences;
	//Facebook preferences with Facebook Session
    private SharedPreferences facebookSessionPreferences;
    private DictionaryDatabase languageStore;


    /**
     * Wires every entry. Disconnect entries start enabled only when the stored credential for that
     * service exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        context = this;

        languageStore = DictionaryDatabase.getInstance(this);

        Preference googlePageLabel = findPreference("googleplus_page");
        Preference twitterLabel = findPreference("twitter");
        Preference facebookLabel = findPreference("facebook");
	 	Preference privacyPolicyLabel = findPreference("policy");
	 	
	 	smsBoxesPreference = (ListPreference)findPreference("smsBoxes");
	 	smsBoxesPreference.setOnPreferenceChangeListener(preferenceChangeListener);

		scheduleImportPreference = (CheckBoxPreference)findPreference("scheduleImport");
		scheduleImportPreference.setOnPreferenceChangeListener(preferenceChangeListener);
		frequencyPreference = (ListPreference)findPreference("schedulingFrequency");
		frequencyPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        disconnectTwitterPreference = findPreference("disconnectTwitter");
        disconnectFacebookPreference = findPreference("disconnectFacebook");
        disconnectGmailPreference = findPreference("disconnectGmail");
        addLanguagesPreference = findPreference("addLanguagesDictionaries");

        PreferenceCategory utilitiesCategory = (PreferenceCategory) findPreference("utility_category");

        final Preference enableIME = findPreference("enableIMELabel");

        // Below API 23 the input-method entry is removed from its category, so its click listener
        // is attached only from 23 on.
        if (DictionaryUtils.getSdkVersion() < Build.VERSION_CODES.M){
            utilitiesCategory.removePreference(enableIME);
        }
        else {

            enableIME.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS));
                    return true;
                }
            });
        }

        //DISCONNECT SERVICES IF NEEDED (if the shared preferences containing the token for a service is present,the entry is enabled)

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The Twitter token is in the default preferences, while the Facebook token is in the
        // separate "facebook-session" file checked below.
        if (!defaultPreferences.contains("accessToken")){ //questa stringa indica che l'utente si è effettivamente loggato con Twitter e dunque ha un access token valido
            disconnectTwitterPreference.setEnabled(false);
        }
        //Gmail login check
        if ( !defaultPreferences.contains("lastGmailTimestamp") && !defaultPreferences.contains("userEmailDataStructureLabel")){
            disconnectGmailPreference.setEnabled(false);
        }

        //FACEBOOK LOGIN CHECK IN FACEBOOK-SESSION SHARED PREFERENCES

        facebookSessionPreferences = getSharedPreferences("facebook-session", Context.MODE_PRIVATE);

        if (!facebookSessionPreferences.contains("access_token")){
            disconnectFacebookPreference.setEnabled(false);
        }

        //ONCLICKLISTENERS FOR DISCONNECT ENTRIES

        final Preferences preferences = this;

        disconnectTwitterPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(preferences);
                alertBuilder.setTitle(getString(R.string.disconnectTwitter_title));
                alertBuilder.setMessage(getString(R.string.reallydisconnectTwitter));
                alertBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each key is removed with its own synchronous commit, so every removal is
                        // written before the next step runs.
                        defaultPreferences.edit().remove("accessToken").commit();
                        defaultPreferences.edit().remove("lastTweetID").commit(); //grazie a questi due remove NON PUO' RIMANERE IN POSSESSO DEL TOKEN UNA VOLTA CHE L'ENTRY E' STATA DISABILITATA
                        defaultPreferences.edit().remove("lastTwitterTimestamp").commit();
                        // Disabling the entry and clearing TwitterSyncPref keep the sync choice
                        // from outliving the removed token.
                        disconnectTwitterPreference.setEnabled(false); //disabilito l'entry essendo che un logout è stato appena effettuato
                        defaultPreferences.edit().putBoolean("TwitterSyncPref", false).commit(); //disabilito la spunta di twitter tra le preferences visto che l'utente sta interrompendo l'utilizzo dei tweets
                    }
                });
                alertBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertBuilder.show();

                return true;
            }
        });

        disconnectFacebookPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(preferences);
                alertBuilder.setTitle(getString(R.string.disconnectFacebook_title));
                alertBuilder.setMessage(getString(R.string.reallydisconnectFacebook));
                alertBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        // Removes the token from the session file, while the fetch timestamps live
                        // in the default preferences; both files must be cleared.
                        facebookSessionPreferences.edit().remove("access_token").commit();
                        facebookSessionPreferences.edit().remove("expires_in").commit();
                        defaultPreferences.edit().remove("facebookSinceTimestamp").commit(); //grazie a questi due remove NON PUO' RIMANERE IN POSSESSO DEL TOKEN UNA VOLTA CHE L'ENTRY E' STATA DISABILITATA - rimuovo dunque anche i timestamp dell'ultimo status o messaggio ottenuto
                        defaultPreferences.edit().remove("facebookMessagesSinceTimestamp").commit();

                        disconnectFacebookPreference.setEnabled(false); //disabilito l'entry essendo che un logout è stato appena effettuato
                        defaultPreferences.edit().putBoolean("FacebookSyncPref", false).commit(); //disabilito la spunta the gestisce facebook come servizio da cui recuperare le parole quando l'utente si flagga su chiudi sessione
                    }
                });
                alertBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertBuilder.show();
                return true;
            }
        });

        disconnectGmailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(preferences);
                alertBuilder.setTitle(getString(R.string.disconnectGmail_title));
                alertBuilder.setMessage(getString(R.string.reallydisconnectGmail));
                alertBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Here apply() is used, so the writes are asynchronous, unlike the
                        // commit() calls in the other two disconnects.
                        defaultPreferences.edit().remove("userEmailDataStructureLabel").apply();//rimuovo che la email nei gmail accounts
                        defaultPreferences.edit().remove("lastGmailTimestamp").apply(); //grazie a questi due remove NON PUO' RIMANERE IN POSSESSO DEL TOKEN UNA VOLTA CHE L'ENTRY E' STATA DISABILITATA
                        disconnectGmailPreference.setEnabled(false); //disabilito l'entry essendo che un logout è stato appena effettuato
                        defaultPreferences.edit().putBoolean("GmailSyncPref", false).apply(); //disabilito la spunta the gestisce gmail come servizio da cui recuperare le parole quando l'utente si flagga su chiudi sessione
                    }
                });
                alertBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alertBuilder.show();

                return true;
            }
        });

	 	googlePageLabel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {

                Uri uri = Uri.parse("https://plus.google.com/b/000000000000000000000/000000000000000000000/posts");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

                return true;
            }
			
		});

	 	twitterLabel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {

                Uri uri = Uri.parse("http://twitter.com/#!/exampledev");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        });

	 	facebookLabel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {

                Uri uri = Uri.parse("http://www.facebook.com/exampleapp");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }

        });

        privacyPolicyLabel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {

                Uri uri = Uri.parse("http://www.developer.example/policies/policy_udp.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }

        });

        addLanguagesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {

                // At most 3 languages can be held in the store; at the cap only a toast is shown
                // and nothing is added.
                if (languageStore.countSavedLanguages() == 3 ) //quota 3 lingue max nello store raggiunta
                    Toast.makeText(preferences, getString(R.string.noMoreThan3Languages), Toast.LENGTH_SHORT).show();
                else
                    DictionaryUtils.openWelcome(preferences);

                return true;

            }

        });


    }





    /**
     * Warns the user when the permission to read SMS has been denied
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 114 must match the request code passed when the messages checkbox asks for READ_SMS.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 114: {

                // An empty grantResults array, as when the request is interrupted, is treated the
                // same as a denial.
                if (! (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ){
                    Toast.makeText(context, getString(R.string.readSMSPermissionNotGranted) + ".\n" + getString(R.string.notAbleReadSource), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shared by smsBoxes, scheduleImport and schedulingFrequency. It runs before the new value is
     * stored, and it always returns true, so the change is always persisted.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            if (preference.getKey().equals("activateScheduling")) {
                if (newValue.equals(true))
                    Toast.makeText(preference.getContext(), getString(R.string.schedulingActivated), Toast.LENGTH_SHORT).show();
                else { //il controllo false dello switch è stato selezionato

                    Toast.makeText(preference.getContext(), getString(R.string.schedulingDeleted), Toast.LENGTH_SHORT).show();
                    DictionaryUtils.cancelAlarm(Preferences.this);
                }
            } else {

                if (preference.getKey().equals("smsBoxes")) {


                    // An empty string selects all messages. Any other value leaves the summary as
                    // it was.
                    if (newValue.toString().equals("sent"))
                        preference.setSummary(R.string.sentMessages);
                    else if (newValue.toString().equals("inbox"))
                        preference.setSummary(R.string.receivedMessages);
                    else if (newValue.toString().equals(""))
                        preference.setSummary(R.string.allMessages);


                }

                else {

                    if (preference.getKey().equals("scheduleImport")) {
                        // Turning the schedule on opens a source picker. The alarm is created only
                        // when the user confirms.
                        if (newValue.equals(true)){

                            LayoutInflater inflater = LayoutInflater.from(context);

                            View dialogView = inflater.inflate(R.layout.select_sources_prompt, null);

                            //a seconda di quali servizi l'utente si è loggato oncheckedchanges verranno attivati

                            final CheckBox messagesCheckBox = (CheckBox)dialogView.findViewById(R.id.messages_checkbox_prompt);
                            final CheckBox twitterCheckBox = (CheckBox)dialogView.findViewById(R.id.twitter_checkbox_prompt);
                            final CheckBox gmailCheckBox = (CheckBox)dialogView.findViewById(R.id.gmail_checkbox_prompt);
                            final CheckBox facebookCheckBox = (CheckBox)dialogView.findViewById(R.id.facebook_checkbox_prompt);

                            boolean enableSourcesLabelVisibilityFlag = false; //tiene in considerazione il fatto che il label è da mostrare o no

                            // 1) MESSAGGI

                            if (!DictionaryUtils.hasReadSmsPermission(context))
                                messagesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView,
                                                                 boolean isChecked) {
                                        if (isChecked)
                                            DictionaryUtils.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_SMS}, 114);
                                    }
                                });

                            //GMAIL, FACEBOOK E TWITTER

                            if (!defaultPreferences.contains("accessToken")){ //questa stringa indica che l'utente si è effettivamente loggato con Twitter e dunque ha un access token valido
                                twitterCheckBox.setEnabled(false);
                                enableSourcesLabelVisibilityFlag = true;
                            }
                            if (!facebookSessionPreferences.contains("access_token")){
                                facebookCheckBox.setEnabled(false);
                                enableSourcesLabelVisibilityFlag = true;
                            }
                            // Unlike the Gmail disconnect entry, only lastGmailTimestamp counts as
                            // logged in here.
                            if ( !defaultPreferences.contains("lastGmailTimestamp")){
                                gmailCheckBox.setEnabled(false);
                                enableSourcesLabelVisibilityFlag = true;
                            }
                            // The hint is shown if at least one of the three sources has no login.
                            if (enableSourcesLabelVisibilityFlag)
                                dialogView.findViewById(R.id.enableSourcesTextView).setVisibility(View.VISIBLE);

                            //create an alert dialog

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder.setView(dialogView);
                            alertDialogBuilder.setTitle(getString(R.string.selectSources));
                            alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                   // Permission is checked again on OK because the request made
                                   // when the box was ticked may have been denied.
                                   // An unticked box turns the messages source off.
                                   if (messagesCheckBox.isChecked()){
                                       if (DictionaryUtils.hasReadSmsPermission(context))
                                           defaultPreferences.edit().putBoolean("MessagesSyncPref", messagesCheckBox.isChecked()).apply();
                                       else
                                           Toast.makeText(context, getString(R.string.readSMSPermissionNotGranted) + ".\n" + getString(R.string.notAbleReadSource), Toast.LENGTH_LONG).show();
                                   } else
                                       defaultPreferences.edit().putBoolean("MessagesSyncPref", false).apply();

                                    //IN TUTTI I CASI PONGO LE PREFERENCES SIAMO EFFETTUATI O MENO IL LOGIN CON TALE SERVIZIO
                                    //QUALUNQUE SIA IL VALORE DEL FLAG IL LABEL VERRA MOSTRATO O NASCOSTO E LE PREFERENCES ASSOCIATE CON TALE SERVIZIO SCRITTE

                                    defaultPreferences.edit().putBoolean("TwitterSyncPref", twitterCheckBox.isChecked()).apply();
                                    defaultPreferences.edit().putBoolean("GmailSyncPref", gmailCheckBox.isChecked()).apply();
                                    defaultPreferences.edit().putBoolean("FacebookSyncPref", facebookCheckBox.isChecked()).apply();

                                    Calendar c = Calendar.getInstance();

                                    // schedulingFrequency is read from storage, which is safe
                                    // because it is not the preference changing here. "1" is the
                                    // fallback.
                                    final String freqStringID = defaultPreferences.getString("schedulingFrequency", "1"); //1 would be assigned to default 'weekly' frequency )
                                    long frequencyMS = DictionaryUtils.getFrequencyMillis(freqStringID);
                                    long importingWhenMS = c.getTimeInMillis();
                                    //voglio che dopo X millisecondi l'alarm specificato sia aperto e operato

                                    importingWhenMS += frequencyMS;
                                    DictionaryUtils.scheduleRepeatingAlarm(context, importingWhenMS, frequencyMS); //crea la nuova schedule con il service specificato
                                }
                            });
                            alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Returning true has already stored scheduleImport as checked.
                                    // Unchecking here keeps the box from showing on when no alarm
                                    // was made. setChecked does not call this listener again.
                                    scheduleImportPreference.setChecked(false);
                                }
                            });
                            // A back press or outside tap dismisses without either button, so the
                            // box is unchecked here as well.
                            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    scheduleImportPreference.setChecked(false);
                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                        else{
                            // Turning the schedule off only cancels the alarm. The stored source
                            // flags are kept.
                            DictionaryUtils.cancelReceiverAlarm(context);
                        }
                    }
                    else if (preference.getKey().equals("schedulingFrequency")) {

                        // newValue is used because the stored frequency still holds the old value
                        // at this point.
                        long frequencyMS = DictionaryUtils.getFrequencyMillis(newValue.toString());
                        if (newValue.toString().equals("0"))
                            preference.setSummary(R.string.daily);
                        else if (newValue.toString().equals("1"))
                            preference.setSummary(R.string.weekly);
                        else if (newValue.toString().equals("2"))
                            preference.setSummary(R.string.bi_weekly);
                        else if (newValue.toString().equals("3"))
                            preference.setSummary(R.string.monthly);


                        // ELIMINA E RICREA la schedule attuale visto che la frequenza è stata appena cambiata - alarm already present, deleting it ans re-creating a new one instead

                        DictionaryUtils.cancelReceiverAlarm(context);
                        Calendar c = Calendar.getInstance();
                        DictionaryUtils.scheduleRepeatingAlarm(context, c.getTimeInMillis() + frequencyMS, frequencyMS);

                    }
                }
            }

            return true;
        }
    };

    @Override
    protected void onResume() {

        // Rebuilt on every resume so the summary reflects languages added through
        // the welcome screen. With none installed, the summary from the XML stays.
        final String[] languageSources = languageStore.loadLanguages();
        final int numLangs = languageSources.length;

        if (numLangs > 0 ) {

            // Joins the names with ", ". For example, two languages give "Installed: A, B".
            String text = DictionaryUtils.displayNameFromLocale(languageSources[0]);
            for (int k = 1; k < numLangs; k++)
                text +=  ", " + DictionaryUtils.displayNameFromLocale(languageSources[k]);

            addLanguagesPreference.setSummary(getString(R.string.installed) + ": " + text);
        }

        // The change listener sets summaries only when a value changes, so the stored choice is
        // copied into the summary here.
        CharSequence setTo = frequencyPreference.getEntry();
        frequencyPreference.setSummary(setTo);
        setTo = smsBoxesPreference.getEntry();
        smsBoxesPreference.setSummary(setTo);
		super.onResume();
	}
	
}
