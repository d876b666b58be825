package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps v1 MapView: draws no tiles, only its overlays and children, placed by a
 * flat projection around the controller's centre.
 */
public class MapView extends ViewGroup {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Empty here; the real MapView shows zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	Point toPixels(GeoPoint p) {
		double s = Math.pow(2, controller.zoom) * 256 / 360e6;
		return new Point(getWidth() / 2 + (int) ((p.getLongitudeE6() - controller.center.getLongitudeE6()) * s),
				getHeight() / 2 - (int) ((p.getLatitudeE6() - controller.center.getLatitudeE6()) * s));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/** Children with MapView.LayoutParams stand with their bottom centre on their point, others at the top left. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
			// Alignment and mode are ignored, so every child sits bottom-centre; the real MapView
			// honours alignment.
			Point p = c.getLayoutParams() instanceof LayoutParams ? toPixels(((LayoutParams) c.getLayoutParams()).point) : new Point(w / 2, h);
			c.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Only overlays are drawn, no map tiles, unlike the real MapView.
		for (Overlay o : overlays)
			o.draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int MODE_MAP = 0;
		public static final int BOTTOM_CENTER = 81;
		public int mode = MODE_MAP;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
