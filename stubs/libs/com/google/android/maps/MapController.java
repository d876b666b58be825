package com.google.android.maps;

/** Stand-in for the Maps v1 MapController: keeps the centre and zoom of its MapView. */
public class MapController {

	private final MapView view;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController(MapView view) {
		this.view = view;
	}

	public void animateTo(GeoPoint p) {
		// Jumps at once; the real one animates.
		center = p;
		view.requestLayout();
		view.invalidate();
	}

	public int setZoom(int level) {
		zoom = level;
		view.requestLayout();
		view.invalidate();
		return level;
	}
}
