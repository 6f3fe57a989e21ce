/*
 * Spaces grid items so that colCount cards of fixed width are centred across the RecyclerView.
 * Each item gets equal left and right padding and a top margin; the column count is 3 in landscape
 * and 2 otherwise.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valvania.peekpics.R;

public class MarginDecoration extends RecyclerView.ItemDecoration {
	private final int margin;
	private int childWidth;
    private int colCount;
	
	public MarginDecoration(Context ctx) {
        this.colCount = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
		margin = ctx.getResources().getDimensionPixelSize(R.dimen.item_padding_8);
		childWidth = ctx.getResources().getDimensionPixelOffset(R.dimen.cardview_width);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Example: a 1080 px parent with 2 columns of 480 px gives (1080 − 960) / 4 = 30 px per
		// side, and 4 × 30 + 960 fills 1080. A parent narrower than the cards gives negative
		// padding.
		int padding = (parent.getWidth() - colCount * childWidth) / (colCount * 2);
		outRect.set(padding, margin, padding, 0);
	}
}
