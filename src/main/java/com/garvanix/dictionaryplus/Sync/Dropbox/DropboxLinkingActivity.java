/*
 * Lets the user link or unlink the Dropbox account used for sync. onCreate enables only the button
 * that matches the current link state. The link button starts the Dropbox link flow with request
 * code 0. onActivityResult handles that code: it saves "Dropbox" under syncActivatedLabel, sets
 * FullSyncToDoLabel, schedules the periodic sync alarm and finishes. The unlink button acts only
 * when a fresh SyncManager reports isAvailable as false; it then calls sync, drops the local
 * datastore cache, runs UserDictionaryHelper.syncWithDropbox, unlinks the account and removes
 * syncActivatedLabel.
 */
package com.garvanix.dictionaryplus.Sync.Dropbox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxDatastoreManager;
import com.dropbox.sync.android.DbxException;
import com.garvanix.dictionaryplus.DictionaryUtils;
import com.garvanix.dictionaryplus.R;
import com.garvanix.dictionaryplus.Sync.SyncManager;
import com.garvanix.dictionaryplus.UserDictionaryHelper;

import java.util.Calendar;

public class DropboxLinkingActivity extends Activity {

	/**
	 * Set in onCreate and read by both click handlers and by onActivityResult.
	 */
	private DbxAccountManager dbxAccountManager;
	private SharedPreferences preferences;
	private Button linkButton, unlinkButton; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        /* Gets the Dropbox account manager for the app's key and secret.
         * It is also used to check if an account is already linked,
         * enabling only the matching button.
         */
        setContentView(R.layout.dropboxlinkingactivity_layout);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        linkButton =  (Button) findViewById(R.id.linkDropbox_button);
        unlinkButton = (Button) findViewById(R.id.unlinkDropbox_button);
        dbxAccountManager = DbxAccountManager.getInstance(getApplicationContext(), "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        // Exactly one of the two buttons stays enabled, so a linked account can only be unlinked
        // and an unlinked one only linked; each handler flips them when it succeeds.
        if (!dbxAccountManager.hasLinkedAccount()) {
        	unlinkButton.setEnabled(false);
		} else {
			linkButton.setEnabled(false);
		}
        linkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				 // Request code 0 is the one onActivityResult checks; any other code would fall
				 // through to super and the link would never be recorded.
				 dbxAccountManager.startLink(DropboxLinkingActivity.this, 0);
			}
		});
        unlinkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SyncManager manager = new SyncManager(getApplicationContext());
				// When isAvailable returns true, nothing is changed and only the syncIsRunning
				// message is shown.
				if (!manager.isAvailable()) {
					manager.sync();
					
		            try {
		                DbxDatastoreManager datastoreManager = DbxDatastoreManager.forAccount(
		                            dbxAccountManager.getLinkedAccount());
		                // The default datastore's local copy is removed and its manager shut down
		                // before the account is unlinked, while getLinkedAccount still returns the
		                // account.
		                datastoreManager.uncacheDatastore(DbxDatastoreManager.DEFAULT_DATASTORE_ID);
		                datastoreManager.shutDown();
		                UserDictionaryHelper.syncWithDropbox(getApplicationContext());
		            } catch (DbxException.Unauthorized e) {
		                e.printStackTrace();
		            } catch (DbxException e) {
		                e.printStackTrace();
			        }
		            // This runs even when a DbxException was thrown above, because both catch
		            // blocks only print the stack trace.
		            dbxAccountManager.getLinkedAccount().unlink();
	    			preferences.edit().remove("syncActivatedLabel").commit();
					Toast.makeText(getApplicationContext(), getString(R.string.unlinkedSuccess), Toast.LENGTH_LONG).show();
					linkButton.setEnabled(true);
					unlinkButton.setEnabled(false);
					
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.syncIsRunning), Toast.LENGTH_LONG).show();
				}
			}
		});
        
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==0) {
			if (resultCode==Activity.RESULT_OK) {
				//Controllo se l'account è stato effettivamente linkato
				if (dbxAccountManager.getLinkedAccount().isLinked()) {
					// Each value is written with its own commit; syncActivatedLabel is the key the
					// unlink handler removes. If the account turns out not to be linked, none of
					// this runs, no message is shown and the activity stays open.
					preferences.edit().putString("syncActivatedLabel", "Dropbox").commit();
					preferences.edit().putBoolean("FullSyncToDoLabel", true).commit();
					linkButton.setEnabled(false);
					unlinkButton.setEnabled(true);
                    //Programmo il sync periodico
                    Calendar now = Calendar.getInstance();
                    // The period comes from syncFrequencyLabel, defaulting to "1"; with a period
                    // of P ms the alarm is scheduled with a first time of now+P and an interval of
                    // P.
                    long nextMilliSeconds = DictionaryUtils.getSyncPeriodMillis(preferences.getString("syncFrequencyLabel", "1"));
                    DictionaryUtils.scheduleSyncAlarm(this, now.getTimeInMillis()+nextMilliSeconds, nextMilliSeconds);
					Toast.makeText(getApplicationContext(), getString(R.string.successfullyLinkedDropbox), Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				// Any result other than RESULT_OK, such as the user backing out of the link flow,
				// shows the connection error and leaves the activity open.
				showConnectionError();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showConnectionError() {
		Toast.makeText(getApplicationContext(), getString(R.string.dropboxErrorConnection), Toast.LENGTH_LONG).show();
	}
}
