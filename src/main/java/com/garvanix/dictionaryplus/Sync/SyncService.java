/*
 * For each handled intent, builds a SyncManager from the stored backend label and syncs through
 * it, doing nothing when no backend is configured; construction sets alarmClass to MainActivity.
 */
package com.garvanix.dictionaryplus.Sync;

import android.app.IntentService;
import android.content.Intent;

import com.garvanix.dictionaryplus.DictionaryUtils;
import com.garvanix.dictionaryplus.MainActivity;

public class SyncService extends IntentService
{
    public SyncService()
    {
        super("Sync service");

        useMainActivity();
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        new SyncManager(this).sync();
    }

    public void useMainActivity()
    {
        DictionaryUtils.alarmClass= MainActivity.class;
    }
}
