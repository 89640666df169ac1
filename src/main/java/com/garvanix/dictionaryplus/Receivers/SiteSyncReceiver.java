/*
 * Starts a normal sync when its broadcast arrives, but only if the activateScheduling preference
 * is on. With a network, it posts a synchronizing notification that opens MainActivity and calls
 * DictionaryUtils.startSync with "typeSyncNormalIntent". Without one, it shows a no-connection
 * toast.
 */
package com.garvanix.dictionaryplus.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garvanix.dictionaryplus.DictionaryDatabase;
import com.garvanix.dictionaryplus.DictionaryUtils;
import com.garvanix.dictionaryplus.MainActivity;
import com.garvanix.dictionaryplus.R;

public class SiteSyncReceiver extends BroadcastReceiver
{
	private DictionaryDatabase database;
	
	private SharedPreferences preferences;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		database= DictionaryDatabase.getInstance(context);
		
		preferences= PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean isActivated= preferences.getBoolean("activateScheduling", false);
		
		// Without braces, this if governs the whole if/else below, so with scheduling off neither
		// the sync nor the toast happens.
		if(isActivated==true)
			
		if (DictionaryUtils.isNetworkAvailable(context))
        {
			DictionaryUtils.showNotification(context, context.getString(R.string.synchronizing), context.getString(R.string.synchronizing), 
					MainActivity.class, false);
			DictionaryUtils.startSync(context, "typeSyncNormalIntent");
        } 
        else
        {
            Toast.makeText(context, context.getString(R.string.noConnection), Toast.LENGTH_LONG).show();
        }
	
	}
}
