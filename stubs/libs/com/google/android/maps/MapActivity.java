package com.google.android.maps;

import android.app.Activity;

/** Stand-in for the Maps v1 MapActivity: the Activity holding a MapView. */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
