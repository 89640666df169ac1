/*
 * Shows the user-dictionary words of one locale, chosen by an intent extra, and lets the user
 * insert, edit and delete them. onCreate queries the platform UserDictionary provider into a
 * cursor that feeds the list and stays open until onDestroy. The same cursor is later read to get
 * the original values of checked rows. Checking rows drives a contextual action mode whose menu
 * switches between a one-row and a many-row variant by the checked count. Writes go through
 * UserDictionaryHelper, with deletes run on an AsyncTask behind a shared progress dialog, and the
 * mode is finished after edits and deletes so its teardown clears the checks.
 */
package com.garvanix.dictionaryplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.UserDictionary;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public  class WordsListOfLocale_activity extends SherlockActivity 
{
	/**
	 * Locale passed to the helper on insert, update and delete; it is set to null when the extra
	 * is "all", so new words are stored without a locale.
	 */
	private String 		locale;
	private ListView 	listView=null;
	/**
	 * Cursor over the shown words, opened in onCreate and closed in onDestroy; list positions
	 * match its row positions.
	 */
	private Cursor 		cursore;
	/**
	 * Current contextual mode, or null when none is shown; showActionMode starts one only while
	 * this is null, and onDestroyActionMode resets it.
	 */
	private ActionMode actionMode = null;
	private SimpleCursorAdapter adapter; 
	private 	ProgressDialog progressDialog;
	private Context context;
	/**
	 * Callbacks of the contextual mode; its menus and actions work on whichever rows are checked
	 * in listView.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

	        // Called when the action mode is created; startActionMode() was called
	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	            // Inflate a menu resource providing context menu items
	            MenuInflater inflater = getSupportMenuInflater();
	            inflater.inflate(R.menu.actionmode_oneselected_wordslistoflocale_menu, menu);
	            return true;

	        }
	        // Re-run by invalidate after the checked count changes, so the menu is rebuilt for one
	        // row or for several; with no row checked it returns false and leaves the menu as it
	        // was.
	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	        {
	            // Here, you can checked selected items to adapt available actions
	        	
	        	boolean result = true;
	        	int checked = DictionaryUtils.getCheckedCount(listView);
	        	if(checked==1)
	        	{
	        		menu.clear();
	        		getSupportMenuInflater().inflate(R.menu.actionmode_oneselected_wordslistoflocale_menu,menu);
	        	}
	        	else if(checked>1)
	        	{
	        		menu.clear();
	        		getSupportMenuInflater().inflate(R.menu.actionmode_multipleselected_wordslistoflocale_menu,menu);
	        		
	        	}
	        	else result = false;
	        	return result;
	        }
	        // Edit opens a dialog prefilled from the checked row; delete, select all and deselect
	        // all are handled below, and only those three set the return value to true.
	        @Override
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
	        {
	            // Respond to clicks on the actions in the menu
		    	boolean result = false;
	    		if(item.getItemId()==R.id.modifyWord_wordsListMenu)
	    		{
	    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	        
	    	        LayoutInflater layoutInflater = LayoutInflater.from(context);
	    			View viewDialog = layoutInflater.inflate(R.layout.insert_new_word_layout, null);
	    	        
	    	        builder.setTitle(getString(R.string.modifyWord));
	    	        
	    	        builder.setView(viewDialog);
	    	        
	    	        final EditText wordEditText = (EditText) viewDialog.findViewById(R.id.word_editText);
	    	        final EditText shortcutEditText = (EditText) viewDialog.findViewById(R.id.shortcut_editText);
	    	          
	    	        // Scans every position and keeps the last checked one, so with rows 2 and 5
	    	        // checked the row at 5 is edited.
	    	        SparseBooleanArray positions = listView.getCheckedItemPositions();
	    	        int checkedPosition = 0;
	    	        for (int i = 0; i < listView.getCount(); i++)
	    	        {
	    	        	if(positions.get(i))
	    	        	{
	    	        		checkedPosition = i;
	    	        	}
	    	        }
	    	        // The cursor is moved to the list position because adapter rows and cursor
	    	        // rows share the same order.
	    	        cursore.moveToPosition(checkedPosition);
	    	        
	    	        final String originalWord = cursore.getString(cursore.getColumnIndex("word"));
	    	        final String originalId =cursore.getString(cursore.getColumnIndex("_id"));
	    	        
	    	        wordEditText.setText(originalWord);
					// The shortcut column is queried only from Jelly Bean on, so on older versions
					// the field is hidden instead of filled.
					if(DictionaryUtils.getSdkVersion()<Build.VERSION_CODES.JELLY_BEAN)
					{
						shortcutEditText.setVisibility(View.INVISIBLE);
					}
					else
					{
						shortcutEditText.setText(cursore.getString(cursore.getColumnIndex("shortcut")));
					}
					wordEditText.setSelectAllOnFocus(true);
					DictionaryUtils.showKeyboard(context);
					// A final copy lets the OK listener uncheck the edited row.
					final int checkedPositionFinal = checkedPosition;
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int id) 
					    {
					    	String word = wordEditText.getText().toString();
					    	String shortcut = shortcutEditText.getText().toString();
					    	// An empty word is rejected, as on insert.
					    	if(word.length()==0)
					    	{
					    		Toast.makeText(context, getText(R.string.insertValidWord) , Toast.LENGTH_SHORT).show();
					    		return;
					    	}
					    	ContentValues newDictionary = new ContentValues();
			    	        newDictionary.put("word",word);
			    	        if(DictionaryUtils.getSdkVersion()>=Build.VERSION_CODES.JELLY_BEAN)
			    	        {
								newDictionary.put(UserDictionary.Words.SHORTCUT, shortcut);
			    	        }	      
		    	            newDictionary.put(UserDictionary.Words.LOCALE, locale);

							// The old values let the helper match the row being replaced; the
							// locale here is null for the "all" list.
							ContentValues oldDictionary = new ContentValues();
			    	        oldDictionary.put("word",originalWord);
			    	        oldDictionary.put("locale", locale);
			    	        
			    	        String originalShortcut = null;
			    	        // On versions without the shortcut column this read can throw; the
			    	        // empty catch then leaves originalShortcut null, so no old shortcut is
			    	        // added.
			    	        try
			    	        {
				    	        originalShortcut = cursore.getString(cursore.getColumnIndex("shortcut"));			    	        	
			    	        }
			    	        catch (Exception e){}
			    	        
			    	        if(originalShortcut!=null)
			    	        {
								oldDictionary.put(UserDictionary.Words.SHORTCUT, originalShortcut);
			    	        }
			    	        // A count above zero means the row was changed; any other count is
			    	        // reported as a duplicate word.
			    	        int updatedRow = UserDictionaryHelper.updateWord(context, oldDictionary, newDictionary, originalId,true);
			    	        
			    	        if(updatedRow>0)
			    	        {
			    	        	 Toast.makeText(context,getText(R.string.wordModifiedSuccess) , Toast.LENGTH_SHORT).show();
			    	        }
							else
							{
								 Toast.makeText(context,getText(R.string.wordAlreadyExists) , Toast.LENGTH_LONG).show();
							}
			    	        DictionaryUtils.hideKeyboard(context);
			    	        // Unchecking the row and finishing the mode closes the contextual bar;
			    	        // onDestroyActionMode then clears any remaining checks.
			    	        listView.setItemChecked(checkedPositionFinal, false);
			                actionMode.finish();
					    }
					});
					builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int id) 
					    {
					    	dialog.cancel();
			    	        DictionaryUtils.hideKeyboard(context);
					    }
					});
	    			builder.show();
	    		}
		        // Deletion asks for confirmation first and finishes the mode only after the
		        // background work completes.
		        if(item.getItemId()==R.id.delete_button_wordsList_menu)
		        {
		            deleteSelectedWords();
		            result = true;
		        }
				else if(item.getItemId()==R.id.select_all_wordsListMenu)
				{
					selectAll();
					result = true;
				}
				else if(item.getItemId()==R.id.deselect_all_wordsListMenu)
				{
					deselectAll();
					 actionMode.finish();
					result = true;	
				}
	    		return result;
	        }

	        // Runs whenever the mode ends, including after an edit, a delete or the back button;
	        // clearing the checks and nulling the field lets the next checked row start a fresh
	        // mode.
	        @Override
	        public void onDestroyActionMode(ActionMode mode) 
	        {
	            deselectAll();
	            actionMode = null;
	        }
	};
		
/**
 * Reads the target locale, sets up the list and its selection handling, then queries the provider
 * once and binds the cursor to the list.
 */
@Override
protected void onCreate(android.os.Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.words_list_of_locale_activity);

	context =  this;
	
	// Intent extra holding the locale code, or "all" for words stored without a locale.
	locale = getIntent().getStringExtra("localeSceltoExtraIntent");
	
	listView = (ListView) findViewById(R.id.listView_wordsListOflocalesUserDictionary);
	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	
	// Each tap toggles a row in multiple-choice mode, and the new count decides what happens: one
	// checked starts or refreshes the mode, more than one refreshes its menu, none ends it.
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
		{

			int n = DictionaryUtils.getCheckedCount(listView);
			if(n==1)
			{
				showActionMode();
			}
			else if(n>1)
			{
				if(actionMode!=null)
					actionMode.invalidate();
			}
			else
			{
				if(actionMode!=null)
					actionMode.finish();
			}
		}
	});
	
	// Shared by the delete task; the user cannot dismiss it while the delete runs, and
	// onPostExecute dismisses it.
	progressDialog =  new  ProgressDialog(this);
	progressDialog.setCancelable(false);
	progressDialog.setIndeterminate(true);
	
	String where = "locale = ?";

	String [] args = new String[1]; 
	args[0] = locale;
	// For "all" the query matches rows whose locale is null and takes no selection arguments;
	// locale is also nulled for later writes.
	if(locale.equals("all"))
	{
		args = null;
		this.locale = null;
		where = "locale IS NULL";
	}
	String[] columns = null;
	// The shortcut column exists in the provider from Jelly Bean on, so older versions query only
	// _id and word.
	if(DictionaryUtils.getSdkVersion()>=Build.VERSION_CODES.JELLY_BEAN)
	{
		columns =  new String[]{"_id","word","shortcut"};
	}
	else
	{
		columns =  new String[]{"_id","word"};
	}
			
	// Sorted by word, so the list is alphabetical; if the provider returns null, no adapter is
	// set.
	cursore = getContentResolver().query(
			UserDictionary.Words.CONTENT_URI,
			columns, 
			where,
			args, 
			"word");
	if(cursore!=null)
	{	
		// Binds only the word column to the row text view; _id stays in the projection because
		// SimpleCursorAdapter requires that column.
		adapter = 
				new SimpleCursorAdapter(this,
										R.layout.words_of_locales_list_item,
										cursore,
										new String[] { "word" },
										new int[] {R.id.wordsOflocales_textView_activity});
	    	
		listView.setAdapter(adapter);

		// The empty view is attached only when this first query returned no rows.
		if(cursore.getCount()==0)
		{
			TextView emptyListTextView = (TextView) findViewById(R.id.emptyView_wordsListOflocalesUserDictionary);
			emptyListTextView.setVisibility(View.VISIBLE);
			listView.setEmptyView(emptyListTextView);
		}
	}
	UserDictionaryHelper.initDictionary(context);
}

