package com.garvanix.dictionaryplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class LocalesUserDictionary_Activity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locales_user_dictionary_activity);
		
		// FINDVIEWBYID
		ListView listView = (ListView) findViewById(R.id.listView_localesUserDictionary);
		
		// LOADING LOCALE LIST
		final ArrayList<String> locales = DictionaryUtils.getDictionaryLocales(this);
		// The click handler indexes locales with the list position, so languageName must stay in
		// the same order and length as locales.
		ArrayList<String> languageName = DictionaryUtils.getLanguageNames(this, locales);
		
		// ADAPTER
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.locales_list_item, R.id.locales_textView_activity, languageName);
		listView.setAdapter(adapter);

		// CLICK ENTRY HANDLER
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String localeScelto = locales.get(position);
				Intent intent = new Intent(getApplicationContext(), WordsListOfLocale_activity.class);
				// This extra key must match the key the receiving activity reads.
				intent.putExtra("localeSceltoExtraIntent", localeScelto);
				startActivity(intent);
			}
		});
	}


}
