/*
 * Represents one ringtone in a playlist, with a checked flag for list selection. getCheckedArray
 * copies those flags into an array. The class is Parcelable, and writeToParcel and the private
 * constructor must keep the same field order.
 */
package com.valvania.peekpics.helper;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class RingtoneData implements Parcelable {
	public long mPlaylistId;
	public long mRingtoneId;
	public String mPath;
	public String mName;
	public String mDuration;
	public String mArtist;
	public long mAlbumId;
	public boolean isChecked;

	public RingtoneData(long playlistId, long ringtoneId, String path, String name, String duration, String artist, long albumId) {
		mPlaylistId = playlistId;
		mRingtoneId = ringtoneId;
		mPath = path;
		mName = name;
		mDuration = duration;
		mArtist = artist;
		mAlbumId = albumId;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * The result has the same size and order as the list, so index i refers to ringtones.get(i).
	 * An empty list gives an empty array.
	 */
	public static Boolean[] getCheckedArray(List<RingtoneData> ringtones) {
		Boolean[] states = new Boolean[ringtones.size()];
		for (int i = 0; i < ringtones.size(); i++) {
			states[i] = ringtones.get(i).isChecked();
		}
		return states;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Equality uses mRingtoneId only, compared with a RecordData's mId (the playlist rows of
	 * RingtoneListFragment hold the ringtone id there). The same ringtone in two playlists, or with
	 * a different path, counts as equal.
	 */
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object != null) {
			if (mRingtoneId == (object instanceof RecordData ? ((RecordData) object).mId : ((RingtoneData) object).mRingtoneId)) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// The result is 17 * 7 + (int) mRingtoneId, for example 119 + 5 = 124 for id 5. The long
		// is narrowed to its low 32 bits. Equal ids always give equal hashes, which matches
		// equals.
		return 17 * hash + (int) (mRingtoneId != 0 ? mRingtoneId : 0);
	}

	public static final Parcelable.Creator<RingtoneData> CREATOR = new Parcelable.Creator<RingtoneData>() {
		public RingtoneData createFromParcel(Parcel in) {
			return new RingtoneData(in);
		}

		public RingtoneData[] newArray(int size) {
			return new RingtoneData[size];
		}
	};

	/**
	 * isChecked is parceled too, so selection survives the round trip. The private constructor
	 * reads the fields in this exact order.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(mPlaylistId);
		out.writeLong(mRingtoneId);
		out.writeString(mPath);
		out.writeString(mName);
		out.writeString(mDuration);
		out.writeString(mArtist);
		out.writeLong(mAlbumId);
		out.writeByte((byte) (isChecked ? 1 : 0));
	}

	private RingtoneData(Parcel in) {
		mPlaylistId = in.readLong();
		mRingtoneId = in.readLong();
		mPath = in.readString();
		mName = in.readString();
		mDuration = in.readString();
		mArtist = in.readString();
		mAlbumId = in.readLong();
		isChecked = in.readByte() != 0 ? true : false;
	}
}