/**
 * Handles the actions of the bar shown when no contextual mode is active: insert, select all and
 * deselect all.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	boolean result=false;
	if(item.getItemId()==R.id.insert_new_word_wordsList_menu)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        LayoutInflater layoutInflater = LayoutInflater.from(context);
		View viewDialog = layoutInflater.inflate(R.layout.insert_new_word_layout, null);
        
        builder.setTitle(getString(R.string.insertNewWord));
        builder.setView(viewDialog);
          
		final EditText wordEditText = (EditText) viewDialog.findViewById(R.id.word_editText);
		final EditText shortcutEditText = (EditText) viewDialog.findViewById(R.id.shortcut_editText);
		if(DictionaryUtils.getSdkVersion()<Build.VERSION_CODES.JELLY_BEAN)
		{
			shortcutEditText.setVisibility(View.INVISIBLE);
		}
		wordEditText.setSelectAllOnFocus(true);
		DictionaryUtils.showKeyboard(context);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int id) 
		    {
		    	String word = wordEditText.getText().toString();
		    	// An empty word is not inserted; the dialog still closes and the user gets a
		    	// toast.
		    	if(word.length()>0)
		    	{
		    		String shortcut = shortcutEditText.getText().toString();
		    		
		    		ContentValues newDictionaryEntry = new ContentValues();
		    		newDictionaryEntry.put("word",word);
		    		// An empty shortcut is left out of the values instead of being stored as an
		    		// empty string.
		    		if(shortcut.length()>0)
		    		{
		    			newDictionaryEntry.put(UserDictionary.Words.SHORTCUT, shortcut);
		    		}
		    		newDictionaryEntry.put(UserDictionary.Words.LOCALE, locale);

					String insertId = UserDictionaryHelper.insertWord(getApplicationContext(), newDictionaryEntry,true);
					
					// The helper returns "-1" when the word was not inserted, and that case is
					// shown as a duplicate.
					if(insertId.equals("-1"))
					{			
						Toast.makeText(context, getString(R.string.wordAlreadyExists), Toast.LENGTH_LONG).show();
					}
					else
					{
				       	Toast.makeText(context, getString(R.string.wordInsertedSuccess) , Toast.LENGTH_SHORT).show();
				    }
					DictionaryUtils.hideKeyboard(context);
		    	}
		    	else
		    	{
		    		Toast.makeText(context, getText(R.string.insertValidWord) , Toast.LENGTH_SHORT).show();
		    	}
		    }
		});
		builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int id) 
		    {
		    	dialog.cancel();
		        DictionaryUtils.hideKeyboard(context);
		    }
		});
		builder.show();
        result=true;
	}
	else if(item.getItemId()==R.id.select_all_wordsListMenu)
	{
		selectAll();
		result = true;
	}
	else if(item.getItemId()==R.id.deselect_all_wordsListMenu)
	{
		deselectAll();
		result = true;			
	}	

	return result;

}

/**
 * Inflates the menu for the state with no rows checked; contextual menus come from
 * actionModeCallback instead.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) 
{
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.noselected_wordslistoflocale_menu, menu);
    return super.onCreateOptionsMenu(menu);
}

    /**
     * Confirms, then deletes every checked row; with no rows checked it only shows a toast.
     */
    private void deleteSelectedWords() 
    {
    	if (DictionaryUtils.getCheckedCount(listView)>0)
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		builder.setTitle(getString(R.string.alert));
    		builder.setMessage(getString(R.string.reallyDeleteWords));
    		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id)
    			{
    				//start AsyncTask
    				new AsyncTask<Void, Void, Void>()
    				{
    					// Filled on the UI thread in onPreExecute and read by doInBackground;
    					// values carries the old data of each checked row.
    					private String[] ids;
    					private ContentValues[] values;
    					@Override
    					protected void onPreExecute() 
    					{
    						super.onPreExecute();
    						// The ids and old values are read from the checked positions against
    						// the cursor here, on the UI thread that binds the rows with it, before
    						// the action mode ends and clears the checks.
    						ids = DictionaryUtils.getCheckedValues(listView, cursore, "_id");
    						values = DictionaryUtils.getCheckedContentValues(listView,cursore,locale);
    						progressDialog.setTitle(getString(R.string.delete));
    						progressDialog.setMessage(getString(R.string.deletingSelectedWords));
    						progressDialog.show();
						};
    					@Override
    					protected Void doInBackground(Void... params) 
						{
    						// Runs off the UI thread, so it uses the application context and
    						// touches no views.
    						UserDictionaryHelper.deleteWords(getApplicationContext(), ids, values, true);
							return null;
						}
    	    				// Back on the UI thread, the dialog closes, the adapter is told to
    	    				// redraw and the mode ends, which clears the checks.
    	    				protected void onPostExecute(Void result)
    	    				{
    	    					super.onPostExecute(result);
    	    					progressDialog.dismiss();
    	    					adapter.notifyDataSetChanged();
    	    					 actionMode.finish();
    	    				};
    				}.execute();

    			}
    		});
    		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				dialog.cancel();
    			}
    		});
    		builder.show();
    			
    	}
    	else
    	{
    		Toast.makeText(context,getString(R.string.noWordsSelected) , Toast.LENGTH_SHORT).show();
        }
	}

    /**
     * Checks every row, then starts the mode, or invalidates it if it is already open, so the
     * many-row menu is shown.
     */
    private void selectAll()
    {
    	int n = listView.getCount();
    	for(int i = 0;i<n;i++)
		{
    		listView.setItemChecked(i, true);
    	}
    	showActionMode();
    }
    
    /**
     * Only clears the checks; each caller decides whether to end the mode.
     */
    private void deselectAll()
    {
    	int n = listView.getCount();
    	for(int i = 0;i<n;i++)
		{
    		listView.setItemChecked(i, false);
    	}
    }
    
    /**
     * Closes the cursor opened in onCreate, if the query returned one.
     */
    @Override
    protected void onDestroy()
    {
    	if(cursore!=null)
		{
			cursore.close();    		
		}
    	super.onDestroy();
	};
	
	/**
	 * Starts the mode on the first check; after that it only asks the mode to rebuild its menu
	 * through onPrepareActionMode.
	 */
	private void showActionMode() 
	{
    	if(actionMode == null)
    	{
    		actionMode = startActionMode(actionModeCallback);
    	}
		else
		{
			actionMode.invalidate();
		}
	}
    
}
