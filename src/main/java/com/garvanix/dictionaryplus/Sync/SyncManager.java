package com.garvanix.dictionaryplus.Sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SyncManager
{
    /** Sync manager in charge to use specific sync backend **/
    private SyncManager backend;

    /** Create SyncManager with no backend enabled **/
    public SyncManager()
    {
        /** no backend **/
    }

    /**
     * Create SyncManager with backend enabled, if sync is disabled create SyncManager with no backend
     * @param context of calling activity
     */
    public SyncManager(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String backendLabel = preferences.getString("syncActivatedLabel", null);

        if(backendLabel != null)
        {
            backend = SyncBackendFactory.createBackend(context, backendLabel);
        }

        else
            backend = null;
    }

    /** Sync with backend **/
    public void sync()
    {
        if(backend != null)
            backend.sync();
    }

    /** Check whether a backend is available **/
    public boolean isAvailable()
    {
       return backend != null && backend.isAvailable();
    }
}
