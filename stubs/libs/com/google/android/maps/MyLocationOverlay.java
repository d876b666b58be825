package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/** Stand-in for the Maps v1 MyLocationOverlay: follows the GPS and network providers and marks the last fix. */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager manager;
	private final MapView mapView;
	private Location fix;
	private Runnable firstFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	public boolean enableMyLocation() {
		boolean on = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				manager.requestLocationUpdates(provider, 0, 0, this);
				on = true;
			} catch (Exception e) {
			}
		}
		return on;
	}

	public void disableMyLocation() {
		manager.removeUpdates(this);
	}

	public void onLocationChanged(Location location) {
		fix = location;
		Runnable r = firstFix;
		firstFix = null;
		if (r != null)
			r.run();
		mapView.postInvalidate();
	}

	public GeoPoint getMyLocation() {
		return fix == null ? null : new GeoPoint((int) (fix.getLatitude() * 1e6), (int) (fix.getLongitude() * 1e6));
	}

	/** Runs r on the first fix, at once if one has come. */
	public boolean runOnFirstFix(Runnable r) {
		// Runs r on the calling thread and keeps only the last pending one; the real class runs it
		// on a new thread.
		if (fix == null) {
			firstFix = r;
			return false;
		}
		r.run();
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (fix != null && !shadow)
			drawMyLocation(canvas, mapView, fix, getMyLocation(), fix.getTime());
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.toPixels(myLocation);
		// A plain dot; the real one adds an accuracy circle.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
