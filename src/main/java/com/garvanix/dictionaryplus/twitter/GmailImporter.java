/*
 * Imports words from the user's sent Gmail messages over IMAP, authenticated with an OAuth2 token,
 * on a background thread. importSentMail opens the store and lists the children of the [Gmail] or
 * [Google Mail] folder. It finds the sent folder among them by reading the IMAP protocol trace. It
 * then fetches either every message sent since the last saved timestamp or the newest ones up to
 * the import limit. The plain text of each message, with quote lines removed, is split into word
 * rows and inserted into the dictionary's temporary table inside a batch, and progress is
 * published per message. onPostExecute saves a new timestamp when the result is not negative and
 * maps the count or status to the review screen, a toast or a notification.
 */
package com.garvanix.dictionaryplus.twitter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garvanix.dictionaryplus.AuthMail.OAuth2Authenticator;
import com.garvanix.dictionaryplus.DictionaryDatabase;
import com.garvanix.dictionaryplus.DictionaryUtils;
import com.garvanix.dictionaryplus.MainActivity;
import com.garvanix.dictionaryplus.R;
import com.garvanix.dictionaryplus.UserDictionaryHelper;
import com.garvanix.dictionaryplus.WordsToImport_Activity;
import com.sun.mail.imap.IMAPStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.SentDateTerm;

/**
 * Results are a positive inserted-word count, 0, -1 for a connection, IMAP or read error, -2 for
 * an empty sent folder on a first run, and -3 when no listed folder carries the \Sent attribute.
 */
public class GmailImporter extends AsyncTask<Void, String, Integer> {

    private Context context;
    private ProgressDialog progressDialog;
    private Class<?> resultActivity;
    private SharedPreferences preferences;
    private DictionaryDatabase dictionary;
    private boolean silent;
    /**
     * The account address and OAuth2 token, passed to OAuth2Authenticator when the IMAP store is
     * opened.
     */
    private String email, oauthToken;

    /**
     * Guards the base result overload, which exists only from Honeycomb, and falls back to the
     * no-argument onCancelled on older releases, so the progress notification is cleared either
     * way.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCancelled(Integer result) {
        if( DictionaryUtils.isHoneycombOrNewer() ) {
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
     * The dialog is created here but is set up and shown only in onPreExecute when not silent. The
     * default preferences keep lastGmailTimestamp between runs.
     */
    public GmailImporter(Context context, String email, String oauthToken, DictionaryDatabase dictionary, Class resultActivity, boolean silent) {
        this.context = context;
        this.email = email;
        this.oauthToken = oauthToken;
        progressDialog = new ProgressDialog(context);
        this.resultActivity = resultActivity;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.dictionary = dictionary;
        this.silent = silent;
    }

