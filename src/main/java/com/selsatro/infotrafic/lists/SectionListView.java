/*
 * Draws a copy of the current section's header over the top of the list after the rows are drawn.
 * dispatchDraw walks back from the first visible position to the nearest header row and gets that
 * row's view from the adapter into pinnedHeader, which is reused between frames as the
 * convertView. It lays the header out at the list's inner width and draws it at the top padding,
 * or higher when the next header is about to replace it.
 */
package com.selsatro.infotrafic.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView d'un SectionListAdapter : l'en-tête de la section du haut reste épinglé en haut de la
 * liste pendant le défilement, et l'en-tête suivant le pousse quand il arrive.
 */
public class SectionListView extends ListView {

	private View pinnedHeader;

	public SectionListView(Context context) {
		super(context);
	}

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Remet la liste à jour après un changement de son curseur. */
	public void refreshListView() {
		// Notifying a SectionListAdapter rebuilds its sections before the views are redrawn.
		ListAdapter adapter = getAdapter();
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
		invalidateViews();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!(getAdapter() instanceof SectionListAdapter) || getChildCount() == 0) {
			return;
		}
		SectionListAdapter adapter = (SectionListAdapter) getAdapter();
		int first = getFirstVisiblePosition();
		int section = first;
		// Walks up to the header of the first visible row's section; the adapter puts a header
		// before the first row, so the negative check is only a guard.
		while (section >= 0 && adapter.getSectionName(section) == null) {
			section--;
		}
		if (section < 0) {
			return;
		}
		// Passing the previous view as convertView lets the adapter reset its text instead of
		// creating a TextView every frame.
		pinnedHeader = adapter.getView(section, pinnedHeader, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = pinnedHeader.getMeasuredHeight();
		pinnedHeader.layout(0, 0, width, height);

		// L'en-tête de la section suivante repousse l'en-tête épinglé vers le haut.
		int top = getPaddingTop();
		if (getChildCount() > 1 && first + 1 < adapter.getCount()
				&& adapter.getSectionName(first + 1) != null) {
			// Push effect: with a header height of 30 and the next row's top at 20, top becomes
			// -10 and the pinned header slides up by 10 px; once that row's top is past the
			// height, the padding top wins again.
			top = Math.min(top, getChildAt(1).getTop() - height);
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		pinnedHeader.draw(canvas);
		canvas.restore();
	}
}
