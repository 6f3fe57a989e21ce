/*
 * Shows file entries in a RecyclerView as a name and a relative age, and reports taps on a row to
 * a callback. The constructor takes a snapshot of the given list. onCreateViewHolder inflates the
 * file_item row, and onBindViewHolder hands the item at each position to the holder. The holder
 * fills both text views and keeps the item so its click listener can pass it to
 * Callback.onFileClicked. formatDateTime picks the age text from the gap between the item's date
 * and the current time.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvania.peekpics.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Adapter over a list of {@linkplain FileData items}.
 *
 */
public class DropboxFilesAdapter extends RecyclerView.Adapter<DropboxFilesAdapter.FileDataViewHolder> {

    /**
     * Implemented by the owner of the list to act on a tapped row; it receives the item last bound
     * to that row.
     */
    public static interface Callback {
        public void onFileClicked(FileData file);
    }

    private final Callback mCallback;

    private List<FileData> mFiles;

    public DropboxFilesAdapter(List<FileData> files, Callback callback) {
        mCallback = callback;
        // The list is copied and wrapped, so later changes to the caller's list do not reach the
        // adapter, and the adapter cannot change its own copy.
        mFiles = Collections.unmodifiableList(new ArrayList<>(files));
        notifyDataSetChanged();
    }

    @Override
    public FileDataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.file_item, parent, false);
        return new FileDataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileDataViewHolder fileDataViewHolder, int position) {
        fileDataViewHolder.bind(mFiles.get(position));
    }

    /**
     * <p>
     * Return an item id derived from the item's path.
     * </p>
     * 
     * @param position
     *            The adapter position of the wanted item.
     * @return The item id corresponding to the given item.
     */
    @Override
    public long getItemId(int position) {
        // The path's int hash is widened to a long, so equal paths give equal ids across data
        // sets.
        return mFiles.get(position).mPath.hashCode();
    }

    @Override
    public int getItemCount() {
        return mFiles == null ? 0 : mFiles.size();
    }

    /**
     * Thresholds are in seconds to match age, which is divided by 1000. A 90 s gap is shown at
     * minute resolution, and a 2 h gap at hour resolution.
     */
    private static final long MINUTE = 60;
    private static final long HOUR = 3600;
    private static final long DAY = 86400;
    private static final long WEEK = 604800;


    /**
     * Represents an item in the RecyclerView.
     */
    public class FileDataViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView vTitle;

        private final TextView vDate;
        /**
         * Set on each bind and read by onClick, so a recycled holder reports the row it currently
         * shows.
         */
        private FileData mItem;

        public FileDataViewHolder(View itemView) {
            super(itemView);
            vTitle = (TextView) itemView.findViewById(android.R.id.text1);
            vDate = (TextView) itemView.findViewById(android.R.id.text2);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mCallback.onFileClicked(mItem);
        }

        public void bind(FileData item) {
            mItem = item;

            vTitle.setText(mItem.mName);
            vDate.setText(formatDateTime(mItem.mDate));
        }

        private String formatDateTime(Date date) {
            final Long time = date.getTime();
            final Long now = (new Date()).getTime();
            // Age is in whole seconds. Integer division drops the remainder, so 59,999 ms gives 59
            // and still takes the seconds branch. A date in the future gives a negative age, which
            // also falls in that first branch.
            final Long age = (now - time) / 1000;
            String timeAgo = " ";

            if (age < MINUTE) {
                timeAgo = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.SECOND_IN_MILLIS).toString();
            } else if (age < HOUR) {
                timeAgo = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
            } else if (age < DAY) {
                timeAgo = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.HOUR_IN_MILLIS).toString();
            } else if (age < WEEK) {
                timeAgo = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
            } else if (age < 4 * WEEK) {
                timeAgo = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.WEEK_IN_MILLIS).toString();
            } else {
                timeAgo = DateUtils.getRelativeTimeSpanString(time, now, DateUtils.YEAR_IN_MILLIS).toString();
            }

            return timeAgo;
        }

    }
}
