/*
 * Shows a fixed list of FileData entries in a RecyclerView, one row per file with its name and a
 * relative age such as minutes or days ago. The constructor takes a snapshot of the given list,
 * and onCreateViewHolder inflates file_item rows. Each onBindViewHolder call binds a FileData to a
 * holder, and tapping a row passes the bound item to the Callback.
 */
package com.valvania.peekpics.helper.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.helper.FileData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DropboxFilesAdapter extends
		RecyclerView.Adapter<DropboxFilesAdapter.FileDataViewHolder> {

	/**
	 * Receives the FileData bound to a tapped row; onClick calls it with no null check, so the
	 * adapter needs a callback.
	 */
	public interface Callback {
		void onFileClicked(final FileData item);
	}

	/**
	 * Age thresholds in seconds, the unit formatDateTime computes; WEEK is 7 × DAY, so four weeks
	 * is 2419200 s.
	 */
	private static final long MINUTE = 60;
	private static final long HOUR = 3600;
	private static final long DAY = 86400;
	private static final long WEEK = 604800;

	private List<FileData> mFiles;
	private final Callback mCallback;

	public DropboxFilesAdapter(final List<FileData> files, final Callback callback) {
		mCallback = callback;
		// Copies the input so later changes to the caller's list don't reach the adapter, and
		// wraps the copy so it can't be changed here either; a null list throws in the ArrayList
		// constructor.
		mFiles = Collections.unmodifiableList(new ArrayList<FileData>(files));
		notifyDataSetChanged();
	}

	@Override
	public FileDataViewHolder onCreateViewHolder(ViewGroup viewGroup,
			int viewType) {
		final Context c = viewGroup.getContext();
		final View v = LayoutInflater.from(c).inflate(R.layout.file_item,
				viewGroup, false);
		return new FileDataViewHolder(v);
	}

	@Override
	public void onBindViewHolder(FileDataViewHolder fileDataViewHolder,
			int position) {
		fileDataViewHolder.bind(mFiles.get(position));
	}

	@Override
	public long getItemId(final int position) {
		// The id comes from the path's hash, so two entries with the same path get the same id.
		return mFiles.get(position).mPath.hashCode();
	}

	@Override
	public int getItemCount() {
		return mFiles == null ? 0 : mFiles.size();
	}

	public class FileDataViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		private final TextView vTitle;
		private final TextView vDate;
		private FileData mItem;

		public FileDataViewHolder(final View itemView) {
			super(itemView);
			// Both text views are looked up by the standard text1 and text2 ids, so file_item must
			// contain them.
			vTitle = (TextView) itemView.findViewById(android.R.id.text1);
			vDate = (TextView) itemView.findViewById(android.R.id.text2);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			mCallback.onFileClicked(mItem);
		}

		public void bind(FileData item) {
			// Storing the item lets onClick report the file this holder shows now, not the one it
			// showed before it was recycled.
			mItem = item;
			vTitle.setText(mItem.mName);
			vDate.setText(formatDateTime(mItem.mDate));
		}

		/**
		 * Chooses the resolution passed to getRelativeTimeSpanString from the file's age. For
		 * example, a file 90 minutes old (5400 s) is under DAY, so it is shown at hour resolution.
		 * Ages of four weeks or more use YEAR_IN_MILLIS, which is 52 weeks.
		 */
		private String formatDateTime(Date date) {
			long time = date.getTime();

			long now = new Date().getTime();

			// Milliseconds become whole seconds; a date in the future gives a negative age, which
			// falls into the first case and is shown at second resolution.
			long age = (now - time) / 1000;
			if (age < MINUTE)
				return DateUtils.getRelativeTimeSpanString(
						time, now, DateUtils.SECOND_IN_MILLIS).toString();
			if (age < HOUR)
				return DateUtils.getRelativeTimeSpanString(
						time, now, DateUtils.MINUTE_IN_MILLIS).toString();
			if (age < DAY)
				return DateUtils.getRelativeTimeSpanString(
						time, now, DateUtils.HOUR_IN_MILLIS).toString();
			if (age < WEEK)
				return DateUtils.getRelativeTimeSpanString(
						time, now, DateUtils.DAY_IN_MILLIS).toString();
			if (age < 4 * WEEK)
				return DateUtils.getRelativeTimeSpanString(
						time, now, DateUtils.WEEK_IN_MILLIS).toString();
			return DateUtils.getRelativeTimeSpanString(
					time, now, DateUtils.YEAR_IN_MILLIS).toString();
		}

	}

}
