package com.garvanix.dictionaryplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.Calendar;

/** PREFERENCES APPLICATION
 * 
 * Account disconnections, import scheduling, languages and links
 * 
 */

public class Preferences extends PreferenceActivity {
	
	private Context prefContext;
	private SharedPreferences defaultSharedPrefs;
	private SharedPreferences facebookSessionPrefs;
	private Preference twitterDisconnectPref;
	private Preference facebookDisconnectPref;
	private Preference gmailDisconnectPref;
	private CheckBoxPreference schedulingImportPref;
	private Preference addLanguagesPref;
	private ListPreference schedulingFrequencyPref;
	private ListPreference smsBoxesPref;
	private DictionaryDatabase dictionaryManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// START
		addPreferencesFromResource(R.xml.preferences);
		
		// Kept so the anonymous listeners below can reach the activity, where this would mean the
		// listener.
		this.prefContext = this;

		// WORDS DB
		dictionaryManager = DictionaryDatabase.getInstance(this);

		// FIND PREFERENCES
		Preference googlePlusPref = findPreference("googleplus_page");
		Preference twitterPref = findPreference("twitter");
		Preference facebookPref = findPreference("facebook");
		Preference policyPref = findPreference("policy");
		
		smsBoxesPref = (ListPreference) findPreference("smsBoxes");
		// One shared listener serves several preferences and tells them apart by key.
		smsBoxesPref.setOnPreferenceChangeListener(changeListener);
		
		findPreference("activateScheduling").setOnPreferenceChangeListener(changeListener);
		
		schedulingImportPref = (CheckBoxPreference) findPreference("scheduleImport");
		schedulingImportPref.setOnPreferenceChangeListener(changeListener);
		
		schedulingFrequencyPref = (ListPreference) findPreference("schedulingFrequency");
		schedulingFrequencyPref.setOnPreferenceChangeListener(changeListener);
		
		twitterDisconnectPref = findPreference("disconnectTwitter");
		facebookDisconnectPref = findPreference("disconnectFacebook");
		gmailDisconnectPref = findPreference("disconnectGmail");

		addLanguagesPref =  findPreference("addLanguagesDictionaries");


		Preference premiumPref = findPreference("linkPremium");

		PreferenceCategory utilityCategory = (PreferenceCategory) findPreference("utility_category");
		// HIDE THE PREMIUM LINK
		if(DictionaryUtils.profilesChecked){
			// premiumPref still gets its click listener below, so it must stay non-null even when
			// removed here.
			utilityCategory.removePreference(premiumPref);
		}

		// REMOVE "enableIMELabel" BELOW MARSHMALLOW 6.0 (API 23)
		Preference enableIMEPreference = findPreference("enableIMELabel");

