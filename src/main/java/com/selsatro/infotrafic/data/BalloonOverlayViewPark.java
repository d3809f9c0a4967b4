/*
 * Same balloon as BalloonOverlayView with the right-hand glyph set to GONE, which frees its space
 * so the box narrows to the texts.
 */
package com.selsatro.infotrafic.data;

import android.content.Context;
import android.view.View;

import com.google.android.maps.OverlayItem;

/**
 * Bulle d'un parking : comme BalloonOverlayView, sans la flèche, un parking n'ayant pas d'écran
 * de détail.
 */
public class BalloonOverlayViewPark<Item extends OverlayItem> extends BalloonOverlayView<Item> {

	public BalloonOverlayViewPark(Context context, int balloonBottomOffset) {
		super(context, balloonBottomOffset);
		more.setVisibility(View.GONE);
	}
}
