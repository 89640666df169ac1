/*
 * Stand-in for the device's Google account service, as Robolectric's account manager with one
 * addition: a token that the app invalidates is followed by a fresh one on the next request, as
 * Google's authenticator would issue it. The fresh token is the one the IMAP stand-in accepts.
 */
package com.garvanix.dictionaryplus.host;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class GoogleAccountService extends ShadowAccountManager {

    static final String GMAIL_SCOPE = "oauth2:https://mail.google.com/";

    @Implementation
    @Override
    protected void invalidateAuthToken(String accountType, String authToken) {
        super.invalidateAuthToken(accountType, authToken);
        if ("com.google".equals(accountType))
            for (Account account : getAccountsByType(accountType))
                if (peekAuthToken(account, GMAIL_SCOPE) == null)
                    setAuthToken(account, GMAIL_SCOPE, Host.GOOGLE_TOKEN);
    }
}
