/*
 * Reserves a gap after every item except the adapter's last one, then paints the divider into that
 * gap. getItemOffsets and onDraw use the same isLast test and the same mSize, so the strip that is
 * painted fills exactly the space that was reserved.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the drawable between the rows (VERTICAL) or columns (HORIZONTAL) of a list. Its size
 * across the list is its intrinsic height or width, at least 1 px.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
	private final Drawable mDivider;
	private final boolean mVertical;
	private final int mSize;

	public DividerDecoration(Context context, int orientation, int drawableRes) {
		mDivider = ContextCompat.getDrawable(context, drawableRes);
		mVertical = orientation == LinearLayoutManager.VERTICAL;
		// A drawable with no intrinsic size reports -1, and Math.max still turns it into a 1 px
		// line.
		mSize = Math.max(1, mVertical ? mDivider.getIntrinsicHeight() : mDivider.getIntrinsicWidth());
	}

	private boolean isLast(View view, RecyclerView parent) {
		// With 5 items the last position is 4; the test uses >=, so any position past the end also
		// counts as last.
		return parent.getChildAdapterPosition(view) >= parent.getAdapter().getItemCount() - 1;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Only the trailing edge (right or bottom) gets space, which puts each divider after its
		// item.
		int size = isLast(view, parent) ? 0 : mSize;
		outRect.set(0, 0, mVertical ? 0 : size, mVertical ? size : 0);
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (isLast(child, parent)) {
				continue;
			}
			if (mVertical) {
				// Adding the translation keeps the divider attached to a row while that row is
				// being moved by an animation.
				int top = child.getBottom() + (int) child.getTranslationY();
				mDivider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + mSize);
			} else {
				int left = child.getRight() + (int) child.getTranslationX();
				mDivider.setBounds(left, parent.getPaddingTop(), left + mSize, parent.getHeight() - parent.getPaddingBottom());
			}
			mDivider.draw(c);
		}
	}
}
