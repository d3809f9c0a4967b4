/*
 * Builds a map balloon's view in code: a rounded white box holding a bold title above a
 * description, a large glyph on its right, and a transparent strip below for the gap to the
 * marker. setData fills each item's two texts and hides the empty ones. The overlay measures this
 * view with unspecified specs, so the 240 dp text cap is what bounds its width.
 */
package com.selsatro.infotrafic.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

/**
 * Bulle d'un item sur la carte : titre, description et une flèche qui indique qu'un clic ouvre
 * le détail. Le bas de la vue garde un écart transparent (balloonBottomOffset) avec le marqueur.
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

	private final TextView title;
	private final TextView snippet;
	/** Signe qu'un clic ouvre le détail. */
	protected final TextView more;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		// 8 dp in pixels, truncated; it also serves as the corner radius and the glyph's left
		// padding.
		int pad = (int) (8 * density);
		// Bottom padding only: the frame has no background, so this strip is empty space and the
		// box ends balloonBottomOffset pixels above the marker.
		setPadding(0, 0, 0, balloonBottomOffset);

		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.HORIZONTAL);
		body.setGravity(Gravity.CENTER_VERTICAL);
		body.setPadding(pad, pad, pad, pad);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setCornerRadius(pad);
		// At least one pixel, so the border stays visible at densities under 1, where (int)
		// density is 0.
		background.setStroke(Math.max(1, (int) density), Color.GRAY);
		body.setBackgroundDrawable(background);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		// A 240 dp cap per text, e.g. 360 px at density 1.5; longer text wraps onto more lines.
		int maxWidth = (int) (240 * density);
		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextSize(15);
		title.setMaxWidth(maxWidth);
		snippet = new TextView(context);
		snippet.setTextColor(Color.DKGRAY);
		snippet.setTextSize(13);
		snippet.setMaxWidth(maxWidth);
		texts.addView(title);
		texts.addView(snippet);
		body.addView(texts);

		more = new TextView(context);
		more.setText("\u203a");
		more.setTextColor(0xFF1E5AA0);
		more.setTypeface(Typeface.DEFAULT_BOLD);
		more.setTextSize(26);
		more.setPadding(pad, 0, 0, 0);
		body.addView(more);

		addView(body);
	}

	/** Affiche le titre et la description de l'item ; un texte vide est masqué. */
	public void setData(Item item) {
		show(title, item.getTitle());
		show(snippet, item.getSnippet());
	}

	private static void show(TextView view, String text) {
		view.setText(text);
		// GONE takes no room, so a balloon with only one text shrinks to it.
		view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
