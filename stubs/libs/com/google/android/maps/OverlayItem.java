package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** Stand-in for the Maps v1 OverlayItem: a point with a title, a snippet and a marker. */
public class OverlayItem {

	private final GeoPoint mPoint;
	private final String mTitle, mSnippet;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * Ignores stateBitset; the real one applies it to marker.
	 */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}
}
