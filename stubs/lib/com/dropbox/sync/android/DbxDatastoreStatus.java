/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry here): a plain local replacement
 * with the members this app calls. Links and data live on this device only; nothing is sent.
 */
package com.dropbox.sync.android;

public class DbxDatastoreStatus {

    public final boolean hasIncoming;

    DbxDatastoreStatus(boolean hasIncoming) {
        this.hasIncoming = hasIncoming;
    }
}
