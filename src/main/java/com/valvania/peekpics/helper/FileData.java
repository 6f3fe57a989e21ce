package com.valvania.peekpics.helper;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A backup file on Dropbox: its full path, name, client modification date and size in bytes.
 */
public class FileData implements Parcelable {
	public String mPath;
	public String mName;
	public Date mDate;
	public long mSize;

	public FileData(String path, String name, Date date, long size) {
		mPath = path;
		mName = name;
		mDate = date;
		mSize = size;
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<FileData> CREATOR = new Parcelable.Creator<FileData>() {
		public FileData createFromParcel(Parcel in) {
			return new FileData(in.readString(), in.readString(), new Date(in.readLong()), in.readLong());
		}

		public FileData[] newArray(int size) {
			return new FileData[size];
		}
	};

	/**
	 * The write order must match CREATOR. The date travels as milliseconds.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mPath);
		out.writeString(mName);
		out.writeLong(mDate.getTime());
		out.writeLong(mSize);
	}
}
