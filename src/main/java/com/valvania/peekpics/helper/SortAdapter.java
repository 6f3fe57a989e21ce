/*
 * Array adapter for a list of sort choices that highlights the row whose position equals the
 * current order. getView reuses row views through a holder kept in the view's tag and marks the
 * chosen row selected.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SortAdapter extends ArrayAdapter<CharSequence> {

    /**
     * Position of the current sort choice in the data array.
     */
    private int sortOrder;
    private int mLayout;
    /**
     * Holds only the holder of the row handled by the latest getView call.
     */
    private ViewHolder mViewHolder;
    private LayoutInflater mInflater;

    public SortAdapter(Context context, int rowResourceId, CharSequence[] data, int order) {
        super(context, rowResourceId, data);
        mInflater = LayoutInflater.from(context);
        mLayout = rowResourceId;
        sortOrder = order;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mLayout, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.text = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        // A negative order marks no row. Selection is set on every bind, as row views are reused.
        mViewHolder.text.setSelected((sortOrder >= 0) && (position == sortOrder));

        CharSequence item = getItem(position);
        // A null item leaves the text a reused row view already had.
        if (item != null) mViewHolder.text.setText(item);

        return convertView;
    }

    private class ViewHolder {
        TextView text;
    }

}
