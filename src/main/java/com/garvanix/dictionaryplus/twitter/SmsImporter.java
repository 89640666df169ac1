/*
 * Runs the SMS import in DictionaryUtils.importFromSms on a background thread, reading the message
 * boxes named by the smsBoxes preference, "sent" by default, for a DictionaryDatabase. Unless
 * silent, a non-cancelable spinner and an ongoing notification cover the run. onPostExecute then
 * opens the review screen, shows a toast or posts a notification. A result that is not negative
 * saves the current time under smsSinceTimestamp.
 */
package com.garvanix.dictionaryplus.twitter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garvanix.dictionaryplus.DictionaryDatabase;
import com.garvanix.dictionaryplus.DictionaryUtils;
import com.garvanix.dictionaryplus.R;
import com.garvanix.dictionaryplus.WordsToImport_Activity;

/**
 * onPostExecute reads the result as a positive word count, 0 for nothing new, -1 for no messages
 * and -2 when the messages could not be read.
 */
public class SmsImporter extends AsyncTask<Void, Void, Integer> {

    private Context context;
    private ProgressDialog progressDialog;
    private Class<?> resultActivity;
    private SharedPreferences preferences;
    private DictionaryDatabase dictionary;
    /**
     * When true, no dialog, toast or notification is shown, and the worker thread runs at
     * background priority.
     */
    private boolean silent;

    public SmsImporter(Context context, DictionaryDatabase dictionary, Class resultActivity, boolean silent) {
        progressDialog = new ProgressDialog(context);
        this.context = context;
        this.resultActivity = resultActivity;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.dictionary = dictionary;
        this.silent = silent;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        if(!silent) {

            progressDialog.setTitle(context.getString(R.string.import_));
            progressDialog.setMessage(context.getString(R.string.learningFromSMS));
            // No progress is published, so the dialog spins indefinitely and cannot be cancelled.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);


            // The ongoing notification stays until onPostExecute replaces or cancels it.
            DictionaryUtils.showNotification(context, context.getString(R.string.learningFromSMS), context.getString(R.string.learningFromSMS), resultActivity, true);
            progressDialog.show();

        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if(silent) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }
        // The whole import runs in this one call, and its return value goes unchanged to
        // onPostExecute.
        return DictionaryUtils.importFromSms(context, preferences.getString("smsBoxes", "sent"), dictionary);
    }

    @Override
    protected void onPostExecute(Integer imported) {
        super.onPostExecute(imported);
        int importedNumber = imported;
        // Runs before the silent check, so background runs also record the timestamp.
        if(importedNumber >= 0) saveTimestamp();
        if(!silent) {
            progressDialog.dismiss();
            if (DictionaryUtils.isRunning()) {
                if (importedNumber > 0)
                    DictionaryUtils.openWordsToImport(context);
                else {
                    String message = "";
                    // A negative code other than -1 or -2 leaves the toast text empty.
                    if (importedNumber == 0)
                        message = context.getString(R.string.noNewWordsToImport);
                    else if (importedNumber == -1)
                        message = context.getString(R.string.noSMS);
                    else if (importedNumber == -2)
                        message = context.getString(R.string.cantRetrieveSMS);

                    // Removes the ongoing progress notification before the toast is shown.
                    DictionaryUtils.cancelNotification(context);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // In the background the outcome is posted as a notification titled with the
                // finished text. Positive counts link to WordsToImport_Activity as an ongoing
                // notification, and 0, -1 and -2 link to resultActivity.
                String message = "";
                Class<?> destActivity = WordsToImport_Activity.class;
                boolean ongoing = false;


                String notifyTitle = context.getString(R.string.importFromSMSFinished);
                if (importedNumber > 0) {
                    saveTimestamp();
                    message = context.getString(R.string.imported) + " " + importedNumber + " " + context.getString(R.string.words);
                    destActivity = WordsToImport_Activity.class;
                    ongoing = true;
                } else if (importedNumber == 0) {
                    saveTimestamp();
                    message = context.getString(R.string.noNewWordsToImport);
                    destActivity = resultActivity;
                } else if (importedNumber == -1) {
                    message = context.getString(R.string.noSMS);
                    destActivity = resultActivity;
                } else if (importedNumber == -2) {
                    message = context.getString(R.string.cantRetrieveSMS);
                    destActivity = resultActivity;
                }

                DictionaryUtils.showNotification(context, message, notifyTitle, destActivity, ongoing);
            }
        }
    }

    /**
     * Records the time from monthsAgoTimestamp(0) under smsSinceTimestamp with a synchronous
     * commit.
     */
    private void saveTimestamp(){
        preferences.edit().putLong("smsSinceTimestamp",  DictionaryUtils.monthsAgoTimestamp(0)).commit();
    }
}
