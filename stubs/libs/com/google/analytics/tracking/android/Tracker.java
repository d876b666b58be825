package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

/** Stand-in for the Analytics v3 Tracker: hits are only logged. */
public class Tracker {

	public void set(String key, String value) {
		Log.d("Analytics", "set " + key + "=" + value);
	}

	/**
	 * Logs only; real send dispatches.
	 */
	public void send(Map<String, String> params) {
		Log.d("Analytics", "send " + params);
	}
}
