package com.valvania.peekpics.helper.Adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over ready-made page views, one page per view in list order.
 */
public class ScreenAdapter extends PagerAdapter {
	private List<? extends View> mPages;

	public ScreenAdapter(List<? extends View> pages) {
		mPages = pages;
	}

	/**
	 * Drops every page; the pager then removes their views.
	 */
	public void clear() {
		mPages.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = mPages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * A page no longer in the list is reported as gone, so notifyDataSetChanged removes it.
	 */
	@Override
	public int getItemPosition(Object object) {
		int position = mPages.indexOf(object);
		return position >= 0 ? position : POSITION_NONE;
	}
}
