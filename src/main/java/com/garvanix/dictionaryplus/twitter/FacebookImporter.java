/*
 * Imports words from the signed-in user's Facebook posts into the dictionary's temporary word
 * table on a background thread. doInBackground requests the user's permissions and then calls
 * importPosts. importPosts requests the user's post messages, narrowed by a saved since-timestamp
 * and an import limit, and passes the JSON to importPostsJson. importPostsJson builds word values
 * for each post, inserts them and publishes percentage progress. The integer result is either the
 * inserted word count or a negative status, which onPostExecute turns into the review screen, a
 * toast or a notification. Unless silent, a cancelable progress dialog and an ongoing notification
 * track the run, and cancelling it clears the temporary words.
 */
package com.garvanix.dictionaryplus.twitter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.garvanix.dictionaryplus.DictionaryDatabase;
import com.garvanix.dictionaryplus.DictionaryUtils;
import com.garvanix.dictionaryplus.MainActivity;
import com.garvanix.dictionaryplus.R;
import com.garvanix.dictionaryplus.UserDictionaryHelper;
import com.garvanix.dictionaryplus.WordsToImport_Activity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results are a positive inserted-word count, 0 when nothing was inserted, -1 on a network or JSON
 * error, and -2 when there is no session or the task was cancelled before parsing.
 */
public class FacebookImporter extends AsyncTask<Void, String, Integer> {

    private Context context;
    private ProgressDialog progressDialog;
    private Class<?> resultActivity;
    private SharedPreferences preferences;
    private DictionaryDatabase dictionary;
    private boolean active;
    /**
     * When true, the task shows no dialog, toast or notification and lowers its worker thread to
     * background priority.
     */
    private boolean silent;
    private Facebook facebook;

    /**
     * The base class's result overload exists only from Honeycomb, so older releases go to the
     * no-argument onCancelled, which also clears the progress notification. On newer releases the
     * base overload itself calls the no-argument one.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCancelled(Integer result) {
        if (DictionaryUtils.isHoneycombOrNewer()) {
            DictionaryUtils.cancelNotification(context);
            super.onCancelled(result);
        } else {
            onCancelled();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        DictionaryUtils.cancelNotification(context);
    }

    /**
     * The dialog is created here but is only configured and shown in onPreExecute, and only when
     * not silent. The default shared preferences hold the since-timestamp between runs.
     */
    public FacebookImporter(Context context, Facebook facebook, DictionaryDatabase dictionary, Class resultActivity, boolean silent) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        this.resultActivity = resultActivity;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.dictionary = dictionary;
        this.silent = silent;
        this.facebook = facebook;

