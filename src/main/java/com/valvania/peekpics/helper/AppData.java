package com.valvania.peekpics.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A theme offered in the store: its package name, display name and cover picture address.
 */
public class AppData implements Parcelable {
	public String mPackName;
	public String mThemeName;
	public String mPicture;

	public AppData(String packName, String themeName, String picture) {
		mPackName = packName;
		mThemeName = themeName;
		mPicture = picture;
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AppData> CREATOR = new Parcelable.Creator<AppData>() {
		public AppData createFromParcel(Parcel in) {
			return new AppData(in.readString(), in.readString(), in.readString());
		}

		public AppData[] newArray(int size) {
			return new AppData[size];
		}
	};

	/**
	 * The write order must match CREATOR.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mPackName);
		out.writeString(mThemeName);
		out.writeString(mPicture);
	}
}
