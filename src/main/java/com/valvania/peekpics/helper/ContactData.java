/*
 * Holds one contact's ids, name and photo state, and implements Parcelable so it can be packed
 * into a Parcel. writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.valvania.peekpics.helper;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class ContactData implements Parcelable {

    // System id
    public String mLocalId;
    //Global id to search data
    public String mLookupKey;

    // to react on change of photo
    public String mVersion;
    public String mThumbnail;
    public long mPhotoFile;

    public String mName;
    // original or thumbnail
    public String mPicture;
    // to check if there is a picture
    public boolean mIsDefaultPicture;
    // To check the type of picture
    public boolean mIsThumbnail;

    public ContactData(String localId,
                       String lookupKey,
                       String version,
                       String thumbnail,
                       long photoFile,
                       String name,
                       String picture,
                       boolean isDefaultPicture,
                       boolean isThumbnail) {
        mLocalId = localId;
        mLookupKey = lookupKey;
        mVersion = version;
        mThumbnail = thumbnail;
        mPhotoFile = photoFile;
        mName = name;
        mPicture = picture;
        mIsDefaultPicture = isDefaultPicture;
        mIsThumbnail = isThumbnail;
    }

    /**
     * Builds an entry from database values with no local id and no picture, marked as default
     * picture and not a thumbnail. A missing photo_file becomes -1.
     */
    public static ContactData bindFromValues(final ContentValues values) {
        return new ContactData(null,
                values.getAsString("lookup_key"),
                values.getAsString("version"),
                values.getAsString("thumbnail"),
                values.getAsString("photo_file") != null ?
                        values.getAsLong("photo_file") : -1,
                values.getAsString("name"),
                null,
                true,
                false);
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mLocalId);
        out.writeString(mLookupKey);
        out.writeString(mVersion);
        out.writeString(mThumbnail);
        out.writeLong(mPhotoFile);
        out.writeString(mName);
        out.writeString(mPicture);
        // Booleans are written as bytes 1 or 0, and the Parcel constructor reads any nonzero byte
        // back as true.
        out.writeByte((byte) (mIsDefaultPicture ? 1 : 0));
        out.writeByte((byte) (mIsThumbnail ? 1 : 0));

    }

    /**
     * Parcelable requires this static CREATOR to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<ContactData> CREATOR = new Parcelable.Creator<ContactData>() {
        public ContactData createFromParcel(Parcel in) {
            return new ContactData(in);
        }

        public ContactData[] newArray(int size) {
            return new ContactData[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either one shifts
     * every later value.
     */
    private ContactData(Parcel in) {
        mLocalId = in.readString();
        mLookupKey = in.readString();
        mVersion = in.readString();
        mThumbnail = in.readString();
        mPhotoFile = in.readLong();
        mName = in.readString();
        mPicture = in.readString();
        mIsDefaultPicture = in.readByte() != 0;
        mIsThumbnail = in.readByte() != 0;
    }
}
