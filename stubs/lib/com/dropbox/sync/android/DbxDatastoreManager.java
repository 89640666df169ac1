/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry here): a plain local replacement
 * with the members this app calls. Links and data live on this device only; nothing is sent.
 */
package com.dropbox.sync.android;

import java.util.HashMap;
import java.util.Map;

/** Opens datastores kept in memory; an open datastore is shared until it is closed. */
public class DbxDatastoreManager {

    public static final String DEFAULT_DATASTORE_ID = "default";

    private static final Map<String, DbxDatastore> openDatastores = new HashMap<String, DbxDatastore>();

    private final DbxAccount account;

    private DbxDatastoreManager(DbxAccount account) {
        this.account = account;
    }

    public static DbxDatastoreManager forAccount(DbxAccount account) throws DbxException.Unauthorized {
        if (account == null || !account.isLinked())
            throw new DbxException.Unauthorized("account not linked");
        return new DbxDatastoreManager(account);
    }

    public DbxDatastore openOrCreateDatastore(String id) throws DbxException {
        if (!account.isLinked())
            throw new DbxException.Unauthorized("account not linked");
        synchronized (openDatastores) {
            DbxDatastore datastore = openDatastores.get(id);
            if (datastore == null) {
                datastore = new DbxDatastore();
                openDatastores.put(id, datastore);
            }
            return datastore;
        }
    }

    public void uncacheDatastore(String id) throws DbxException {
        synchronized (openDatastores) {
            DbxDatastore datastore = openDatastores.remove(id);
            if (datastore != null)
                datastore.close();
        }
    }

    /**
     * This stub does nothing here, whereas the Sync SDK's shutDown stops the manager and its
     * syncing.
     */
    public void shutDown() {
    }

    static void closed(DbxDatastore datastore) {
        synchronized (openDatastores) {
            openDatastores.values().remove(datastore);
        }
    }
}
