/*
 * Maps a backend label to a sync manager: "Dropbox" yields the DropboxSyncManager singleton, and
 * any other label yields null.
 */
package com.garvanix.dictionaryplus.Sync;

import android.content.Context;

import com.garvanix.dictionaryplus.Sync.Dropbox.DropboxSyncManager;

public class SyncBackendFactory
{
    public static SyncManager createBackend(Context context, String backendLabel)
    {
       return backendLabel.equals("Dropbox")
               ? DropboxSyncManager.getInstance(context)
               : null;
    }
}
