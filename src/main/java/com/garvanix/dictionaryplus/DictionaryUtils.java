/*
 * Static helpers for a user-dictionary app, grouped around a few jobs: posting and clearing one
 * status notification, scheduling and cancelling repeating alarms for an import receiver and a
 * sync service, and importing SMS text as temporary words. They also cover splitting and checking
 * words, parsing names out of strings, mapping locales to display names, and reading checked rows
 * from list views. Alarms are cancelled by rebuilding the same PendingIntent through
 * createAlarmIntent or createSyncIntent, so receiverClass must be assigned before the import alarm
 * is scheduled or cancelled. detectLanguage relies on the profiles that loadLangProfile reads from
 * profilesDir, and detector failures are caught and give null.
 */
package com.garvanix.dictionaryplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.provider.UserDictionary;
import android.provider.UserDictionary.Words;
import android.support.v4.app.NotificationCompat;
import android.util.SparseBooleanArray;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.cybozu.labs.langdetect.Detector;
import com.cybozu.labs.langdetect.DetectorFactory;
import com.cybozu.labs.langdetect.LangDetectException;
import com.garvanix.dictionaryplus.Sync.SyncService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DictionaryUtils {

	/**
	 * Computed once when the class loads; profilesDir is the folder loadLangProfile hands to the
	 * language detector.
	 */
	public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	public static final String appDir = externalStorageDir +  "UserDictionaryPlus/";
	public static final String profilesDir = appDir + "profiles/";
	public static boolean profilesChecked = false;
	/**
	 * Process-wide flag reached only through isRunning and setRunning; it starts false again
	 * whenever the process restarts.
	 */
	private static boolean running = false;

	/**
	 * Target of the broadcast built by createAlarmIntent; it has to be set before any import alarm
	 * is scheduled or cancelled.
	 */
	public static Class<?> receiverClass;
	public static Class<?> alarmClass;

	/**
	 * Returns true only when an active network exists and reports both available and connected;
	 * with no active network the result is false.
	 */
	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

		if (activeNetworkInfo != null) {
			if (activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected())
				return true;
			else
				return false;
		}

		return false;
	}

	/**
	 * Every notification uses id 1292, so each call replaces the previous one and
	 * cancelNotification removes it. An ongoing notification is not auto-cancelled when tapped.
	 */
	@SuppressLint("NewApi")
	static public void showNotification(Context context, String message, String ticker, Class<?> intentClass, boolean onGoing) {

		PendingIntent popPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, intentClass), PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// From Honeycomb the framework builder is used, and below it the support-library builder;
		// both get the same fields.
		if(DictionaryUtils.isHoneycombOrNewer()) {

			Notification.Builder pBuilder = new Notification.Builder(context)
			.setContentIntent(popPendingIntent)
			.setSmallIcon(R.drawable.notification)
			.setAutoCancel(!onGoing)
			.setTicker(ticker)
			.setOngoing(onGoing)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(message);

			mNotificationManager.notify(1292, pBuilder.getNotification());

		} else {
			
			NotificationCompat.Builder pBuilder = new NotificationCompat.Builder(context)
            .setContentIntent(popPendingIntent)
            .setSmallIcon(R.drawable.notification)
            .setAutoCancel(!onGoing)
            .setTicker(ticker)
            .setOngoing(onGoing)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message);

	        mNotificationManager.notify(1292, pBuilder.build());
	
		}
	}

	static public void cancelNotification(Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		mNotificationManager.cancel(1292);
	}

	/**
	 * Rebuilds the intent through createAlarmIntent, so AlarmManager matches it to the alarm set
	 * by scheduleRepeatingAlarm; cancelReceiverAlarm does the same.
	 */
	static public void cancelAlarm(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(createAlarmIntent(context));
	}

	/**
	 * Returns the number of words inserted, -1 when the query finds no rows and -2 when the
	 * provider returns no cursor. The id is appended to the sms content URI to pick what is read.
	 */
	static public int importFromSms(Context context, String id, DictionaryDatabase dictionaryDb) {

		Uri mSmsinboxQueryUri = Uri.parse("content://sms/" + id);
		String body_sms = "body";
		String mSmsinboxQuarySelectArray[] = { body_sms };

		String message;
		String language;

		int count = 0;

		ArrayList<ContentValues> valuesList;
		ContentValues[] valuesArray;
		ContentResolver cr = context.getContentResolver();

		Cursor cursor = cr.query(mSmsinboxQueryUri, mSmsinboxQuarySelectArray, null, null, null);

		if (cursor != null) {

			if (cursor.moveToFirst()) {

				// All inserts for the messages run in one transaction, which is closed after the
				// loop, also when it ends on an error.
				DictionaryUtils.beginBatch(dictionaryDb);

				try {
					do {

						message = cursor.getString(cursor.getColumnIndex(body_sms));

						// Messages with a null body are skipped; the rest are lowercased before
						// detection, so the words built from them are lowercase.
						if (message != null) {
							message = message.toLowerCase();

							// Short messages (under ten space-separated tokens) get a null
							// language here, and that null is passed on to buildWordValues.
							language = DictionaryUtils.detectLanguage(message);

							valuesList = UserDictionaryHelper.buildWordValues(
									message,
									language,
									null,
									context);

							if (valuesList.size() > 0) {

								valuesArray = valuesList.toArray(new ContentValues[valuesList.size()]);

								count += dictionaryDb.insertTemporaryWords(valuesArray);
							}
						}

					} while (cursor.moveToNext());
				} finally {
					DictionaryUtils.endBatch(dictionaryDb);
				}

			} else {
				// empty box, no SMS
				count = -1;
			}
		} else {
			// content provider unknown failure
			count = -2;
		}

		if(cursor != null)
			cursor.close();

		return count;
	}

	/**
	 * Strings of length one or less are rejected, and with acceptNumbers any longer string passes.
	 * Otherwise the word must be letters only, or hold exactly one apostrophe with letters around
	 * it. For "don't" the parts are "don" and "t", giving true. For "'tis" the first part is empty
	 * and isAlpha rejects it. For "dogs'" split drops the trailing empty part, so it passes.
	 */
	static public boolean isWord(String word, boolean acceptNumbers) {

		if(word.length() <= 1)
			return false;

		if(acceptNumbers)
			return true;

		if(!word.contains("'"))
			return StringUtils.isAlpha(word);

		switch (DictionaryUtils.countChar(word, "'")) {
		case 1:
			String[] parts = word.split("'");
			for (int i = 0; i < parts.length; i++) {
				if(!StringUtils.isAlpha(parts[i]))
					return false;
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * Inside the brackets every symbol is literal, so each of ( ? : ! . , ; ) is matched as a
	 * single character and replaced by a space.
	 */
	static private final Pattern punctuation_pattern = Pattern.compile("[(?:!.,;)]");

	// Api Compatibility Utils

	static public int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	public static boolean isHoneycombOrNewer() {
        return getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB;
    }

	// Utils

	public static String[] splitUniqueWords(String input) {

		// Splits on single spaces, so runs of spaces yield empty strings, which the set keeps
		// once. The LinkedHashSet keeps first-seen order and compares case-sensitively: "hi, hi"
		// becomes "hi  hi", then ["hi", "", "hi"], then ["hi", ""].
		String[] words = replacePunctuation(input).split(" ");
		
		Set<String> set = new LinkedHashSet<String>();
        set.addAll(Arrays.asList(words));
        return set.toArray(new String[0]);
	}

	static public String replacePunctuation(String input) {
		Matcher matcher = punctuation_pattern.matcher(input);
		return matcher.replaceAll(" ");
	}

	static public int countChar(String input, String chars) {
		int count = 0;
		for (int i = 0; i < input.length(); i++) {
			// Only the first character of chars is counted.
			if (input.charAt(i) == chars.toCharArray()[0]) {
				count++;
			}
		}
		return count;
	}

	static public String percentage(int procesed, int total) {

		int progress;
		// Integer division truncates, so 2 of 3 gives "66"; a total of zero throws
		// ArithmeticException.
		progress = (100 * procesed) / total;

		return String.valueOf(progress);
	}

	/**
	 * Drops every line that starts with '>' and re-adds "\n" after each kept line, so the result
	 * always ends with a newline; an empty input gives "\n".
	 */
	static public String removeQuoteLines(String emailBody) {
		boolean success = true;
		List<String> lines = new ArrayList<String>(Arrays.asList(emailBody.split("\\n")));
		String result = "";

		for (int i = 0, len = lines.size(); i < len; i++) {

			success = true;

			if (lines.get(i).startsWith(">"))
				success = false;

			if (success)
				result += lines.get(i) + "\n";
		}

		return result;
	}

	/**
	 * Each beginBatch must be matched by endBatch, as importFromSms does in its finally block.
	 */
	public static void beginBatch(DictionaryDatabase dictionaryDb) {
		dictionaryDb.startTransaction();
	}

	public static void endBatch(DictionaryDatabase dictionaryDb) {
		dictionaryDb.finishTransaction();
	}

	/**
	 * Result is in seconds, not milliseconds. Calendar clamps the day, so one month before March
	 * 31 lands on the last day of February.
	 */
	public static long monthsAgoTimestamp(int months) {

		Calendar cal = Calendar.getInstance();

		cal.add(Calendar.MONTH, -months);

		return cal.getTimeInMillis() / 1000;
	}

	@SuppressWarnings("rawtypes")
	public static void loadLangProfile() {
		try {

			List langList = DetectorFactory.getLangList();

			// Profiles are loaded only when none are loaded yet, so repeated calls do not load
			// them again; a failure is printed and swallowed.
			if (langList.size() == 0) {
				DetectorFactory.loadProfile(profilesDir);
			}

		} catch (LangDetectException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns a language only when the detector reports exactly one candidate, so mixed or
	 * ambiguous text gives null, as does any LangDetectException.
	 */
	public static String detectLanguage(String message) {

		String language = null;

		// split with white space before checking language
		if (message.split(" ").length < 10)
			return null;

		Detector detect;

		try {

			detect = DetectorFactory.create();
			detect.append(message);

			if (detect != null && detect.getProbabilities().size() == 1) {
				language = detect.detect();
			}

		} catch (LangDetectException e) {
			e.printStackTrace();
		}

		return language;
	}

	/**
	 * The timestamp is in seconds, hence the multiplication by 1000, and is formatted in the
	 * default time zone. -1 means "never" and returns the localized string, and a real date comes
	 * back wrapped in double quotes.
	 */
	public static String formatDate(Context context, long timestamp) {
		String date = null;

		if (timestamp != -1) {

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timestamp * 1000);

			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			formatter.setCalendar(calendar);

			date = "\"" + formatter.format(calendar.getTime()) + "\"";

		} else
			date = context.getString(R.string.never);

		return date;
	}


	public static String extractAfterColon(String data) {

		// Looks for the first ':' at or after the first '-' and skips two characters past it. For
		// "x - Name: value", '-' is at 2 and ':' at 8, so the index is 10 and the result is
		// "value".
		int index = data.indexOf(":", data.indexOf("-")) + 2;

		if (index < data.length())
			data = data.substring(index);
		else
			data = "";

		return data;
	}

	/**
	 * Cuts a four-character suffix, then splits on '_' when the name has at least three
	 * underscores and on spaces otherwise. Tokens from the fourth onward are joined with spaces:
	 * "a_b_c_My_Dict.txt" gives "My Dict". Fewer than four tokens throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String parseDictionaryName(String filename) {

		filename = filename.substring(0, filename.length() - 4);

		String name = "";
		String[] tokens = {};

		// get the right separator
		if (countChar(filename, "_") < 3)
			tokens = filename.split(" ");
		else
			tokens = filename.split("_");

		name = tokens[3];

		for (int i = 4; i < tokens.length; i++) {
			name += " " + tokens[i];
		}
		return name;
	}

	public static String extractName(String data) {

		String name = "";
		int start, end;

		start = data.indexOf("-");
		end = data.indexOf(":", start);

		if (start == -1 || end == -1)
			return "";

		try {
			// start + 2 skips the dash and the character after it, so "x - Name: y" gives "Name".
			// If ':' follows the dash too closely, as in "a-:b", substring throws and the empty
			// default is returned.
			name = data.substring(start + 2, end);
		} catch (Exception e) {
		}

		return name;
	}

	static public void openWordsToImport(Context context) {
		Intent activityIntent = new Intent(context, WordsToImport_Activity.class);
		context.startActivity(activityIntent);
	}

	public static void scheduleRepeatingAlarm(Context context, long firstRun, long interval) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// RTC takes firstRun as wall-clock milliseconds and does not wake the device, and the
		// inexact variant lets the system shift and batch deliveries.
		alarmMgr.setInexactRepeating(AlarmManager.RTC,  firstRun, interval, createAlarmIntent(context));
	}
	
	public static void scheduleSyncAlarm(Context context, long firstRun, long interval) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		alarmMgr.setInexactRepeating(AlarmManager.RTC,  firstRun, interval, createSyncIntent(context));
	}

	public static PendingIntent createAlarmIntent(Context context) {

		Intent intent = new Intent(context, receiverClass);

		// Uses request code 0, like createSyncIntent; the two stay distinct because one is a
		// broadcast and the other a service PendingIntent.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	public static PendingIntent createSyncIntent(Context context) {

		Intent intent = new Intent(context, SyncService.class);
		// Extras are ignored when AlarmManager matches intents, so cancelServiceAlarm finds the
		// sync alarm whatever value is stored here.
		intent.putExtra("typeSyncIntent", "typeSyncNormalIntent");
		
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	static public void cancelReceiverAlarm(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(createAlarmIntent(context));
	}
	
	static public void cancelServiceAlarm(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(createSyncIntent(context));
	}

	static public boolean isRunning() {
		return running;
	}

	static public void setRunning(boolean running) {
		DictionaryUtils.running = running;
	}

	// returns the import frequency in milliseconds for the given preference value
	static public long getFrequencyMillis(String interval) {

		// For example "1" gives 7 × 86,400,000 = 604,800,000 ms.
		long time = 0;

		// Each option value maps to a period, and anything else gives 0.
		if (interval.equals("0"))
			time = AlarmManager.INTERVAL_DAY;
		else if (interval.equals("1"))
			time = AlarmManager.INTERVAL_DAY * 7;
		else if (interval.equals("2"))
			time = AlarmManager.INTERVAL_DAY * 14;
		else if (interval.equals("3"))
			time = AlarmManager.INTERVAL_DAY * 30;

		return time;
	}
	
	/**
	 * Maps "0" to "4" to 12 hours, 1, 2, 3 and 7 days in milliseconds; any other value gives 0.
	 */
	static public long getSyncPeriodMillis(String interval) {

		long time = 0;

		if (interval.equals("0"))
			time = AlarmManager.INTERVAL_HALF_DAY;
		else if (interval.equals("1"))
			time = AlarmManager.INTERVAL_DAY;
		else if (interval.equals("2"))
			time = AlarmManager.INTERVAL_DAY * 2;
		else if (interval.equals("3"))
			time = AlarmManager.INTERVAL_DAY * 3;
		else if (interval.equals("4"))
			time = AlarmManager.INTERVAL_DAY * 7;

		return time;
	}

	/**
	 * Exact, case-sensitive lookup; an unknown name gives "". displayNameFromLocale holds the same
	 * pairs in reverse, so a change here must be made there too.
	 */
	static public String localeFromDisplayName(String displayName) {

		String locale = "";

		if (displayName.equals("English"))
			locale = "en";
		else if (displayName.equals("English (UK)"))
			locale = "en_GB";
		else if (displayName.equals("English (US)"))
			locale = "en_US";
		else if (displayName.equals("Italiano"))
			locale = "it";
		else if (displayName.equals("Deutsch"))
			locale = "de";
		else if (displayName.equals("Español"))
			locale = "es";
		else if (displayName.equals("Français"))
			locale = "fr";
		else if (displayName.equals("Čeština"))
			locale = "cs";
		else if (displayName.equals("Hrvatski"))
			locale = "hr";
		else if (displayName.equals("Norsk bokmål"))
			locale = "nb";
		else if (displayName.equals("Portugês (Portugal)"))
			locale = "pt_PT";
		else if (displayName.equals("Portugês (Brasil)"))
			locale = "pt_BR";
		else if (displayName.equals("Türkçe"))
			locale = "tr";
		else if (displayName.equals("Српски"))
			locale = "sr";
		else if (displayName.equals("Slovenščina"))
			locale = "sl";
		else if (displayName.equals("Polski"))
			locale = "pl";
		else if (displayName.equals("Nederlands"))
			locale = "nl";
		else if (displayName.equals("Latviešu"))
			locale = "lv";
		else if (displayName.equals("Lietuvių"))
			locale = "lt";
		else if (displayName.equals("Ελληνικά"))
			locale = "el";
		else if (displayName.equals("Dansk"))
			locale = "da";
		else if (displayName.equals("Svenska"))
			locale = "sv";
		else if (displayName.equals("Suomi"))
			locale = "fi";
		else if (displayName.equals("Русский"))
			locale = "ru";
		else if (displayName.equals("Română"))
			locale = "ro";
		else if (displayName.equals("Magyar"))
			locale = "hu";
		else if (displayName.equals("Slovenčina"))
			locale = "sk";

		return locale;
	}

	static public String displayNameFromLocale(String locale) {

		String displayName = "";

		if (locale.equals("en"))
			displayName = "English";
		else if (locale.equals("en_GB"))
			displayName = "English (UK)";
		else if (locale.equals("en_US"))
			displayName = "English (US)";
		else if (locale.equals("it"))
			displayName = "Italiano";
		else if (locale.equals("de"))
			displayName = "Deutsch";
		else if (locale.equals("es"))
			displayName = "Español";
		else if (locale.equals("fr"))
			displayName = "Français";
		else if (locale.equals("cs"))
			displayName = "Čeština";
		else if (locale.equals("hr"))
			displayName = "Hrvatski";
		else if (locale.equals("nb"))
			displayName = "Norsk bokmål";
		else if (locale.equals("pt_PT"))
			displayName = "Portugês (Portugal)";
		else if (locale.equals("pt_BR"))
			displayName = "Portugês (Brasil)";
		else if (locale.equals("tr"))
			displayName = "Türkçe";
		else if (locale.equals("sr"))
			displayName = "Српски";
		else if (locale.equals("sl"))
			displayName = "Slovenščina";
		else if (locale.equals("pl"))
			displayName = "Polski";
		else if (locale.equals("nl"))
			displayName = "Nederlands";
		else if (locale.equals("lv"))
			displayName = "Latviešu";
		else if (locale.equals("lt"))
			displayName = "Lietuvių";
		else if (locale.equals("el"))
			displayName = "Ελληνικά";
		else if (locale.equals("da"))
			displayName = "Dansk";
		else if (locale.equals("sv"))
			displayName = "Svenska";
		else if (locale.equals("fi"))
			displayName = "Suomi";
		else if (locale.equals("ru"))
			displayName = "Русский";
		else if (locale.equals("ro"))
			displayName = "Română";
		else if (locale.equals("hu"))
			displayName = "Magyar";
		else if (locale.equals("sk"))
			displayName = "Slovenčina";

		return displayName;
	}


	static public void openWelcome(Context context) {
		Intent activityIntent = new Intent(context, WelcomeActivity.class);
		context.startActivity(activityIntent);
	}

	public static Class<?> getAlarmClass() {
		return alarmClass;
	}

	/**
	 * Assumes cursor row i matches list position i, and collects the column value for each checked
	 * position in list order.
	 */
	public static String[] getCheckedValues(ListView listView, Cursor cursor, String column) {

		int count = listView.getCount();
		SparseBooleanArray positions = listView.getCheckedItemPositions();

		ArrayList<String> values = new ArrayList<String>();

		for (int i = 0; i < count; i++) {
			if (positions.get(i) == true) {
				cursor.moveToPosition(i);
				values.add(cursor.getString(cursor.getColumnIndex(column)));
			}
		}

		return values.toArray(new String[0]);
	}

	public static ContentValues[] getCheckedContentValues(ListView listView, Cursor cursor, String locale) {

		int count = listView.getCount();
		SparseBooleanArray positions = listView.getCheckedItemPositions();

		// Sized by getCheckedCount, so the loop fills every slot when the checked positions agree
		// with that count.
		ContentValues[] contentValues = new ContentValues[getCheckedCount(listView)];

		String mWord;
		String shortcut;
		String id;

		int j = 0;

		for (int i = 0; i < count; i++) {
			if (positions.get(i) == true) {
				cursor.moveToPosition(i);

				id = cursor.getString(cursor.getColumnIndex(Words._ID));
				mWord = cursor.getString(cursor.getColumnIndex(Words.WORD));
				shortcut = null;
				
				// If the shortcut column cannot be read, the exception is ignored and the entry is
				// built without a shortcut.
				try{
					shortcut = cursor.getString(cursor.getColumnIndex(Words.SHORTCUT));
				} catch(Exception e) {
					
				}

				contentValues[j] = new ContentValues();

				contentValues[j].put(Words._ID, id);
				contentValues[j].put(Words.WORD, mWord);
				contentValues[j].put(Words.LOCALE, locale);
				
				if(shortcut != null)
					contentValues[j].put(Words.SHORTCUT, shortcut);

				j++;
			}
		}

		return contentValues;
	}

	public static void showKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}

	public static void hideKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
	}

	public static int getCheckedCount(ListView listView) {

		int count;
		
		// From Honeycomb the framework count is used; older versions check every position one by
		// one.
		if(getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {

			// use the framework function
			count = listView.getCheckedItemCount();
			
		} else {
			
			count = 0;
			
			// count iterativelly the checked
			for (int i = listView.getCount() - 1; i >= 0; i--) {
				if(listView.isItemChecked(i)) {
					count++;
				}
			}
		}
		
		return count;
	}

	public static boolean hasReadSmsPermission(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
	}

	// Runtime permissions exist only from API 23; before that they are granted at install.
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if(getSdkVersion() >= Build.VERSION_CODES.M)
			activity.requestPermissions(permissions, requestCode);
	}

	/**
	 * Reads the Settings.Secure ANDROID_ID value for this device.
	 */
	public static String getAndroidId(Context context) {

		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		return android_id;
	}

	public static void startSync(Context context, String codeType) {

		Intent intent = new Intent(context, SyncService.class);
		intent.putExtra("typeSyncIntent", codeType);

		context.startService(intent);
	}
	
	/**
	 * Returns the languages from loadLanguages with the "all" locale name appended as the last
	 * entry.
	 */
	public static String[] getAllLocales() {
		
		String[] langs = DictionaryDatabase.loadLanguages();
		String[] locales = new String[langs.length + 1];
		
		for(int i = 0; i < langs.length; i++) {
			locales[i] = langs[i];
		}
		
		locales[langs.length] = UserDictionaryHelper.allLocaleName();
		
		return locales;
    }
	
	/**
	 * Returns null when the query gives no cursor. The list starts with getAllLocales and then
	 * adds each distinct, non-null locale from the user dictionary in the order found; contains()
	 * is a linear scan per row.
	 */
	public static ArrayList<String> getDictionaryLocales(Context context) {

		ArrayList<String> mLocaleSet = null;

		Cursor cursor = context.getContentResolver().query(UserDictionary.Words.CONTENT_URI, new String[] { UserDictionary.Words.LOCALE }, null, null, null);

		if (cursor != null) {

			mLocaleSet = new ArrayList<String>();

			// Add the All locale
			for(String locale: getAllLocales())
				mLocaleSet.add(locale);

			// Add the rest
			int columnIndex;
			String locale;

			if (cursor.getCount() > 0) {
				columnIndex = cursor.getColumnIndex(UserDictionary.Words.LOCALE);

				while (cursor.moveToNext()) {
					locale = cursor.getString(columnIndex);

					if (locale != null && !mLocaleSet.contains(locale))
						mLocaleSet.add(locale);
				}

			}

			cursor.close();
		}

		return mLocaleSet;
	}
	
	/**
	 * "all" becomes the localized all-languages string. Other codes are turned into a Locale,
	 * split into language and country when they hold '_', and shown in the device's default
	 * language. A country adds its ISO3 code, so "en_GB" shows as "English (GBR)" on an English
	 * device.
	 */
	public static ArrayList<String> getLanguageNames(Context context, ArrayList<String> locales) {

		if (locales == null)
			return null;

		ArrayList<String> languages = new ArrayList<String>();

		String language;
		Locale locale;

		for (int i = 0; i < locales.size(); i++) {

			language = locales.get(i);

			// this is for all case
			if (!language.equals("all")) {

				boolean countryCode = language.contains("_");

				// get the correct name
				if (countryCode) {
					String[] localeSplit = language.split("_");
					locale = new Locale(localeSplit[0], localeSplit[1]);
				} else
					locale = new Locale(language);

				language = locale.getDisplayLanguage();

				// add Country Code
				if (countryCode)
					language += " (" + locale.getISO3Country() + ")";

				// Inserting at index i appends here, since exactly one entry is added per pass and
				// the list size equals i.
				languages.add(i, StringUtils.capitalize(language));

			} else {
				languages.add(i, context.getString(R.string.allLanguages));
			}
		}

		return languages;
	}
}
