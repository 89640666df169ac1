/*
 * Registry listener that passes each status change to FacebookSessionManager.handleStatusChange
 * with the Facebook object and context given at construction, and ignores status messages.
 */
package com.garvanix.dictionaryplus.events;

import android.content.Context;

import com.facebook.android.Facebook;

public class FacebookListener implements ListenerRegistry.StatusListener, ListenerRegistry.Subscriber {

	private Context context;
	private Facebook facebook;

	public FacebookListener(Context context, Facebook facebook) {
		this.context = context;
		this.facebook = facebook;
	}
	 
	@Override
	public void onStatusChanged() {
		FacebookSessionManager.handleStatusChange(facebook, context);
	}
	@Override
	public void onStatusMessage(String message) {
		
	}

}
