/*
 * Base activity that reports each start and stop of a screen to Google Analytics through
 * EasyTracker, after the platform's own handling in each callback.
 */
package fr.dalnovik.tnt.utils;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Base of the screens that do not track themselves: reports their start and stop to EasyTracker.
 */
public class MyActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
