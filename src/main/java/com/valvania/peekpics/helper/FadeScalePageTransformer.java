package com.valvania.peekpics.helper;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages leaving or entering the screen fade and shrink slightly; the settled page is untouched.
 */
public class FadeScalePageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.9f;

	public FadeScalePageTransformer() {
	}

	@Override
	public void transformPage(View page, float position) {
		float offset = Math.min(1f, Math.abs(position));
		float scale = 1f - (1f - MIN_SCALE) * offset;
		page.setAlpha(1f - offset);
		page.setScaleX(scale);
		page.setScaleY(scale);
	}
}
