/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry here): a plain local replacement
 * with the members this app calls. Links and data live on this device only; nothing is sent.
 */
package com.dropbox.sync.android;

import android.content.SharedPreferences;

public class DbxAccount {

    private final SharedPreferences store;

    DbxAccount(SharedPreferences store) {
        this.store = store;
    }

    public boolean isLinked() {
        return store.getBoolean("linked", false);
    }

    public void unlink() {
        store.edit().remove("linked").commit();
    }
}
