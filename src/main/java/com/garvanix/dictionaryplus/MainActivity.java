/*
 * Builds the start screen's fixed list of sections and entries, and dispatches clicks by comparing
 * each entry's title with the localized strings. onCreate must run first: it wires
 * DictionaryUtils' static hooks, sets the import limits, loads language data and creates the
 * database singleton that every import task receives. A Gmail import first fetches an OAuth2 token
 * through AccountManager, a Facebook import restores or obtains a session, and a Twitter import
 * keeps its task so the browser callback delivered by onNewIntent reaches it. onResume and onPause
 * keep DictionaryUtils' running flag in step with the activity being in front.
 */
package com.garvanix.dictionaryplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.garvanix.dictionaryplus.Receivers.SchedulingReceiver;
import com.garvanix.dictionaryplus.events.FacebookListener;
import com.garvanix.dictionaryplus.events.FacebookSessionManager;
import com.garvanix.dictionaryplus.events.ListenerRegistry;
import com.garvanix.dictionaryplus.twitter.FacebookImporter;
import com.garvanix.dictionaryplus.twitter.GmailImporter;
import com.garvanix.dictionaryplus.twitter.SmsImporter;
import com.garvanix.dictionaryplus.twitter.TwitterImportTask;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The start: the list of import sources and dictionary tools. The first run opens the language
 * welcome.
 */
public class MainActivity extends ListActivity {

	// The free version's import limits; nothing in the app raises them.
	private static int tweetImportLimit;
	private static int facebookImportLimit;
	private static int gmailImportLimit;

	/**
	 * The shared DictionaryDatabase instance, handed to every import task started from here.
	 */
	private DictionaryDatabase database;
	/**
	 * The same list the adapter shows, so a click position indexes it directly.
	 */
	private ArrayList<ListItem> items;
	/**
	 * Only the most recently started Twitter import; each click on that entry replaces it.
	 */
	private TwitterImportTask twitterImportTask;
	private Facebook facebook;

	public static int getTweetImportLimit() {
		return tweetImportLimit;
	}

	public static int getFacebookImportLimit() {
		return facebookImportLimit;
	}

	public static int getGmailImportLimit() {
		return gmailImportLimit;
	}

	/**
	 * Until this runs, the getters return 0, Java's default for a static int; onCreate calls it on
	 * every creation, before any entry can be clicked.
	 */
	public static void applyFreeLimits() {
		tweetImportLimit = 200;
		facebookImportLimit = 25;
		gmailImportLimit = 50;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DictionaryUtils.receiverClass = SchedulingReceiver.class;
		DictionaryUtils.alarmClass = MainActivity.class;
		applyFreeLimits();
		DictionaryUtils.loadLangProfile();
		UserDictionaryHelper.initDictionary(getApplicationContext());
		database = DictionaryDatabase.getInstance(this);

		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// One listener fills both registry roles and holds this activity's Facebook object, so
		// status changes act on the same session that importFromFacebook uses.
		FacebookListener facebookListener = new FacebookListener(getApplicationContext(), facebook);
		ListenerRegistry.addStatusListener(facebookListener);
		ListenerRegistry.addSubscriber(facebookListener);

		// Order matters: positions 0 and 5 are section headers that clicks ignore, and every other
		// position must be an EntryItem because onListItemClick casts to it.
		items = new ArrayList<ListItem>();
		items.add(new SectionItem(getString(R.string.import_)));
		items.add(new EntryItem(getString(R.string.title_importFromSMS), getString(R.string.summary_importFromSMS), R.drawable.ic_sms));
		items.add(new EntryItem(getString(R.string.title_importFromTwitter), getString(R.string.summary_importFromTwitter), R.drawable.ic_twitter));
		items.add(new EntryItem(getString(R.string.title_importFromGmail), getString(R.string.summary_importFromGmail), R.drawable.ic_gmail));
		items.add(new EntryItem(getString(R.string.title_importFromFacebook), getString(R.string.summary_importFromFacebook), R.drawable.ic_facebook));
		items.add(new SectionItem(getString(R.string.userDictionary)));
		items.add(new EntryItem(getString(R.string.manageUserDictionary), getString(R.string.summary_manageUserDictionary), R.drawable.ic_manage));
		items.add(new EntryItem(getString(R.string.deleteUserDictionary), getString(R.string.summary_deleteUserDictionary), R.drawable.ic_delete));
		setListAdapter(new DictionaryListAdapter(this, items));

		AppRater.init(this, getString(R.string.app_name), getPackageName());

		// The flag defaults to false, so the welcome opens on every start until something stores
		// it as true.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("welcomeShowed", false))
			DictionaryUtils.openWelcome(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set after super.onResume and cleared before super.onPause, so the flag is true only
		// while the activity is in front.
		DictionaryUtils.setRunning(true);
	}

	@Override
	protected void onPause() {
		DictionaryUtils.setRunning(false);
		super.onPause();
	}

	// The Twitter callback (wordslearner:///) comes back to the running activity.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A callback that arrives before any Twitter import has started in this activity is
		// dropped.
		if (twitterImportTask != null)
			twitterImportTask.handleCallback(intent);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ListItem item = items.get(position);
		if (item.isSection())
			return;

		String title = ((EntryItem) item).getTitle();
		if (title.equals(getString(R.string.title_importFromSMS))) {
			new SmsImporter(this, database, MainActivity.class, false).execute();
		} else if (title.equals(getString(R.string.title_importFromTwitter))) {
			// The task is kept so that onNewIntent can pass it the browser's callback after the
			// user logs in.
			twitterImportTask = new TwitterImportTask(this, database, MainActivity.class, false);
			twitterImportTask.execute();
		} else if (title.equals(getString(R.string.title_importFromGmail))) {
			importFromGmail();
		} else if (title.equals(getString(R.string.title_importFromFacebook))) {
			importFromFacebook();
		} else if (title.equals(getString(R.string.manageUserDictionary))) {
			startActivity(new Intent(this, LocalesUserDictionary_Activity.class));
		} else if (title.equals(getString(R.string.deleteUserDictionary))) {
			confirmDeleteUserDictionary();
		}
	}

