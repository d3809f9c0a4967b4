/*
 * Shows a pop-up view above a tapped marker of a Google Maps itemized overlay and keeps it in
 * place as the map redraws. A marker tap goes through onTap(int), which records the index and
 * item, builds the balloon view once, fills it, animates the map to the point and calls
 * placeBalloon. placeBalloon runs again on every non-shadow draw and either adds the balloon to
 * the map's parent view or moves it by changing its margins. A tap that hits no marker calls
 * hideBalloon, and because placeBalloon only acts while currentItem is non-null, that also stops
 * later draws from adding the balloon back.
 */
package com.selsatro.infotrafic.data;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Overlay de marqueurs qui ouvre une bulle (titre et description) au-dessus du marqueur touché.
 * La bulle est ajoutée au parent de la carte (un RelativeLayout), placée au-dessus du marqueur,
 * et suit la carte à chaque dessin. Un clic sur la bulle appelle onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	/** Écart entre le bas de la bulle et le haut du marqueur, en dp. */
	private static final int BALLOON_BOTTOM_OFFSET_DP = 4;

	private final MapView mapView;
	private final Drawable defaultMarker;
	private BalloonOverlayView<Item> balloonView;
	/**
	 * Item whose balloon is open; null when closed, which makes placeBalloon and the click
	 * listener do nothing.
	 */
	private Item currentItem;
	/**
	 * Index handed to onBalloonTap; only meaningful while currentItem is non-null.
	 */
	private int currentIndex;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	/** Ouvre la bulle de l'item et centre la carte dessus. */
	@Override
	protected boolean onTap(int index) {
		Item item = createItem(index);
		// No item for the index: the tap is not consumed and no balloon opens.
		if (item == null) {
			return false;
		}
		super.onTap(index);
		currentIndex = index;
		currentItem = item;
		// The view and its listener are built on the first tap and reused; the listener reads
		// currentIndex and currentItem at click time, so it always reports the most recently
		// tapped item.
		if (balloonView == null) {
			balloonView = createBalloonOverlayView();
			balloonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentItem != null) {
						onBalloonTap(currentIndex, currentItem);
					}
				}
			});
		}
		balloonView.setData(item);
		mapView.getController().animateTo(item.getPoint());
		placeBalloon();
		return true;
	}

	/** Un toucher hors des marqueurs de cet overlay ferme sa bulle. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean hit = super.onTap(p, mapView);
		if (!hit) {
			hideBalloon();
		}
		return hit;
	}

	/** Clic sur la bulle : rien ici, les overlays ouvrent leur écran de détail. */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	/** Ferme la bulle ouverte, s'il y en a une. */
	public void hideBalloon() {
		currentItem = null;
		if (balloonView != null && balloonView.getParent() != null) {
			((ViewGroup) balloonView.getParent()).removeView(balloonView);
		}
	}

	protected BalloonOverlayView<Item> createBalloonOverlayView() {
		return new BalloonOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset());
	}

	protected MapView getMapView() {
		return mapView;
	}

	/** Écart en pixels entre la bulle et son marqueur. */
	protected int getBalloonBottomOffset() {
		// Rounds dp to pixels: at density 1.5, 4 × 1.5 + 0.5 = 6.5 gives 6 px; at density 2 it
		// gives 8 px.
		return (int) (BALLOON_BOTTOM_OFFSET_DP * mapView.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// La bulle suit son marqueur quand la carte bouge ou zoome.
		if (!shadow) {
			placeBalloon();
		}
	}

	/**
	 * Place la bulle au-dessus du point de l'item : centrée en largeur, son bas au haut du
	 * marqueur (le marqueur de l'item, sinon celui par défaut).
	 */
	private void placeBalloon() {
		if (currentItem == null || !(mapView.getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup parent = (ViewGroup) mapView.getParent();
		Point p = mapView.getProjection().toPixels(currentItem.getPoint(), new Point());
		Drawable marker = currentItem.getMarker(0);
		if (marker == null) {
			marker = defaultMarker;
		}
		// With bounds anchored at the item's point, a negative top is the marker's height above
		// that point, e.g. top -40 gives 40; a top at or below the point gives 0.
		int markerTop = Math.max(0, -marker.getBounds().top);

		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		balloonView.measure(unspecified, unspecified);
		int width = balloonView.getMeasuredWidth();
		// Centers on the point, then clamps into the parent: with width 200 and parent width 480,
		// p.x 30 gives -70 then 0, and p.x 450 gives 350 then 280; a balloon wider than the parent
		// ends at 0.
		int left = mapView.getLeft() + p.x - width / 2;
		left = Math.max(0, Math.min(left, parent.getWidth() - width));
		// Puts the balloon's bottom on the marker's top: p.y 300, markerTop 40 and height 120 give
		// 140, plus the map's own top.
		int top = mapView.getTop() + p.y - markerTop - balloonView.getMeasuredHeight();

		// Unchanged margins return early, so a still map does not set new layout params and
		// request a layout on every draw.
		if (balloonView.getParent() == parent) {
			ViewGroup.MarginLayoutParams old = (ViewGroup.MarginLayoutParams) balloonView.getLayoutParams();
			if (old.leftMargin == left && old.topMargin == top) {
				return;
			}
		} else if (balloonView.getParent() != null) {
			((ViewGroup) balloonView.getParent()).removeView(balloonView);
		}
		// The position is expressed as margins from the parent's top-left corner, which these two
		// alignment rules set up.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.setMargins(left, top, 0, 0);
		if (balloonView.getParent() == parent) {
			balloonView.setLayoutParams(lp);
		} else {
			parent.addView(balloonView, lp);
		}
	}
}
