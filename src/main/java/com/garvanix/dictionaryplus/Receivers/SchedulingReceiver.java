/*
 * Runs the scheduled import when its alarm fires, keeping the broadcast alive with goAsync while
 * one lazily started HandlerThread does the work. Twitter, Facebook, SMS and Gmail imports run in
 * that fixed order, each only when its own preference is on. Each import task is started and then
 * blocked on with get(), so sources run one after another. This lets the final count of temporary
 * words in the shared database include every source. DictionaryUtils.alarmClass is set to
 * MainActivity first, because the notifications and the importers below are handed it.
 */
package com.garvanix.dictionaryplus.Receivers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.garvanix.dictionaryplus.DictionaryDatabase;
import com.garvanix.dictionaryplus.DictionaryUtils;
import com.garvanix.dictionaryplus.MainActivity;
import com.garvanix.dictionaryplus.R;
import com.garvanix.dictionaryplus.UserDictionaryHelper;
import com.garvanix.dictionaryplus.WordsToImport_Activity;
import com.garvanix.dictionaryplus.events.FacebookListener;
import com.garvanix.dictionaryplus.events.FacebookSessionManager;
import com.garvanix.dictionaryplus.events.ListenerRegistry;
import com.garvanix.dictionaryplus.twitter.FacebookImporter;
import com.garvanix.dictionaryplus.twitter.GmailImporter;
import com.garvanix.dictionaryplus.twitter.SmsImporter;
import com.garvanix.dictionaryplus.twitter.TwitterImportTask;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class SchedulingReceiver extends BroadcastReceiver
{	
	/**
	 * Assigned and awaited only inside the Gmail branch of a run.
	 */
	private GmailImporter gmailTask;
	
	/**
	 * Singleton from getInstance, set on each run; reportImportResult reads it, so that call must
	 * come after this assignment and before close.
	 */
	private DictionaryDatabase database;
	
	/** The imports' own thread, with a looper for their dialogs and toasts. */
	private static HandlerThread worker;
	
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		// The imports wait for each other and for the network, so they run on a thread of their
		// own instead of the main thread; the broadcast ends when they are done.
		final PendingResult pendingResult = goAsync();
		// The field is static, so one thread serves the whole process; later alarms queue their
		// runs on its looper, which executes them one at a time.
		if (worker == null)
		{
			worker = new HandlerThread("SchedulingReceiver");
			worker.start();
		}
		new Handler(worker.getLooper()).post(new Runnable()
		{
		public void run()
		{
		setImporting();
		
		useMainActivity();
		
		DictionaryUtils.loadLangProfile();
		
		// Shown before the network check, so it appears even on a run that ends with the
		// no-connection toast.
		DictionaryUtils.showNotification(context, context.getString(R.string.importing), context.getString(R.string.importing), 
				DictionaryUtils.getAlarmClass(), true);
		
		SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
		
		// Every source defaults to off when its preference is missing, so with no settings saved
		// the run imports nothing and reports no new words.
		boolean msgSync = preferences.getBoolean("MessagesSyncPref", false);
		boolean twittSync = preferences.getBoolean("TwitterSyncPref", false);
		boolean mailSync= preferences.getBoolean("GmailSyncPref", false);
		boolean facebookSync = preferences.getBoolean("FacebookSyncPref", false);
		
		database= DictionaryDatabase.getInstance(context);
		
		// When offline, nothing is imported, the database is not closed, and only a toast is
		// shown.
		if (DictionaryUtils.isNetworkAvailable(context))
        {
            UserDictionaryHelper.initDictionary(context.getApplicationContext());

            
            if(twittSync==true)
			{
            	TwitterImportTask twitterImportTask= new TwitterImportTask(context, database, DictionaryUtils.alarmClass, true);
	            
		        // execute() starts the task and get() blocks this worker thread until it ends; an
		        // interruption or task failure is only printed, and the next source still runs.
		        twitterImportTask.execute();
	            try
				{
				twitterImportTask.get();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				} catch (ExecutionException e)
				{
					e.printStackTrace();
				}
			}
            
            if(facebookSync==true)
 		   {
 			   Facebook facebook= new Facebook("");
 			   
             FacebookListener fbListener = new FacebookListener(context, facebook);
             // The stored session is restored onto the Facebook object and the listener is
             // registered before the object is handed to the importer.
             FacebookSessionManager.restoreSession(facebook, context);
             
             ListenerRegistry.addStatusListener(fbListener);
             ListenerRegistry.addSubscriber(fbListener);
 			   
 			   FacebookImporter importFacebook= new FacebookImporter(context, facebook, database, DictionaryUtils.alarmClass, true);
	           importFacebook.execute();
	           
               try
				{
               importFacebook.get();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				} catch (ExecutionException e)
				{
					e.printStackTrace();
				}
 		   }
            
            if(msgSync==true)
 		   {
 			   SmsImporter importSms= new SmsImporter(context, database, DictionaryUtils.getAlarmClass(), true);
 			   importSms.execute();
 			   try
 			   {
 			   importSms.get();
 			   } catch (InterruptedException e)
 				{
 					e.printStackTrace();
 				} catch (ExecutionException e)
 				{
 					e.printStackTrace();
 				}
 		   }
            
            if(mailSync==true)
 		   {
 			   AccountManager accountManager= AccountManager.get(context);
 			   // Only the first Google account is used; with none, the Gmail import is skipped
 			   // without any message.
 			   Account[] accounts= accountManager.getAccountsByType("com.google");
 			   
 			   if(accounts!=null && accounts.length>0)
 			   {
 				   try
 				   {
 					   // The cached token is invalidated before the fresh one is asked for, so
 					   // the import never runs with an expired token.
 					   Bundle bundle= accountManager.getAuthToken(accounts[0], "oauth2:https://mail.google.com/", false, null, null).getResult();
 					   accountManager.invalidateAuthToken("com.google", bundle.getString(AccountManager.KEY_AUTHTOKEN));
 					   bundle= accountManager.getAuthToken(accounts[0], "oauth2:https://mail.google.com/", false, null, null).getResult();
 					   String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);

 					   // The importer receives the account name and the freshly issued token;
 					   // get() keeps it in sequence like the other sources.
 					   gmailTask= new GmailImporter(context, accounts[0].name, token, database, DictionaryUtils.getAlarmClass(), true);
 					   gmailTask.execute();
 					   gmailTask.get();
 				   }
 				   catch (OperationCanceledException e) {}
 				   catch (AuthenticatorException e) {e.printStackTrace();}
 				   catch (IOException e)
 				   {
 					   // An IOException from getResult shows the network-error toast; a cancelled
 					   // token request is ignored.
 					   Toast.makeText(context, context.getString(R.string.networkError), Toast.LENGTH_LONG).show();
 				   }
 				   catch (InterruptedException e) {e.printStackTrace();}
 				   catch (ExecutionException e) {e.printStackTrace();}
 			   }
 		   }
            
            // Every source, Gmail too, has been waited for here.
            reportImportResult(context);
            // Closed only after the word count has been read from it.
            database.close();
         } 
        else
        {
            Toast.makeText(context, context.getString(R.string.noConnection), Toast.LENGTH_LONG).show();
        }
		// Reached on both the online and offline paths, releasing the broadcast held open by
		// goAsync.
		pendingResult.finish();
		}
		});
	}
	
	/**
	 * Counts the words the importers left in temporary storage. With 12, the notification reads
	 * the newWordsLearned text plus " 12" and opens WordsToImport_Activity. With 0, it reports
	 * nothing new and opens alarmClass. A negative count shows nothing.
	 */
	private void reportImportResult(Context context)
	{
		int n = database.countTemporaryWords();
		
		if(n>0)
		{
			DictionaryUtils.showNotification(context,  context.getString(R.string.newWordsLearned) + " " + n, context.getString(R.string.ImportFinished),
		         		WordsToImport_Activity.class, true);
        }
		
		else if(n==0)
		 {
			DictionaryUtils.showNotification(context, context.getString(R.string.noNewWordsToImport), context.getString(R.string.ImportFinished), 
		         		 DictionaryUtils.alarmClass, false);
		 }
	}
	
	/**
	 * Besides redirecting notifications to MainActivity, this applies MainActivity's free limits
	 * before any import starts.
	 */
	public void useMainActivity()
	{
		DictionaryUtils.alarmClass= MainActivity.class;
		
		MainActivity.applyFreeLimits();
	}
	
	/**
	 * Only raises the static profilesChecked flag; onReceive calls it before loadLangProfile.
	 */
	public void setImporting()
	{
		DictionaryUtils.profilesChecked=true;
	}
}