	private void importFromGmail() {
		AccountManager accountManager = AccountManager.get(this);
		// Only Google accounts are queried; when there are none, the import ends with the
		// mail-download error toast.
		Account[] accounts = accountManager.getAccountsByType("com.google");
		if (accounts.length == 0) {
			Toast.makeText(this, getString(R.string.errorOnDownloadingMails), Toast.LENGTH_LONG).show();
			return;
		}
		// With several accounts, the first one returned is always used.
		final Account account = accounts[0];
		// Passing this activity lets AccountManager show its own prompt when one is needed; the
		// null handler makes the callback run on the main thread, where the toast and the task
		// start belong.
		accountManager.getAuthToken(account, "oauth2:https://mail.google.com/", null, this, new AccountManagerCallback<Bundle>() {
			public void run(AccountManagerFuture<Bundle> future) {
				try {
					// Inside the callback the future is already complete, so getResult does not
					// wait. A cancelled request ends quietly, an authenticator failure is only
					// logged, and an I/O failure shows the network error.
					String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					new GmailImporter(MainActivity.this, account.name, token, database, MainActivity.class, false).execute();
				} catch (OperationCanceledException e) {
				} catch (AuthenticatorException e) {
					e.printStackTrace();
				} catch (IOException e) {
					Toast.makeText(MainActivity.this, getString(R.string.networkError), Toast.LENGTH_LONG).show();
				}
			}
		}, null);
	}

	// A valid stored session imports at once; otherwise the user logs in first, and the
	// status change stores the new session.
	private void importFromFacebook() {
		// restoreSession also loads the stored token and expiry into facebook, so the importer
		// works with the stored session directly.
		if (FacebookSessionManager.restoreSession(facebook, this)) {
			new FacebookImporter(this, facebook, database, MainActivity.class, false).execute();
		} else {
			facebook.authorize(this, PermissionNames.permissions, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					ListenerRegistry.notifyStatusChanged();
					new FacebookImporter(MainActivity.this, facebook, database, MainActivity.class, false).execute();
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}

	private void confirmDeleteUserDictionary() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.deleteUserDictionary));
		builder.setMessage(getString(R.string.reallyDeleteUserDictionary));
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The toast reports the count of removed words that this call returns.
				int count = UserDictionaryHelper.clearUserDictionary(MainActivity.this, PreferenceManager.getDefaultSharedPreferences(MainActivity.this));
				Toast.makeText(MainActivity.this, getString(R.string.deletedWords) + " " + count, Toast.LENGTH_LONG).show();
			}
		});
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled here; anything else goes to the default handling.
		if (item.getItemId() == R.id.settings_menu) {
			startActivity(new Intent(this, Preferences.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
