/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which a device carries and no
 * registry serves. It renders no map: the map is a plain background (no tiles), over which the
 * overlays draw. A tap goes to the overlays' onTap, the top one first; a drag moves the centre.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoomLevel = 1;
	private boolean satellite;
	private ZoomControls zoomControls;
	private Projection downProjection;
	private float downX, downY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The overlays, drawn first to last; the app adds and removes them here. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return new Projection(center, zoomLevel, getWidth(), getHeight());
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/** Latitude from the top edge to the bottom edge, in microdegrees. */
	public int getLatitudeSpan() {
		Projection projection = getProjection();
		return projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	/** Only changes the background colour. */
	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoomLevel + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoomLevel - 1);
				}
			});
			addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		}
		if (zoomControls != null) {
			zoomControls.setVisibility(on ? View.VISIBLE : View.GONE);
		}
	}

	void moveTo(GeoPoint point) {
		center = point;
		postInvalidate();
	}

	int zoomTo(int level) {
		zoomLevel = Math.max(1, Math.min(21, level));
		postInvalidate();
		return zoomLevel;
	}

	/** Background, then each overlay (shadow pass, then the other), then the child views. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF4A5A48 : 0xFFEEEAE0);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downProjection = getProjection();
			downX = event.getX();
			downY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downProjection != null) {
				int dx = Math.round(event.getX() - downX);
				int dy = Math.round(event.getY() - downY);
				if (dragging || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					dragging = true;
					moveTo(downProjection.fromPixels(getWidth() / 2 - dx, getHeight() / 2 - dy));
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (downProjection != null && !dragging) {
				GeoPoint p = getProjection().fromPixels(Math.round(event.getX()), Math.round(event.getY()));
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).onTap(p, this)) {
						break;
					}
				}
				invalidate();
			}
			downProjection = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			downProjection = null;
			break;
		}
		return true;
	}
}