		// The shortcut to input method settings is offered only from API 23 up; below that the
		// entry is removed.
		if(DictionaryUtils.getSdkVersion() < Build.VERSION_CODES.M){
			utilityCategory.removePreference(enableIMEPreference);
		}else{
			// ABILITARE
			enableIMEPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
					return true;
				}
			});
		}


		// TWITTER/FACEBOOK/GMAIL CONNECTED?
		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// A disconnect entry is enabled only while its stored credential exists: Twitter's
		// accessToken, Gmail's lastGmailTimestamp, and Facebook's access_token in the separate
		// facebook-session file.
		if(!defaultSharedPrefs.contains("accessToken")) twitterDisconnectPref.setEnabled(false);
		if(!defaultSharedPrefs.contains("lastGmailTimestamp")) gmailDisconnectPref.setEnabled(false);

		facebookSessionPrefs = getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		if(!facebookSessionPrefs.contains("access_token")) facebookDisconnectPref.setEnabled(false);
		



		// TWITTER DISCONNECT
		final Activity act = this;
		twitterDisconnectPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act);
				dialogBuilder.setTitle(getString(R.string.disconnectTwitter_title));
				dialogBuilder.setMessage(getString(R.string.reallydisconnectTwitter));
				dialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clears the token and sync position, then marks Twitter as not selected
						// for sync; each edit is committed on its own.
						defaultSharedPrefs.edit().remove("accessToken").commit();
						defaultSharedPrefs.edit().remove("lastTweetID").commit();
						defaultSharedPrefs.edit().remove("lastTwitterTimestamp").commit();
						twitterDisconnectPref.setEnabled(false);
						defaultSharedPrefs.edit().putBoolean("TwitterSyncPref", false).commit();
					}
				});
				dialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				dialogBuilder.show(); 

				return true;
			}
		});

		// FACEBOOK DISCONNECT
		facebookDisconnectPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act);
				dialogBuilder.setTitle(getString(R.string.disconnectFacebook_title));
				dialogBuilder.setMessage(getString(R.string.reallydisconnectFacebook));
				dialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Facebook's session lives in its own preferences file, while its
						// timestamps and sync flag live in the default file.
						facebookSessionPrefs.edit().remove("access_token").commit();
						facebookSessionPrefs.edit().remove("expires_in").commit();
						defaultSharedPrefs.edit().remove("facebookSinceTimestamp").commit();
						defaultSharedPrefs.edit().remove("facebookMessagesSinceTimestamp").commit();
						facebookDisconnectPref.setEnabled(false);
						defaultSharedPrefs.edit().putBoolean("FacebookSyncPref", false).commit();
					}
				});
				dialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				dialogBuilder.show(); 

				return true;
			}
		});

		// GMAIL DISCONNECT
		gmailDisconnectPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(act);
				dialogBuilder.setTitle(getString(R.string.disconnectGmail_title));
				dialogBuilder.setMessage(getString(R.string.reallydisconnectGmail));
				dialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Gmail has no token here; removing lastGmailTimestamp alone is what marks
						// it as disconnected.
						defaultSharedPrefs.edit().remove("lastGmailTimestamp").commit();
						gmailDisconnectPref.setEnabled(false);
						defaultSharedPrefs.edit().putBoolean("GmailSyncPref", false).commit();
					}
				});
				dialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				dialogBuilder.show(); 

				return true;
			}
		});
		
		
		// GO PREMIUM button
		premiumPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                    Intent goToPlayStoreIntent = new Intent(
                            Intent.ACTION_VIEW);
                    goToPlayStoreIntent
                            .setData(Uri
                                    .parse("market://details?id=com.example.dictionaryplus"));
                    startActivity(goToPlayStoreIntent);
                    return true;
            }
		});
		
		// GOOGLE+ button
		googlePlusPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                    Uri uri = Uri.parse("https://plus.google.com/b/000000000000000000000/000000000000000000000/posts");
                    Intent linkIntent = new Intent(
                            Intent.ACTION_VIEW, uri);
                    startActivity(linkIntent);
                    return true;
            }
		});

		// TWITTER button
		twitterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("http://twitter.com/#!/exampledev");
				Intent linkIntent = new Intent(
						Intent.ACTION_VIEW, uri);
				startActivity(linkIntent);
				return true;
			}
		});

		// FACEBOOK button
		facebookPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("http://www.facebook.com/ExampleDictionaryApp");
				Intent linkIntent = new Intent(
						Intent.ACTION_VIEW, uri);
				startActivity(linkIntent);
				return true;
			}
		});

		// POLICY_UDP button
		policyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("http://www.developer.example/policies/policy_udp.html");
				Intent linkIntent = new Intent(
						Intent.ACTION_VIEW, uri);
				startActivity(linkIntent);
				return true;
			}
		});


		// ADD LANGUAGE DICTIONARIES BUTTON CLICK
		addLanguagesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// At most three languages; at exactly three the welcome flow is not opened.
				if (dictionaryManager.countSavedLanguages() == 3) {
					Toast.makeText(act, getString(R.string.noMoreThan3Languages), Toast.LENGTH_SHORT).show();
				} else {
					DictionaryUtils.openWelcome(act);
				}
				return true;
			}
		});


	}

	
	/**
	 * Refreshes summaries on every resume, since languages may have been added in the welcome flow
	 * meanwhile.
	 */
	@Override
	protected void onResume() {
		
		// USER LANGUAGES UPDATE
		String[] savedLanguages = dictionaryManager.loadLanguages();
		int arraySize = savedLanguages.length;

		// With no saved languages the summary keeps its value from the XML.
		if (arraySize > 0) {
			String languageNames = DictionaryUtils.displayNameFromLocale(savedLanguages[0]);
			for(int h = 1; h < arraySize; h++){
				// Names are joined with ", "; three locales give "A, B, C".
				languageNames = languageNames + ", " + DictionaryUtils.displayNameFromLocale(savedLanguages[h]);
			}
			addLanguagesPref.setSummary(getString(R.string.installed) + ": " + languageNames);
		}
		
		//UPDATE SUMMARIES				
		schedulingFrequencyPref.setSummary(schedulingFrequencyPref.getEntry());	
		smsBoxesPref.setSummary(smsBoxesPref.getEntry());
		
		// The superclass is called last, after the summaries are set.
		super.onResume();
	}


	/** LISTENER FOR CHANGES IN THE FOLLOWING PREFERENCES:
	 * 
	 * activateScheduling: show a toast, cancel the alarm when turned off
	 * scheduleImport: ask which sources to import from and schedule a repeating alarm
	 * schedulingFrequency: change the parameter of the start alarm service
	 * smsBoxes: update summary according to current import box 
	 */

	private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
		// Always returns true, so every new value is saved, including a scheduleImport that the
		// dialog later reverts.
		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {

			// SCHEDULING ACTIVATION
			if ( pref.getKey().equals("activateScheduling") ) {
				// Checkbox values arrive as Boolean, so true is autoboxed for the comparison.
				if ( newValue.equals(true) ) {
					Toast.makeText(pref.getContext(), getString(R.string.schedulingActivated), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(pref.getContext(), getString(R.string.schedulingDeleted), Toast.LENGTH_SHORT).show();
					DictionaryUtils.cancelAlarm(Preferences.this);
				}

				// SMS INBOX      	      
			} else if ( pref.getKey().equals("smsBoxes") ) {
				if ( newValue.toString().equals("sent") )
					pref.setSummary(R.string.sentMessages);
				else if ( newValue.toString().equals("inbox") )
					pref.setSummary(R.string.receivedMessages);
				else if ( newValue.toString().equals("") )
					pref.setSummary(R.string.allMessages);


				// START IMPORT ALARM-SERVICE
			} else if ( pref.getKey().equals("scheduleImport") ) {
				if ( newValue.equals(true) ){

					// SHOW A POPUP ASKING WHICH SOURCES TO IMPORT FROM
					LayoutInflater layoutInflater = LayoutInflater.from(prefContext);
					View alertView = layoutInflater.inflate(R.layout.select_sources_prompt, null);
					final CheckBox messagesCB = (CheckBox) alertView.findViewById(R.id.messages_checkbox_prompt);
					final CheckBox twitterCB = (CheckBox) alertView.findViewById(R.id.twitter_checkbox_prompt);
					final CheckBox gmailCB = (CheckBox) alertView.findViewById(R.id.gmail_checkbox_prompt);
					final CheckBox facebookCB = (CheckBox) alertView.findViewById(R.id.facebook_checkbox_prompt);

					// Sources without a stored credential are disabled, and a hint is shown if any
					// were.
					boolean disabledCheckboxes = false;
					if(!defaultSharedPrefs.contains("accessToken")){
						twitterCB.setEnabled(false);
						disabledCheckboxes = true;
					}

					if(!facebookSessionPrefs.contains("access_token")){
						facebookCB.setEnabled(false);
						disabledCheckboxes = true;
					}

					if(!defaultSharedPrefs.contains("lastGmailTimestamp")){
						gmailCB.setEnabled(false);
						disabledCheckboxes = true;
					}

					if(disabledCheckboxes)
						alertView.findViewById(R.id.enableSourcesTextView).setVisibility(View.VISIBLE);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(prefContext);
					alertDialogBuilder.setView(alertView);
					alertDialogBuilder.setTitle(getString(R.string.selectSources));
					alertDialogBuilder
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,int id) {
											defaultSharedPrefs.edit().putBoolean("MessagesSyncPref", messagesCB.isChecked()).commit();
											defaultSharedPrefs.edit().putBoolean("TwitterSyncPref", twitterCB.isChecked()).commit();
											defaultSharedPrefs.edit().putBoolean("GmailSyncPref", gmailCB.isChecked()).commit();
											defaultSharedPrefs.edit().putBoolean("FacebookSyncPref", facebookCB.isChecked()).commit();

											Calendar Initialcalendar = Calendar.getInstance();
											// Falls back to frequency "1" when unset. The first
											// import runs one interval from now and then repeats
											// at that interval; with a weekly interval, the first
											// import is a week after confirming.
											long additionalTimeMillis = DictionaryUtils.getFrequencyMillis(defaultSharedPrefs.getString("schedulingFrequency", "1"));
											long initialTimeMillis = Initialcalendar.getTimeInMillis() + additionalTimeMillis; // start on...
											
											DictionaryUtils.scheduleRepeatingAlarm(prefContext, initialTimeMillis, additionalTimeMillis);
										}
									});
					alertDialogBuilder.setNegativeButton(getString(R.string.cancel), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The change was already accepted, so declining must uncheck
									// the box explicitly.
									schedulingImportPref.setChecked(false);
								}
							});

					// The back key or a tap outside also reverts the checkbox, like the cancel
					// button.
					alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							schedulingImportPref.setChecked(false);
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();

					alertDialog.show();

				} else {
					// Turning the checkbox off cancels the repeating import alarm.
					DictionaryUtils.cancelReceiverAlarm(prefContext);
				}

				// SCHEDULING FREQUENCY
			} else if ( pref.getKey().equals("schedulingFrequency") ) {

				// Uses newValue because the stored preference is not yet updated while this
				// listener runs.
				long additionalTimeMillis = DictionaryUtils.getFrequencyMillis(newValue.toString());

				if ( newValue.toString().equals("0") ) //Every day
					pref.setSummary(R.string.daily);
				else if ( newValue.toString().equals("1") ) //Every week
					pref.setSummary(R.string.weekly);
				else if ( newValue.toString().equals("2") ) //Every two weeks
					pref.setSummary(R.string.bi_weekly);
				else if ( newValue.toString().equals("3") ) //Every month
					pref.setSummary(R.string.monthly);

				// RESCHEDULE THE ALARM WITH THE NEW FREQUENCY
				DictionaryUtils.cancelReceiverAlarm(prefContext);
				Calendar Initialcalendar = Calendar.getInstance();
				long initialTimeMillis = Initialcalendar.getTimeInMillis() + additionalTimeMillis; // start on...			
				DictionaryUtils.scheduleRepeatingAlarm(prefContext, initialTimeMillis, additionalTimeMillis);
			}


			return true;
		}
	};


}
