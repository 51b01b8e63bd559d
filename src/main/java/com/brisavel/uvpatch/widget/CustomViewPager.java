/*
 * Until disableScroll is called, both touch hooks defer to ViewPager. Afterwards they return
 * false, so the pager neither steals nor handles drags. No method here turns swiping back on.
 */
package com.brisavel.uvpatch.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, so that pages change only through setCurrentItem.
 */
public class CustomViewPager extends ViewPager {

	private boolean scrollDisabled;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void disableScroll() {
		scrollDisabled = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The short-circuit skips the superclass call entirely once scrolling is disabled.
		return !scrollDisabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !scrollDisabled && super.onTouchEvent(ev);
	}
}
