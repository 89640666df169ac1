/*
 * First-run screen where the user picks up to three languages from a fixed list, then downloads
 * and imports a word list for each one. onCreate builds the checkable list and creates the working
 * directories, and onItemClick limits the selection and keeps the button label and enabled state
 * in step. onClick starts DownloadTask when a network is available. For each language the task
 * downloads a profile and a zipped word list, unzips it, and streams the XML into
 * DictionaryDatabase inside one transaction. The activity and its inner classes share db,
 * listView, adapter and prefs.
 */
package com.garvanix.dictionaryplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class WelcomeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * These display names are turned into locale codes by DictionaryUtils.localeFromDisplayName,
	 * and the adapter compares them with saved languages converted back by displayNameFromLocale,
	 * so every entry must survive both conversions.
	 */
	private static final String[] languageNames = { "English", "English (UK)", "English (US)", "Italiano", "Deutsch", "Español", "Français", "Čeština", "Hrvatski", "Norsk bokmål",
			"Portugês (Portugal)", "Portugês (Brasil)", "Türkçe", "Српски", "Slovenščina", "Polski", "Nederlands", "Latviešu", "Lietuvių", "Ελληνικά", "Dansk", "Svenska", "Suomi",
			"Русский", "Română", "Magyar", "Slovenčina" };
	private static final String baseDir = DictionaryUtils.appDir;
	/**
	 * Appended straight onto baseDir with no separator, so the resulting paths are only correct if
	 * baseDir ends with one.
	 */
	private static String dictionariesDir = "dictionaries/";
	private static String profilesDir = "profiles/";
	private ListView listView;
	private Button downloadButton;
	SharedPreferences prefs;
	private DictionaryDatabase db;
	private LanguageAdapter adapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);
		listView = (ListView) findViewById(R.id.listView_DownloadLanguages);
		listView.setOnItemClickListener(this);
		downloadButton = (Button) findViewById(R.id.button_DownloadLanguages);
		downloadButton.setOnClickListener(this);
		// The button stays disabled until onItemClick sees at least one checked item.
		disableButton();
		updateButtonText();
		// db must be set before the adapter is built, because the LanguageAdapter constructor
		// calls db.loadLanguages().
		db = DictionaryDatabase.getInstance(this);
		adapter = new LanguageAdapter(this, R.layout.list_row_welcome_activity, R.id.welcomeActivityTxtView, languageNames);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// mkdir creates only one level, so the base directory is made before its two
		// subdirectories.
		File f = new File(baseDir);
		if (!f.exists()) {
			f.mkdir();
		}
		File f2 = new File(baseDir + dictionariesDir);
		if (!f2.exists()) {
			f2.mkdir();
		}
		File f3 = new File(baseDir + profilesDir);
		if (!f3.exists()) {
			f3.mkdir();
		}
	}

	/**
	 * Returns the locale codes of checked rows that the database does not hold yet, so already
	 * installed languages that the adapter pre-checks are not fetched again; the list is empty
	 * when nothing new is checked.
	 */
	private ArrayList<String> getSelectedLanguages() {
		int listViewLength = listView.getCount();
		SparseBooleanArray sparseArray = listView.getCheckedItemPositions();
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < listViewLength; i++) {
			if (sparseArray.get(i)) {
				String language = DictionaryUtils.localeFromDisplayName(adapter.getItem(i));
				if (!db.hasLanguage(language)) {
					result.add(language);
				}
			}
		}
		return result;
	}

	public class DownloadTask extends AsyncTask<Void, String, Boolean> {

		/**
		 * Collects the text of each "w" element and inserts it when the next end tag arrives; for
		 * example, the element w containing "cat" becomes insertWord("cat", currentLanguage).
		 */
		private final class WordHandler extends DefaultHandler {

			boolean insideWord = false;
			private String currentLanguage;
			private StringBuilder word = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				if (qName.equals("w")) {
					insideWord = true;
					// Clears the previous word so its text is not carried into the next one.
					word.setLength(0);
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// The parser may hand one word's text over in several pieces.
				if (insideWord) {
					word.append(ch, start, length);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (insideWord) {
					db.insertWord(word.toString(), currentLanguage);
					// Clearing the flag keeps the end tags of other elements from inserting the
					// same word again.
					insideWord = false;
				}
			}

			/**
			 * One handler is reused for every language, so this must be called before each parse.
			 */
			public void setLanguage(String language) {
				currentLanguage = language;
			}
		}

		private Context context;
		private ProgressDialog progressDialog;
		private String language;
		private ArrayList<String> selectedLanguages;

		public DownloadTask(Context context) {
			this.context = context;
			// The selection is captured here, on the UI thread, so the background work never reads
			// the ListView, and checks made later have no effect on this run.
			selectedLanguages = getSelectedLanguages();
			progressDialog = new ProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setTitle(getString(R.string.initializeLanguages));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Any failure closes the open transaction, deletes the dictionaries directory and returns
		 * false. On success the word index is built and the working files are removed.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			SAXParser parser;
			boolean result = false;
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				parser = factory.newSAXParser();
				WordHandler wordHandler = new WordHandler();
				// Recreated on each run, because a previous run deleted it with deleteRecursive.
				new File(baseDir + dictionariesDir).mkdirs();
				// All selected languages are inserted within this single transaction.
				db.startTransaction();
				for (int i = 0; i < selectedLanguages.size(); i++) {
					try {
						language = selectedLanguages.get(i);
						wordHandler.setLanguage(language);
						String wordListName = language + "_wordlist.zip";
						String baseURL = "http://downloads.example/dictionary_android/dictionaries/" + wordListName;
						String baseProfileURL = "http://downloads.example/dictionary_android/profiles/";
						URL url = new URL(baseURL);
						URL profileURL = new URL(baseProfileURL + language);
						String localizedLanguage = DictionaryUtils.displayNameFromLocale(language);
						String status = getString(R.string.downloading) + " " + getString(R.string.language) + ": " + localizedLanguage;
						publishProgress(status);
						// The return value is ignored, so a missing profile does not stop the
						// import.
						downloadFile(profileURL, language, baseDir + profilesDir);
						if (downloadFile(url, wordListName, baseDir + dictionariesDir)) {
							result = unzipFile(baseDir + dictionariesDir, wordListName);
						}
						if (result) {
							status = getString(R.string.importing) + " " + getString(R.string.language) + ": " + localizedLanguage + getString(R.string.userfriendly_message_dictionaryimporting);
							publishProgress(status);
							// For a code xx, the archive xx_wordlist.zip has to contain
							// xx_wordlist.xml, or opening it throws and the outer catch fails the
							// whole run.
							String xmlFile = language + "_wordlist.xml";
							try (InputStream input = new FileInputStream(baseDir + dictionariesDir + xmlFile)) {
								parser.parse(input, wordHandler);
							}
							db.addSavedLanguage(language);
						} else {
							if (db.isInTransaction()) {
								db.finishTransaction();
							}
							deleteRecursive(baseDir + dictionariesDir);
							return result;
						}
					} catch (MalformedURLException e) {
						if (db.isInTransaction()) {
							db.finishTransaction();
						}
						deleteRecursive(baseDir + dictionariesDir);
						return false;
					}
				}
				// The index is created only after every word has been inserted, then the inserter
				// is closed and the transaction finished.
				db.createWordIndex();
				db.closeInserter();
				if (db.isInTransaction()) {
					db.finishTransaction();
				}
				deleteRecursive(baseDir + dictionariesDir);
				DictionaryUtils.cancelAlarm(context);
			} catch (Exception e) {
				// The database is checked for being open before asking about the transaction.
				if (db.isDatabaseOpen() && db.isInTransaction()) {
					db.finishTransaction();
				}
				deleteRecursive(baseDir + dictionariesDir);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissing can throw if the activity's window is already gone, and that error is
			// ignored.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {

			}
			// The welcome flag is stored whether or not the import succeeded.
			prefs.edit().putBoolean("welcomeShowed", true).commit();
			if (result == true) {
				finish();
			} else {
				Toast.makeText(context, context.getString(R.string.errorImportLanguages), Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		};

		@Override
		protected void onProgressUpdate(String... values) {
			// Each publishProgress call passes exactly one status string.
			progressDialog.setMessage(values[0]);
			super.onProgressUpdate(values);
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void updateButtonText() {
		// getCheckedItemIds only reports items because the adapter declares stable ids. The count
		// includes installed languages that getView has checked.
		int checkedLanguages = listView.getCheckedItemIds().length;
		String buttonText = getString(R.string.import_) + " " + checkedLanguages + " " + getString(R.string.languages);
		downloadButton.setText(buttonText);
	}

	@Override
	public void onClick(View v) {
		if (v == downloadButton) {
			// The task is built with this activity as its context, and building it captures the
			// current selection.
			if (DictionaryUtils.isNetworkAvailable(this)) {
				new DownloadTask(this).execute();
			} else {
				Toast toast = Toast.makeText(this, getString(R.string.noConnection), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * An existing file is taken as already downloaded and true is returned without any network
	 * access. Otherwise the stream is copied in 1024-byte chunks.
	 */
	public boolean downloadFile(URL downloadURL, String fileName, String baseDir) {
		String destinationFile = baseDir + fileName;
		File f = new File(destinationFile);
		if (!f.exists()) {
			try (InputStream input = new BufferedInputStream(downloadURL.openStream());
					OutputStream output = new FileOutputStream(destinationFile)) {
				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.flush();
			} catch (Exception e) {
				// A partial file would be taken as a finished download next time.
				f.delete();
				return false;
			}
		}
		return true;
	}

	/**
	 * Extracts every entry under baseDirectory, then deletes the archive. On an IOException it
	 * returns false and leaves any extracted files for the caller's cleanup.
	 */
	private boolean unzipFile(String baseDirectory, String zipFileName) {
		try (FileInputStream fileInputStream = new FileInputStream(baseDirectory + zipFileName);
				ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream))) {
			ZipEntry zipEntry = null;
			int count = 0;
			byte buffer[] = new byte[1024];
			// The trailing separator keeps a sibling with the same prefix, such as dictionaries2,
			// from passing the startsWith test.
			String targetPath = new File(baseDirectory).getCanonicalPath() + File.separator;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String entryName = zipEntry.getName();
				// Reject entries that would be written outside the target directory
				if (!new File(baseDirectory + entryName).getCanonicalPath().startsWith(targetPath)) {
					throw new IOException("Zip entry outside target directory: " + entryName);
				}
				if (zipEntry.isDirectory()) {
					File directory = new File(baseDirectory + entryName);
					directory.mkdirs();
				} else {
					try (FileOutputStream fileOutputStream = new FileOutputStream(baseDirectory + entryName)) {
						while ((count = zipInputStream.read(buffer)) != -1) {
							fileOutputStream.write(buffer, 0, count);
						}
					}
					// Each entry is closed before getNextEntry moves on to the next one.
					zipInputStream.closeEntry();
				}
			}
			zipInputStream.close();
			File deleteFile = new File(baseDirectory + zipFileName);
			if (deleteFile.exists()) {
				deleteFile.delete();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public class LanguageAdapter extends ArrayAdapter<String> {

		private String[] checkedLanguages;
		private int rowLayout;
		private LayoutInflater inflater;

		public LanguageAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
			super(context, resource, textViewResourceId, objects);
			// Saved languages are converted to display names so that getView can compare them with
			// the list items.
			checkedLanguages = db.loadLanguages();
			for (int i = 0; i < checkedLanguages.length; i++) {
				checkedLanguages[i] = DictionaryUtils.displayNameFromLocale(checkedLanguages[i]);
			}
			rowLayout = resource;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			// With nothing saved, the default view is used and recycled. Otherwise a fresh row is
			// inflated for every call, and installed languages are checked and their text is
			// disabled.
			if (checkedLanguages.length > 0) {
				String language = getItem(position);
				row = inflater.inflate(R.layout.list_row_welcome_activity, null);
				TextView textView = (TextView) row.findViewById(R.id.welcomeActivityTxtView);
				textView.setText(language);
				for (String checked : checkedLanguages) {
					if (language.equals(checked)) {
						// Installed languages therefore become checked only once their row is
						// drawn, and from then on they count toward the button label and the
						// three-item limit.
						listView.setItemChecked(position, true);
						textView.setClickable(true);
						textView.setEnabled(false);
					}
				}
			} else {
				row = super.getView(position, convertView, parent);
			}
			return row;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The count is read after the click has already toggled the item, so checking a fourth
		// item gives 4, which is over 3 and is unchecked again.
		int checkedItems = listView.getCheckedItemIds().length;
		if (checkedItems > 3) {
			listView.setItemChecked(position, false);
			Toast.makeText(this, getString(R.string.maxLanguagesSelectable), Toast.LENGTH_SHORT).show();
		}
		updateButtonText();
		// The button is disabled only when the count is zero.
		if (checkedItems == 0) {
			disableButton();
		} else {
			enableButton();
		}
	}

	private void enableButton() {
		downloadButton.setEnabled(true);
	}

	private void disableButton() {
		downloadButton.setEnabled(false);
	}

	/**
	 * Works depth first, because File.delete does not remove a directory that still has contents.
	 */
	private void deleteRecursive(String path) {
		File fileOrDirectory = new File(path);
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child.getAbsolutePath());
			}
		}
		fileOrDirectory.delete();
	}
}
