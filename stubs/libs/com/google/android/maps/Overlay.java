package com.google.android.maps;

import android.graphics.Canvas;

/** Stand-in for the Maps v1 Overlay: something drawn over a MapView, which may handle taps. */
public class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
