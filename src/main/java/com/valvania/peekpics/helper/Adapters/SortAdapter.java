package com.valvania.peekpics.helper.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SortAdapter extends ArrayAdapter<CharSequence> {

	private LayoutInflater mInflater;
	private int mLayout;
	/**
	 * -1 means no row is marked as the current sort order.
	 */
	private int sortOrder = -1;
	private ViewHolder mViewHolder;

	private class ViewHolder {
		TextView text;
	}

	public SortAdapter(Context context, int textViewResourceId,
			CharSequence[] objects, int order) {
		super(context, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
		mLayout = textViewResourceId;
		sortOrder = order;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.text = (TextView) convertView
					.findViewById(android.R.id.text1);
			convertView.setTag(mViewHolder);

			// Selection is applied only when a view is first inflated. Recycled views are not
			// updated here.
			if (sortOrder >= 0 && position == sortOrder) {
				mViewHolder.text.setSelected(true);
			}
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		CharSequence item = getItem(position);
		if (item != null) {
			mViewHolder.text.setText(item);
		}

		return convertView;
	}
}
