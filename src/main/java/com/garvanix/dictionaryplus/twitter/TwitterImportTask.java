/*
 * Connects to Twitter over OAuth and imports words from the user's timeline as temporary
 * dictionary words. connect returns 1 when a stored access token exists and 0 after opening the
 * browser for authorization. It returns -1 on failure, or when a silent run would need that
 * browser step. On 1, a silent run imports right on the worker thread through
 * ImportTask.fetchTweets; otherwise handleResult executes a new ImportTask. On 0, handleCallback
 * later trades the callback's verifier for an access token, saves it and starts the import,
 * relying on the twitter and requestToken fields that connect set on this same instance.
 */
package com.garvanix.dictionaryplus.twitter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garvanix.dictionaryplus.DictionaryDatabase;
import com.garvanix.dictionaryplus.DictionaryUtils;
import com.garvanix.dictionaryplus.MainActivity;
import com.garvanix.dictionaryplus.R;
import com.garvanix.dictionaryplus.UserDictionaryHelper;
import com.garvanix.dictionaryplus.WordsToImport_Activity;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterImportTask extends AsyncTask<Void, Void, Integer> {

	private boolean silent;
	private Twitter twitter;
	/**
	 * Set only by handleCallback's background step; connect builds its own local token from
	 * preferences instead.
	 */
	private AccessToken accessToken = null;
	/**
	 * Kept from connect so handleCallback can exchange it with the verifier; stays null on the
	 * stored-token path.
	 */
	private RequestToken requestToken;
	private SharedPreferences preferences;
	private Context context;
	private Class<?> resultActivity;
	private DictionaryDatabase dictionary;
	private ImportTask silentImport;

	@Override
	protected void onPreExecute() {
		// A silent run imports on this task's worker thread, with an import task built here, on
		// the caller's thread.
		if (silent)
			silentImport = new ImportTask(context);
	}
	@Override
	protected Integer doInBackground(Void... arg) {
		Integer result = connect(arg);
		if (silent && result == 1) {
			// Only the silent run imports on this thread, so it lowers its own priority to
			// background first.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			// showResult is called directly rather than through execute; with silent set it only
			// saves the timestamp, since its dialog and notification branches are skipped.
			silentImport.showResult(silentImport.fetchTweets());
		}
		return result;
	}
	@Override
	protected void onPostExecute(Integer arg) {
		handleResult(arg);
	}
	public TwitterImportTask(Context context, DictionaryDatabase dictonary, Class resultActivity, boolean silent) {
		this.context = context;
		this.resultActivity = resultActivity;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.dictionary = dictonary;
		this.silent = silent;
	}
	protected Integer connect(Void... arg) {
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		if (preferences.contains("accessToken")) {//Ho già autenticato l'utente, scarico i tweets
			String token, secretToken;
			token = preferences.getString("accessToken", null);
			secretToken = preferences.getString("accessTokenSecret", null);
			AccessToken accessToken = new AccessToken(token, secretToken);
			twitter.setOAuthAccessToken(accessToken);
			return 1;
		} else {//Autentico l'utente
			try {
				// The callback URL must match the prefix handleCallback checks, or the returning
				// intent is ignored.
				requestToken = twitter.getOAuthRequestToken("wordslearner:///");
			} catch (TwitterException e) {
				e.printStackTrace();
				return -1;
			}
			if (requestToken != null) {
				// A silent run cannot send the user to the browser, so it reports -1 and
				// handleResult shows the connection-failed toast.
				if (silent) {
					
					return -1;
				} else {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
					return 0;
				}
			} else {
				return -1;
			}
		}
	}
	
	/*
	 * Se l'utente è autenticato avvia lo scaricamento dei tweets,
	 * altrimenti in caso di errore mostra un messaggio.
	 */	
	protected void handleResult(Integer result) {
		// A result of 0 does nothing here; the import continues from handleCallback. A silent run
		// has imported in doInBackground already.
		if (result == 1 && !silent) {
			ImportTask task = new ImportTask(context);
			task.execute();
		}
		if (result == -1 )
			Toast.makeText(context, context.getString(R.string.connectionTwitterFailed), Toast.LENGTH_SHORT).show();
		super.onPostExecute(result);
	}
	/* Completa l'autenticazione dell utente su Twitter a partire dall'URI di callback
	 * e, se riuscita, effettua la richiesta dei tweets.
	 */
	public void handleCallback(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null && uri.toString().startsWith("wordslearner:///")) {
			// A missing oauth_verifier leaves result false below, so the error toast is shown.
			String verifier = uri.getQueryParameter("oauth_verifier");
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... arg0) {
					boolean result = false;
					try {	
						// All three must be set, the last two by an earlier connect on this
						// instance that returned 0; if any is null, result stays false and no
						// request is made.
						if (verifier != null) {
							if (requestToken != null) {
								if (twitter != null) {
									accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
									result = true;
								}
							}
						}
						
					} catch (TwitterException e) {
						result = false;
					}
					return result;
					
				}
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if (result) {
						twitter.setOAuthAccessToken(accessToken);
						// Saving the token makes the next connect take the stored-token branch and
						// return 1.
						saveAccessToken(accessToken);
						new ImportTask(context).execute();
					} else {
						Toast.makeText(context, context.getString(R.string.errorOnDownloadingTweets), Toast.LENGTH_LONG).show();
					}
				}
			}.execute();
		}
	}
	/* Salva l'accessToken nelle preferenze
	 */
	private void saveAccessToken(AccessToken accessToken) {
		String token = accessToken.getToken();
		String secretToken = accessToken.getTokenSecret();
		preferences.edit().putString("accessToken", token).commit();
		preferences.edit().putString("accessTokenSecret", secretToken).commit();
	}
	/*
	 * Scarica i tweets travense API di Twitter.
	 */
	private class ImportTask extends AsyncTask<Void, String, Integer> {
		
		private  ProgressDialog progressDialog;
		private int tweetCount;

		Context context;
		public ImportTask(Context context) {
			// tweetCount is the upper bound on tweets requested and decides the page count in
			// fetchTweets.
			tweetCount = MainActivity.getTweetImportLimit();
			this.context = context;
			progressDialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			if (!silent) {
				String title = context.getString(R.string.learningFromTwitter)+" 0%";
				DictionaryUtils.showNotification(context, title, title, resultActivity, true);



				progressDialog.setTitle(context.getString(R.string.learningFromTwitter));
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				// Backing out of the dialog cancels the task with interruption; fetchTweets
				// notices it at the start of the next page and discards the temporary words
				// inserted so far.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (!isCancelled()) {
							cancel(true);
						}
					}
				});

				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setIndeterminate(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}

		@SuppressLint("NewApi")
		@Override
		protected void onCancelled(Integer result) {
			// onCancelled(Integer) only exists on Honeycomb and newer, so older versions fall back
			// to the no-argument form, which also cancels the notification.
			if (DictionaryUtils.isHoneycombOrNewer()) {
				DictionaryUtils.cancelNotification(context);
				super.onCancelled(result);
			} else
				onCancelled();
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			DictionaryUtils.cancelNotification(context);
		}
		@Override
		protected Integer doInBackground(Void... arg0) {
			return fetchTweets(arg0);
		}

		protected Integer fetchTweets(Void... arg0) {
			int newWords = 0;
			List<twitter4j.Status> statuses = null;
			int tweetsPerPage = 200;
			// Pages of 200, rounded up: a limit of 400 gives 2 pages, and 450 gives 2 plus 1 for
			// the remainder, so 3.
			int pageCount = tweetCount/tweetsPerPage;
			if (tweetCount%tweetsPerPage != 0)
				pageCount ++;
			// -1 means no tweet has been seen, so lastTweetID is left unchanged.
			long lastStatusID = -1;
			for (int i = 1; i<=pageCount; i++) {	
				if (isCancelled()) {
					dictionary.clearTemporaryWords(); 
					break;
				}
				Paging paging;
				try {
					// A saved lastTweetID is passed as the since id, so only tweets newer than the
					// last import come back.
					if (preferences.contains("lastTweetID"))
						paging = new Paging(i, tweetsPerPage, preferences.getLong("lastTweetID", 1));//Trovo l ID dell ultimo tweet precedentemente scaricato
					else
						paging = new Paging(i, tweetsPerPage);
					statuses = twitter.getUserTimeline(paging);//Effettua la richiesta
				} catch (TwitterException e) {
					// A failed request returns -1 at once, without saving lastTweetID or shutting
					// down the client.
					return -1;
				}
				String statusText, language;
				ArrayList<ContentValues> values;

				if (statuses.size() > 0) {
					for (int j= 0; j<statuses.size(); j++) {

						// The first tweet of page 1 is the newest in the timeline, and its id
						// becomes the next run's since id.
						if ((i == 1) && (j== 0))
							lastStatusID = statuses.get(j).getId();//Salvo in memoria l'ID dell ultimo tweet

						statusText = statuses.get(j).getText();
						// Tweets starting with "RT" are skipped, so retweets add no words.
						if (!statusText.startsWith("RT")) {
							language = DictionaryUtils.detectLanguage(statusText);
							values = UserDictionaryHelper.buildWordValues(statusText, language, null, context);
							if (values.size() >0 ) {
								// newWords adds up the counts insertTemporaryWords returns and
								// becomes the task's result.
								newWords += dictionary.insertTemporaryWords(values.toArray(new ContentValues[0]));
							}
						}
					}		 

					publishProgress(DictionaryUtils.percentage(i, pageCount));
				} else {
					// An empty page ends the loop before pageCount is reached.
					break;
				}
			}
			// A cancelled run keeps the old lastTweetID, so the next import fetches the same
			// tweets again.
			if (lastStatusID!= -1 && !isCancelled()) {
				preferences.edit().putLong("lastTweetID", lastStatusID).commit();
			}
			twitter.shutdown();
			return newWords;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (!silent) {
				String title = context.getString(R.string.learningFromTwitter)+" "+values[0]+"%";
				// values[0] must be an integer string, because the dialog's progress is parsed
				// from it.
				progressDialog.setProgress(Integer.parseInt(values[0]));
				DictionaryUtils.showNotification(context, title, null, resultActivity, true);
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}

		protected void showResult(Integer result) {
			super.onPostExecute(result);
			// Any non-negative result, zero included, records the import time.
			if (result >= 0)
				saveTimestamp();
			if (!silent) {
				progressDialog.dismiss();
				// While DictionaryUtils.isRunning is true, the user is told directly, by opening
				// the words to import or by a toast; otherwise the outcome goes into a
				// notification.
				if (DictionaryUtils.isRunning()) {
					if (result > 0)
						DictionaryUtils.openWordsToImport(context);
					else {
						if (result == 0) {
							String subText;
							saveTimestamp();
							subText = context.getString(R.string.noNewWordsToImport);
							DictionaryUtils.cancelNotification(context);
							Toast.makeText(context, subText, Toast.LENGTH_LONG).show();
						} else {
							String subText = context.getString(R.string.errorOnDownloadingTweets);
							DictionaryUtils.cancelNotification(context);
							Toast.makeText(context, subText, Toast.LENGTH_LONG).show();
						}

					}
				} else { 			 
					 
					String mainText, subText; 
					boolean ongoing = false; 
					Class destination = WordsToImport_Activity.class; 
						if (result == -1) {//Errore su twitter 
							mainText = context.getString(R.string.errorOnDownloadingTweets);
							subText = context.getString(R.string.errorOnDownloadingTweets);
							destination= resultActivity; 
						} else {//Ci sono parole da importare 
							if (result > 0) {
								mainText = context.getString(R.string.newWordsLearned)+" "+result;
								subText = context.getString(R.string.importFromTwitterFinished); 
								// Only the new-words notification is ongoing and opens
								// WordsToImport_Activity; the other two cases point at
								// resultActivity.
								ongoing = true;
							} else {//Ok, nessun tweet trovato 
								mainText = context.getString(R.string.noNewWordsToImport);
								subText = context.getString(R.string.importFromTwitterFinished);
								destination = resultActivity;
							}
						}
					DictionaryUtils.showNotification(context, mainText, subText, destination, ongoing); 
				} 
			} 
		}
		private void saveTimestamp() {
			long last_timestamp = DictionaryUtils.monthsAgoTimestamp(0);
			preferences.edit().putLong("lastTwitterTimestamp", last_timestamp).commit();
		}
	}	 
}
