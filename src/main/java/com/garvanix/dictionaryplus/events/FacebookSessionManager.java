/*
 * Moves a Facebook session between the Facebook object and private SharedPreferences:
 * restoreSession loads it at import time, and handleStatusChange saves or clears it after a log-in
 * or log-out.
 */
package com.garvanix.dictionaryplus.events;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session in the "facebook-session" preferences, under the keys that
 * Preferences reads and clears on disconnect.
 */
public class FacebookSessionManager {

	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	/**
	 * Puts the stored session into the Facebook object and tells whether it is valid.
	 */
	public static boolean restoreSession(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// With nothing stored, the token is null and the expiry 0, and the Facebook object's own
		// validity check decides the result.
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	/**
	 * Stores the current session, or clears the stored one when the session is no longer valid.
	 */
	public static void handleStatusChange(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		if (session.isSessionValid()) {
			editor.putString(TOKEN, session.getAccessToken());
			editor.putLong(EXPIRES, session.getAccessExpires());
		} else {
			editor.remove(TOKEN);
			editor.remove(EXPIRES);
		}
		// commit writes synchronously, so a restoreSession right after this sees the new values.
		editor.commit();
	}
}
