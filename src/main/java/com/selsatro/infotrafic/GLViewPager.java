/*
 * A ViewPager that ignores touch while the first page is shown, leaving every gesture to that
 * page's children, and behaves normally on any other page.
 */
package com.selsatro.infotrafic;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GLViewPager extends ViewPager {

	public GLViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GLViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// On page 0 this returns false without calling super, so touch cannot swipe away from
			// it, and onInterceptTouchEvent therefore never intercepts. A NullPointerException
			// from super is printed and also yields false.
			if (getCurrentItem() != 0)
				return super.onTouchEvent(event);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (getCurrentItem() == 0)
			return onTouchEvent(event);

		return super.onInterceptTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public void endViewTransition(View view) {
		super.endViewTransition(view);
	}

}
