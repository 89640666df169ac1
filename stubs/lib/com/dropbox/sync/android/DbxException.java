/*
 * Stand-in for the Dropbox Sync SDK (not served by any registry here): a plain local replacement
 * with the members this app calls. Links and data live on this device only; nothing is sent.
 */
package com.dropbox.sync.android;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }

    /** The account's link was revoked or never made. */
    public static class Unauthorized extends DbxException {
        public Unauthorized(String message) {
            super(message);
        }
    }
}
