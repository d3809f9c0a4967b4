/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which a device carries and no
 * registry serves. It renders no map: it only lets the app's own code run.
 * An overlay of items: populate() reads them from the subclass (size() and createItem(int));
 * draw puts each item's marker (its own, else the default one) at its point; a tap on a marker
 * goes to onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private volatile List<Item> items = new ArrayList<Item>();
	private Item focus;
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the subclass's items into a new list, which draw and taps then use. */
	protected final void populate() {
		int n = size();
		List<Item> list = new ArrayList<Item>(n);
		for (int i = 0; i < n; i++) {
			list.add(createItem(i));
		}
		items = list;
	}

	public Item getItem(int position) {
		return items.get(position);
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		this.lastFocusedIndex = lastFocusedIndex;
	}

	public void setFocus(Item item) {
		focus = item;
		if (item != null) {
			lastFocusedIndex = items.indexOf(item);
		}
	}

	public Item getFocus() {
		return focus;
	}

	/** Called when the marker of item index is tapped: focuses it. */
	protected boolean onTap(int index) {
		// Focusing and returning true happen only in this stub. The Google Maps
		// ItemizedOverlay.onTap(int) does nothing and returns false by default.
		setFocus(getItem(index));
		return true;
	}

	/** Hands a tap on a marker (the top one first) to onTap(index) and returns its answer. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point at = new Point();
		List<Item> list = items;
		for (int i = list.size() - 1; i >= 0; i--) {
			Drawable marker = markerOf(list.get(i));
			if (marker != null) {
				projection.toPixels(list.get(i).getPoint(), at);
				if (marker.getBounds().contains(tap.x - at.x, tap.y - at.y)) {
					return onTap(i);
				}
			}
		}
		return false;
	}

	/** Draws the markers on the pass without shadow; the shadow pass draws nothing. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point at = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker != null) {
				projection.toPixels(item.getPoint(), at);
				canvas.save();
				canvas.translate(at.x, at.y);
				marker.draw(canvas);
				canvas.restore();
			}
		}
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	/** Bounds the drawable so that its centre is at the item's point. */
	protected static Drawable boundCenter(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return drawable;
	}

	/** Bounds the drawable so that the middle of its bottom edge is at the item's point. */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		drawable.setBounds(-w / 2, -h, w - w / 2, 0);
		return drawable;
	}
}
