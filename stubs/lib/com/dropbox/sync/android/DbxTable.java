/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry here): a plain local replacement
 * with the members this app calls. Links and data live on this device only; nothing is sent.
 */
package com.dropbox.sync.android;

/** A table of the datastore; the app only opens it. */
public class DbxTable {

    DbxTable() {
    }
}
