package com.garvanix.dictionaryplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garvanix.dictionaryplus.DictionaryUtils;
import com.garvanix.dictionaryplus.R;

import java.util.ArrayList;

/**
 * Activity that shows Locales list to the user (by reading them from Android native dictionary) and opens
 * WordsListOfLocale activity on click on a specific locale
 */

public class LocalesUserDictionary_Activity extends AppCompatActivity {

    /**
     * Lists the locales that have words in the native user dictionary; a tap opens
     * WordsListOfLocale_activity for the chosen locale.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.locales_user_dictionary_activity);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.manageUserDictionary));

        ListView listView = (ListView) findViewById(R.id.listView_localesUserDictionary);

        //recupero i locales con parole nel dizionario nativo

        final ArrayList<String> languages = DictionaryUtils.getDictionaryLocales(LocalesUserDictionary_Activity.this);

        // The display names are shown, but a click is resolved through languages by position, so
        // both lists must keep the same order and size.
        ArrayList<String> nomiLang = DictionaryUtils.getLanguageNames(LocalesUserDictionary_Activity.this, languages);

        // On null, the list stays empty and only a toast is shown.
        if (nomiLang != null) {

            //collego l'adapter alla ListView e faccio partire l'activity descritta da WordsListOfLocale_activity

            ArrayAdapter<String> adapter = new ArrayAdapter<>(LocalesUserDictionary_Activity.this, R.layout.locales_list_item, R.id.locales_textView_activity, nomiLang);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // The position maps back to the raw locale code, not the display name.
                    String localeCode = languages.get(position);

                    // The extra key below is what WordsListOfLocale_activity receives; both sides
                    // must use the same key.
                    Intent intent = new Intent(getApplicationContext(), WordsListOfLocale_activity.class);

                    //passo il localeCode all'activity che descrive la lista di parole di quel locale

                    intent.putExtra("localeSceltoExtraIntent", localeCode);
                    startActivity(intent);
                }
            });
        } else
            Toast.makeText(LocalesUserDictionary_Activity.this, getString(R.string.errorDuringOperation), Toast.LENGTH_LONG).show();
    }
}