        active = true;
    }

    @Override
    protected void onPreExecute() {
        if (!silent) {
            // The notification starts at 0% and is replaced by onProgressUpdate as posts are
            // processed.
            final String message = context.getString(R.string.learningFromFacebook) + " 0%";
            DictionaryUtils.showNotification(context, message, message, resultActivity, true);

            progressDialog.setTitle(context.getString(R.string.learningFromFacebook));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog cancels the task, and the isCancelled check avoids a
                    // second cancel. The cancel is seen in importPosts before parsing and in
                    // importPostsJson before each post.
                    if (!isCancelled()) {
                        FacebookImporter.this.cancel(true);
                    }
                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (!silent) {
            String message = context.getString(R.string.import_) + " " + values[0] + "%";
            // values[0] is the string from DictionaryUtils.percentage, so it must parse as an
            // integer.
            progressDialog.setProgress(Integer.parseInt(values[0]));
            DictionaryUtils.showNotification(context, message, null, resultActivity, true);
        }
        super.onProgressUpdate(values);
    }

    public int importPosts() {
        int imported = 0;
        if (facebook.getSession() != null) {
            Bundle params = new Bundle();

            // The fields parameter asks only for post messages, for example
            // posts.fields(message).since(T).limit(N) once a timestamp has been saved, and the
            // same without since on the first run. The default given to getLong is never used
            // because contains is checked first.
            params.putString("fields", preferences.contains("facebookSinceTimestamp") ? "posts.fields(message).since(" + preferences.getLong("facebookSinceTimestamp", DictionaryUtils.monthsAgoTimestamp(24)) + ").limit(" + MainActivity.getFacebookImportLimit() + ")"
                    : "posts.fields(message).limit(" + MainActivity.getFacebookImportLimit() + ")");
            String response;
            try {
                // This call blocks on the network, so a cancel that arrives meanwhile is caught by
                // the check below, which returns -2 without parsing.
                response = facebook.request("me", params, "GET");
                if (!isCancelled()) {
                    imported = importPostsJson(response);
                } else {
                    imported = -2;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

            params.clear();
        } else {
            Log.d("UserDictionaryPlus", "Session == null");
            imported = -2;
        }
        return imported;
    }

    /**
     * Expects an object whose posts.data is an array of post objects. If either key is absent, the
     * loop runs zero times and 0 is returned. Posts without a message still count toward progress.
     */
    public int importPostsJson(String result) {
        int imported = 0;
        if (result != null) {
            JSONArray data = null;
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("posts") && json.getJSONObject("posts").has("data")) {
                    data = json.getJSONObject("posts").getJSONArray("data");
                }
                int length = 0;
                if (data != null) {
                    length = data.length();
                }
                for (int i = 0; i < length; i++) {

                    if (isCancelled()) {
                        // Words inserted from earlier posts in this run are discarded, so a
                        // cancelled import leaves nothing to review.
                        dictionary.clearTemporaryWords();
                        break;
                    }

                    JSONObject jsonObject = data.getJSONObject(i);
                    // work on each post
                    if (jsonObject.has("message")) {
                        String message = jsonObject.getString("message");
                        // Each message is split into word rows in its detected language. The
                        // amount added is what insertTemporaryWords returns, not the number of
                        // rows.
                        ArrayList<ContentValues> values = UserDictionaryHelper.buildWordValues(message, DictionaryUtils.detectLanguage(message), null, context);
                        if (values.size() > 0) {
                            imported += dictionary.insertTemporaryWords(values.toArray(new ContentValues[0]));
                        }
                    }
                    // Using i + 1 lets the last post report completion; for example, 3 posts
                    // publish for 1, 2 and 3 of 3.
                    publishProgress(DictionaryUtils.percentage(i + 1, length));
                    // The since-timestamp advances only after the last post is handled, so an
                    // empty response, a cancel or a JSON error keeps the earlier window for the
                    // next run.
                    if (i == length - 1) {
                        preferences.edit().putLong("facebookSinceTimestamp", DictionaryUtils.monthsAgoTimestamp(0)).commit();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse error replaces the count with -1, but words already inserted stay in the
                // temporary table.
                imported = -1;
            }

        }
        return imported;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (silent) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }
        try {
            // The permissions response is not used, and an IOException here is only logged before
            // the import still runs.
            facebook.request("/me/permissions");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return importPosts();
    }

    @Override
    protected void onPostExecute(Integer result) {

        super.onPostExecute(result);
        if (!silent) {
            progressDialog.dismiss();
            // With the app in the foreground, a positive count opens the review screen. 0 and
            // every negative code show a toast, and -2 uses the same download-error text as -1.
            if (DictionaryUtils.isRunning()) {
                if (result > 0) {
                    DictionaryUtils.openWordsToImport(context);
                } else {
                    String message = result == 0 ? context.getString(R.string.noNewWordsToImport) : context.getString(R.string.errorOnDownloadingFbStatuses);
                    DictionaryUtils.cancelNotification(context);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // In the background the result goes to a notification instead: -1 and 0 link back
                // to resultActivity, while positive counts link to WordsToImport_Activity and stay
                // ongoing.
                String message = "";
                String notifyTitle = "";
                boolean ongoing = false;
                Class<?> destActivity = WordsToImport_Activity.class;

                if (result == -1) {
                    message = context.getString(R.string.errorOnDownloadingFbStatuses);
                    notifyTitle = context.getString(R.string.errorOnDownloadingFbStatuses);
                    destActivity = resultActivity;
                } else if (result > 0) {
                    message = context.getString(R.string.newWordsLearned) + " " + result;
                    notifyTitle = context.getString(R.string.importFromFacebookFinished);
                    ongoing = true;
                } else if (result == 0) {
                    message = context.getString(R.string.noNewWordsToImport);
                    notifyTitle = context.getString(R.string.importFromFacebookFinished);
                    destActivity = resultActivity;
                } else {
                    // -2 (no session, or cancelled) removes the progress notification without
                    // posting a new one.
                    DictionaryUtils.cancelNotification(context);
                    return;
                }

                DictionaryUtils.showNotification(context, message, notifyTitle, destActivity, ongoing);
            }
        }
    }
}
