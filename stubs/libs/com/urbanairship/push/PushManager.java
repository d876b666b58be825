package com.urbanairship.push;

/** Stand-in for the push service's PushManager: gives this install's push id. */
public class PushManager {

	private static final PushManager shared = new PushManager();
	private final PushPreferences preferences = new PushPreferences();

	public static PushManager shared() {
		return shared;
	}

	public String getAPID() {
		return preferences.getPushId();
	}

	public PushPreferences getPreferences() {
		return preferences;
	}
}
