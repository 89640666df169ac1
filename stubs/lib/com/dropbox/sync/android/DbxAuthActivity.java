/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry here): a plain local replacement
 * with the members this app calls. Links and data live on this device only; nothing is sent.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.os.Bundle;

/** The linking screen: the link is already made by startLink, so it answers OK at once. */
public class DbxAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
