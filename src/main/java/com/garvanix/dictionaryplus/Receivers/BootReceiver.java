/*
 * Re-arms the repeating import alarm after the device boots: it first points
 * DictionaryUtils.receiverClass at SchedulingReceiver, then, only when the scheduleImport
 * preference is on, converts the stored frequency to milliseconds and schedules the alarm.
 */
package com.garvanix.dictionaryplus.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvanix.dictionaryplus.DictionaryUtils;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{ 
		useSchedulingReceiver();
		
		SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean scheduling = preferences.getBoolean("scheduleImport", false);
		
		if(scheduling==true)
		{
			Calendar calendar = Calendar.getInstance();
			
			String freg = preferences.getString("schedulingFrequency", "1");
			
	        long interval = DictionaryUtils.getFrequencyMillis(freg);
	        
	        // The first trigger is one full interval after boot, not immediately; a missing
	        // frequency preference falls back to "1".
	        DictionaryUtils.scheduleRepeatingAlarm(context, calendar.getTimeInMillis()+interval, interval);
		}
	}
	
	public void useSchedulingReceiver()
	{
		DictionaryUtils.receiverClass= SchedulingReceiver.class;
	}
}
