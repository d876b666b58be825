package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/** Stand-in for the Maps v1 ItemizedOverlay: a list of markers, built by populate(), drawn and tapped. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	public Item getItem(int i) {
		return items.get(i);
	}

	/** Sets the bounds of d centred on its point. */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// No shadow drawn here, unlike the real class.
		if (shadow)
			return;
		for (Item item : items) {
			Drawable d = item.getMarker(0) != null ? item.getMarker(0) : defaultMarker;
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			d.draw(canvas);
			canvas.restore();
		}
	}

	/** Calls onTap(index) for the item standing at p. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Only an exact point match counts; the real class hit-tests markers' bounds.
		for (int i = 0; i < items.size(); i++)
			if (p.equals(items.get(i).getPoint()))
				return onTap(i);
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
