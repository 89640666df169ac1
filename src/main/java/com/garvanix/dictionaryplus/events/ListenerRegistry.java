/*
 * Process-wide static registry. The add methods append to two lists with no duplicate check and no
 * removal. Each notify method calls every registered StatusListener in registration order, so one
 * added twice is called twice. Subscribers are only stored; neither notify method reads that list.
 */
package com.garvanix.dictionaryplus.events;

import java.util.LinkedList;

public class ListenerRegistry {
	
	public interface StatusListener {
		void onStatusChanged();
		void onStatusMessage(String message);
	}

	public interface Subscriber {
	}

	
	private static LinkedList<ListenerRegistry.StatusListener> statusListeners = new LinkedList<ListenerRegistry.StatusListener>();

	private static LinkedList<ListenerRegistry.Subscriber> subscribers =  new LinkedList<ListenerRegistry.Subscriber>();
	
	public static void addStatusListener(StatusListener listener) {
		statusListeners.add(listener);
	}

	public static void addSubscriber(Subscriber subscriber) {
		subscribers.add(subscriber);
	}

	public static void notifyStatusChanged() {
		for (StatusListener listener : statusListeners) {
			listener.onStatusChanged();
		}
	}

	public static void notifyStatusMessage(String message) {
		for (StatusListener listener : statusListeners) {
			listener.onStatusMessage(message);
		}
	}
}
