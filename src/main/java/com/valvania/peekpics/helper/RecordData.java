package com.valvania.peekpics.helper;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One list entry: a path or label, an optional data string and an id. isChecked is the UI
 * selection state and is carried through the parcel.
 */
public class RecordData implements Parcelable {
	public String mPath;
	public String mData;
	public long mId;
	public boolean isChecked;

	public RecordData(String path, String data, long id) {
		mPath = path;
		mData = data;
		mId = id;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * Checked states in list order. An empty list gives an empty array.
	 */
	public static Boolean[] getCheckedArray(List<RecordData> records) {
		Boolean[] states = new Boolean[records.size()];
		for (int i = 0; i < records.size(); i++) {
			states[i] = records.get(i).isChecked();
		}
		return states;
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<RecordData> CREATOR = new Parcelable.Creator<RecordData>() {
		public RecordData createFromParcel(Parcel in) {
			return new RecordData(in);
		}

		public RecordData[] newArray(int size) {
			return new RecordData[size];
		}
	};

	/**
	 * The write order must match the Parcel constructor.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mPath);
		out.writeString(mData);
		out.writeLong(mId);
		out.writeByte((byte) (isChecked ? 1 : 0));
	}

	private RecordData(Parcel in) {
		mPath = in.readString();
		mData = in.readString();
		mId = in.readLong();
		isChecked = in.readByte() != 0;
	}
}
