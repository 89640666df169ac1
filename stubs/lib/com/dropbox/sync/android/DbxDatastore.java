/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry here): a plain local replacement
 * with the members this app calls. Links and data live on this device only; nothing is sent.
 */
package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbxDatastore {

    public interface SyncStatusListener {
        void onDatastoreStatusChange(DbxDatastore store);
    }

    private final Map<String, DbxTable> tables = new HashMap<String, DbxTable>();
    private final List<SyncStatusListener> listeners = new ArrayList<SyncStatusListener>();
    private DbxDatastoreStatus status = new DbxDatastoreStatus(false);

    DbxDatastore() {
    }

    public DbxTable getTable(String name) {
        DbxTable table = tables.get(name);
        if (table == null) {
            table = new DbxTable();
            tables.put(name, table);
        }
        return table;
    }

    public DbxDatastoreStatus getSyncStatus() {
        return status;
    }

    public void addSyncStatusListener(SyncStatusListener listener) {
        listeners.add(listener);
    }

    /** A change arrives from the server: the status says so and every listener hears it. */
    public void deliverIncomingChange() {
        status = new DbxDatastoreStatus(true);
        for (SyncStatusListener listener : new ArrayList<SyncStatusListener>(listeners))
            listener.onDatastoreStatusChange(this);
    }

    public void close() {
        listeners.clear();
        DbxDatastoreManager.closed(this);
    }
}
