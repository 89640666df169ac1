/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry here): a plain local replacement
 * with the members this app calls. Links and data live on this device only; nothing is sent.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Links an account in the stand-in's own store (the "dbx-stand-in" preferences). */
public class DbxAccountManager {

    private final SharedPreferences store;

    private DbxAccountManager(Context context) {
        store = context.getSharedPreferences("dbx-stand-in", Context.MODE_PRIVATE);
    }

    public static DbxAccountManager getInstance(Context applicationContext, String appKey, String appSecret) {
        return new DbxAccountManager(applicationContext);
    }

    public boolean hasLinkedAccount() {
        return store.getBoolean("linked", false);
    }

    /** Links the account, then reports the result to the caller as the real flow does. */
    public void startLink(Activity callingActivity, int requestCode) {
        // The account is marked linked at once, with no sign-in, whereas the Sync SDK links only
        // after the user approves in its own auth screen.
        store.edit().putBoolean("linked", true).commit();
        callingActivity.startActivityForResult(new Intent(callingActivity, DbxAuthActivity.class), requestCode);
    }

    public DbxAccount getLinkedAccount() {
        return hasLinkedAccount() ? new DbxAccount(store) : null;
    }
}
