package com.valvania.peekpics.helper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off. While off, touches are not taken and pages change
 * only through setCurrentItem.
 */
public class ScreenViewPager extends ViewPager {
	private boolean mPagingEnabled = true;

	public ScreenViewPager(Context context) {
		super(context);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onInterceptTouchEvent(event);
	}
}
