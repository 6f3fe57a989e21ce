/*
 * getItemOffsets reserves mHeight pixels under each row for which hasDivider holds, and onDraw
 * paints the divider into that gap using the same test, so spacing and drawing stay in step. The
 * divider spans the list's width between its left and right padding. drawBetweenCategories returns
 * the decoration so that it can be chained after the constructor.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider below each preference row that has a next row. With drawBetweenCategories
 * false, rows next to a PreferenceCategory get none.
 */
public class PreferenceDividerDecoration extends RecyclerView.ItemDecoration {
	private final Drawable mDivider;
	private final int mHeight;
	/**
	 * Defaults to true, so every row except the last one gets a divider until
	 * drawBetweenCategories(false) is called.
	 */
	private boolean mBetweenCategories = true;

	public PreferenceDividerDecoration(Context context, int drawableRes, int dividerHeightRes) {
		mDivider = ContextCompat.getDrawable(context, drawableRes);
		// The dimension is converted to whole pixels.
		mHeight = context.getResources().getDimensionPixelSize(dividerHeightRes);
	}

	public PreferenceDividerDecoration drawBetweenCategories(boolean draw) {
		mBetweenCategories = draw;
		return this;
	}

	private boolean hasDivider(View view, RecyclerView parent) {
		// The list's adapter must be a PreferenceGroupAdapter, as it is in a
		// PreferenceFragmentCompat; any other adapter makes this cast throw.
		PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) parent.getAdapter();
		int position = parent.getChildAdapterPosition(view);
		// A view that is being removed reports NO_POSITION, and the last row has nothing below it.
		if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount() - 1) {
			return false;
		}
		// With mBetweenCategories false, a category header, and any row directly followed by a
		// header, gets no divider.
		return mBetweenCategories || !(adapter.getItem(position) instanceof PreferenceCategory
				|| adapter.getItem(position + 1) instanceof PreferenceCategory);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, 0, hasDivider(view, parent) ? mHeight : 0);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (hasDivider(child, parent)) {
				int top = child.getBottom() + (int) child.getTranslationY();
				mDivider.setBounds(left, top, right, top + mHeight);
				mDivider.draw(c);
			}
		}
	}
}
