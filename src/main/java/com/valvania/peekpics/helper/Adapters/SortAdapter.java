/*
 * Supplies sort-option labels to an adapter view, inflating the given layout for each row and
 * marking the row whose index equals order as selected. Rows are recycled through a holder kept in
 * the view's tag, and an order below zero leaves every row unselected.
 */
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
	private int sortOrder = -1;
	private ViewHolder mViewHolder;

	private class ViewHolder {
		TextView text;
	}

	public SortAdapter(Context context, int textViewResourceId,
			CharSequence[] objects, int order) {
		super(context, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
		// The same resource id goes to the superclass and is inflated in getView, so it must be a
		// layout containing android.R.id.text1.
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
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		// Selection is set on every bind, so a recycled view shows its new row's state.
		mViewHolder.text.setSelected(sortOrder >= 0 && position == sortOrder);

		CharSequence item = getItem(position);
		// A null item leaves a recycled view showing its previous text.
		if (item != null) {
			mViewHolder.text.setText(item);
		}

		return convertView;
	}
}