    @Override
    protected void onPreExecute() {
        if(!silent) {
            final String message = context.getString(R.string.learningFromGmail) + " 0%";
            DictionaryUtils.showNotification(context,  message, message, resultActivity, true);
                progressDialog.setTitle(context.getString(R.string.learningFromGmail));
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog cancels the task, and importSentMail checks for
                        // this before each message.
                        if (!isCancelled()) {
                            GmailImporter.this.cancel(true);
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
        if(!silent) {
            String message = context.getString(R.string.learningFromGmail) + " " + values[0] + "%";
            // values[0] is the percentage string published by importSentMail and must parse as an
            // integer.
            progressDialog.setProgress(Integer.parseInt(values[0]));
            DictionaryUtils.showNotification(context,  message, null, resultActivity, true);
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (silent) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }
        return importSentMail();
    }

    private int importSentMail(){
        int nEmails;
        Folder[] sentF = null;

        // The store is given this stream for its protocol trace, and the sent-folder lookup below
        // reads the server's LIST replies from it.
        ByteArrayOutputStream imapTrace = new ByteArrayOutputStream();
        PrintStream imapTracePS = new PrintStream(imapTrace);
        IMAPStore store = null;

        // Holds the parent prefix that was listed, which is prepended to the sent folder's name
        // when that folder is opened.
        String gmailDir = "";
        try{

            try{
                store = new OAuth2Authenticator().getStore(email, oauthToken, imapTracePS, true);
                Folder parent = store.getFolder("[Gmail]");
                sentF = parent.list();

                gmailDir = "[Gmail]/";
            } catch (Exception e){
                // the "[Gmail]" folder could not be listed, "[Google Mail]" is tried next
                e.printStackTrace();
            }

            // The second parent name is tried when the first failed or had no children. If it also
            // fails, -1 is returned.
            if(sentF==null || sentF.length==0)
                try{
                    Folder parent = store.getFolder("[Google Mail]");
                    sentF = parent.list();
                    gmailDir = "[Google Mail]/";
                } catch (Exception e){
                    e.printStackTrace();
                    return -1;
                }

            // get folder name from trace
            String imapTraceText = imapTrace.toString();
            // Parsing starts at the LIST command tagged A4 in the trace, so only replies from that
            // command onward are scanned.
            imapTraceText = imapTraceText.substring(imapTraceText.indexOf("A4 LIST"));


            String[] imapTracePieces = imapTraceText.split("\\n");
            int gmailSentFolderIndex = 0;

            boolean sentFolderFound = false;
            // Counts the "* LIST (" reply lines that come before the first one containing \Sent,
            // and uses that count as an index into sentF. This relies on list() returning folders
            // in the same order as the server's replies; for example, replies for Drafts,
            // Important and Sent Mail give index 2.
            for(String line : imapTracePieces){
                if(sentFolderFound)
                    break;
                if(line.startsWith("* LIST (")){
                    if(line.contains("\\Sent"))
                        sentFolderFound = true;
                    else
                        gmailSentFolderIndex++;
                }
            }
            if(!sentFolderFound) {
                return -3;
            }

            // The folder is opened read-only, so reading messages does not change them on the
            // server.
            Folder fold = store.getFolder(gmailDir + sentF[gmailSentFolderIndex].getName());
            fold.open(Folder.READ_ONLY);

            Message messages[] = null;
            // On an incremental run the saved value is in seconds and is multiplied by 1000 for
            // Date. The search returns every message sent on or after that time, and no import
            // limit is applied on this path.
            if(preferences.contains("lastGmailTimestamp")){
                Date since = new Date(preferences.getLong("lastGmailTimestamp", new Date().getTime() / 1000) * 1000);
                messages = fold.search(new SentDateTerm(ComparisonTerm.GE, since));

            } else {
                // On the first run there is no timestamp yet, so the newest messages up to
                // getGmailImportLimit are taken by message number.
                nEmails = fold.getMessageCount();
                if (nEmails == 0) {
                    return -2;
                } else {
                    int width = MainActivity.getGmailImportLimit();
                    // Message numbers are 1-based and the range is inclusive. For example, 500
                    // messages with a limit of 100 give from = 401 and messages 401..500. With 50
                    // messages, from is 1, so all 50 are taken.
                    int from = nEmails - (nEmails <= width ? nEmails : width) + 1;
                    if (from == 0) {
                        from = 1;
                    }
                    messages = fold.getMessages(from, nEmails);
                }
            }
            /* Use a suitable FetchProfile */
            FetchProfile fp = new FetchProfile();
            fp.add("rfc822.text");
            // Prefetches data for the whole message array before the loop reads each message's
            // content.
            fold.fetch(messages, fp);

            nEmails = messages.length;
            int imported = 0;
            // All inserts for this run go into one database batch, which is closed before
            // returning.
            DictionaryUtils.beginBatch(dictionary);

            for (int i = 0; i < nEmails; i++) {

                if(isCancelled()){
                    dictionary.clearTemporaryWords();
                    break;
                }

                // Messages are processed from the end of the array backwards.
                Message msg = messages[nEmails - 1 - i];
                Object msgContent = msg.getContent();
                String out = "";

                if (msgContent instanceof String) out = (String) msgContent;

                else if (msgContent instanceof Multipart) {
                    Multipart content = (Multipart) msgContent;
                    for (int j = 0; j < content.getCount(); j++) {
                        BodyPart part = content.getBodyPart(j);
                        if (part instanceof MimeBodyPart) {
                            MimeBodyPart mpart = (MimeBodyPart) part;
                            // A part without a disposition gives null here, which equalsIgnoreCase
                            // treats as not an attachment.
                            if (Part.ATTACHMENT.equalsIgnoreCase(mpart.getDisposition())) {
                                // part is regular attachment, skipping it
                                continue;
                            } else if (mpart.isMimeType("text/plain")) out = (String) mpart.getContent();
                        }
                    }
                }

                out = DictionaryUtils.removeQuoteLines(out);
                ArrayList<ContentValues> values = UserDictionaryHelper.buildWordValues(out, DictionaryUtils.detectLanguage(out), null, context);
                if (values.size() > 0) {
                    imported+= dictionary.insertTemporaryWords(values.toArray(new ContentValues[0]));
                }
                // Uses i rather than i + 1; for example, 4 messages publish for 0, 1, 2 and 3 of
                // 4.
                publishProgress(DictionaryUtils.percentage(i, nEmails));
            }

            DictionaryUtils.endBatch(dictionary);
            return imported;


        } catch (MessagingException me){
            me.printStackTrace();
            return -1;
        } catch (IOException e){
            e.printStackTrace();
            return -1;
        } finally {
            // A read error in the loop leaves the batch open otherwise.
            DictionaryUtils.endBatch(dictionary);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs before the silent check, so silent runs and results of 0 also advance the
        // timestamp, and the next run searches only mail sent since then.
        if(result >= 0) saveLastTimestamp();
        progressDialog.dismiss();
        if(!silent) {
            boolean ongoing = false;
            // In the foreground a positive count opens the review screen, and anything else shows
            // a toast whose text depends on the negative code or 0.
            if (DictionaryUtils.isRunning()) {
                if (result > 0)
                    DictionaryUtils.openWordsToImport(context);
                else {
                    String message = result == -3 ? context.getString(R.string.sentFolderNotFound) : result == -2 ? context.getString(R.string.noSentMails)
                            : result == -1 ? context.getString(R.string.errorOnDownloadingMails)
                            : context.getString(R.string.noNewWordsToImport);
                    DictionaryUtils.cancelNotification(context);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }

            } else {

                // In the background a notification is posted instead: error codes use their text
                // as both title and message, and positive counts link to WordsToImport_Activity as
                // an ongoing notification. All other cases link to resultActivity.
                String message = "";
                Class<?> destActivity = resultActivity;
                String notifyTitle = "";

                if (result == -3) {
                    notifyTitle = message = context.getString(R.string.sentFolderNotFound);
                } else if (result == -2) {
                    notifyTitle = message = context.getString(R.string.noSentMails);
                } else if (result == -1) {
                    notifyTitle = message = context.getString(R.string.errorOnDownloadingMails);
                } else {
                    if (result > 0) {
                        message = context.getString(R.string.newWordsLearned) + " " + result;
                        destActivity = WordsToImport_Activity.class;
                        ongoing = true;
                    } else if (result == 0)
                        message = context.getString(R.string.noNewWordsToImport);
                    notifyTitle = context.getString(R.string.importFromGmailFinished);
                }

                DictionaryUtils.showNotification(context, message, notifyTitle, destActivity, ongoing);
            }
        }
        super.onPostExecute(result);
    }

    private void saveLastTimestamp(){
        // Stores monthsAgoTimestamp(0), which importSentMail later multiplies by 1000, so it is
        // read as seconds.
        preferences.edit().putLong("lastGmailTimestamp",  DictionaryUtils.monthsAgoTimestamp(0)).commit();
    }
}
