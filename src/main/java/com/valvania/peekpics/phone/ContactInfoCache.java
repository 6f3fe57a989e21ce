/*
 * Caches contact details and pictures per call id, filling them on a background task and notifying
 * callbacks on the main thread. findInfo either answers from the in-memory map or adds the
 * callback to a per-call set and starts a GetContactData task. That task matches the number
 * against the database, formats it and loads a picture or thumbnail. When it finishes,
 * onGetContactDataComplete stores the entry, calls every registered callback and then drops that
 * call's callback set. Both maps are plain HashMaps touched from findInfo and onPostExecute, so
 * findInfo checks that it runs on the main thread.
 */
package com.valvania.peekpics.phone;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valvania.peekpics.helper.ContactData;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.phone.utils.MoreStrings;
import com.valvania.peekpics.phone.utils.PhoneNumberHelper;
import com.valvania.peekpics.phone.utils.TelephonyManagerUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ContactInfoCache {

    private static final String TAG = ContactInfoCache.class.getSimpleName();

    /**
     * Mutable record filled by buildContactCacheEntry and then by the image step; when no contact
     * matched, only number, direction and the loaded pictures are set.
     */
    public static class ContactCacheEntry {
        public String mName;
        public String mNumber;
        public boolean mIsDefaultPhoto;
        public boolean mIsThumbnail;
        public Drawable mPicture;
        public String mPictureUri;
        public long mPhotoFile;
        public Drawable mThumbnail;
        public String mThumbnailUri;
        public String mLookupKey;
        public String mLocalId;
        public boolean mIsIncoming;

        @Override
        public String toString() {
            // Name, number, picture uri, lookup key and local id go through
            // MoreStrings.toSafeString, while the thumbnail uri and the drawables are printed as
            // they are.
            return MoreObjects.toStringHelper(this)
                    .add("name", MoreStrings.toSafeString(mName))
                    .add("number", MoreStrings.toSafeString(mNumber))
                    .add("isDefaultPhoto", mIsDefaultPhoto)
                    .add("isThumbnail", mIsThumbnail)
                    .add("picture", mPicture)
                    .add("pictureUri", MoreStrings.toSafeString(mPictureUri))
                    .add("photoFile", mPhotoFile)
                    .add("thumbnail", mThumbnail)
                    .add("thumbnailUri", mThumbnailUri)
                    .add("lookupKey", MoreStrings.toSafeString(mLookupKey))
                    .add("localId", MoreStrings.toSafeString(mLocalId))
                    .add("isIncoming", mIsIncoming)
                    .toString();
        }
    }

    public interface ContactInfoCacheCallback {
        /**
         * The entry argument may be null when onGetContactDataComplete receives no entry.
         */
        void onContactInfoComplete(String callId, ContactCacheEntry entry);
    }

    /**
     * Created lazily by getInstance and shared for the whole process.
     */
    private static ContactInfoCache sCache = null;

    private Context mContext;
    private SQLiteDatabase mDB;
    /**
     * Finished entries keyed by call id; getContact reads only from here.
     */
    private final HashMap<String, ContactCacheEntry> mInfoMap = Maps.newHashMap();
    /**
     * A set exists for a call id only while its lookup is running, and findInfo uses that presence
     * to tell a running lookup from a finished one.
     */
    private final HashMap<String, Set<ContactInfoCacheCallback>> mCallBacks = Maps.newHashMap();

    public static synchronized ContactInfoCache getInstance(Context context) {
        if (sCache == null) {
            // Holds the application context, so the singleton keeps no reference to the caller's
            // context.
            sCache = new ContactInfoCache(context.getApplicationContext());
        }
        return sCache;
    }

    private ContactInfoCache(Context context) {
        mContext = context;
        // Opened once and reused by every background lookup.
        mDB = DBHelper.getInstance(context).getReadableDatabase();
    }

    /**
     * If a task is still running, its completion finds no callbacks and only stores the entry.
     */
    public void clearCache() {
        mInfoMap.clear();
        mCallBacks.clear();
    }

    public ContactCacheEntry getContact(Call call) {
        if (call == null) {
            return null;
        }
        // Returns null until a lookup for this call has completed.
        return mInfoMap.get(call.getId());
    }

    private void buildEntry(Call call, boolean isIncoming) {
        // The number is the task's single parameter, read back as params[0].
        new GetContactData(call.getId(), isIncoming).execute(call.getNumber());
    }

    /**
     * Requests contact data for the given call.
     */
    public void findInfo(Call call, boolean isIncoming, ContactInfoCacheCallback callback) {

        // The maps are not synchronized, so callers must stay on the main thread, as onPostExecute
        // does.
        Preconditions.checkState(Looper.getMainLooper().getThread() == Thread.currentThread());
        Preconditions.checkNotNull(callback);
        final String callId = call.getId();

        final ContactCacheEntry existingCacheEntry = mInfoMap.get(callId);
        final Set<ContactInfoCacheCallback> pendingCallbacks = mCallBacks.get(callId);

        // A cached entry is delivered at once; if a lookup is also running, the callback is added
        // to the pending set below and is called a second time with the new result.
        if (existingCacheEntry != null) {
            Log.d(TAG, "Contact lookup. In memory cache hit; lookup " +
                    ((pendingCallbacks == null) ? "complete" : "still running"));
            callback.onContactInfoComplete(callId, existingCacheEntry);
            if (pendingCallbacks == null) {
                return;
            }
        }
        if (pendingCallbacks != null) {
            pendingCallbacks.add(callback);
        } else {
            Log.d(TAG,
                    "Contact lookup. In memory cache miss; searching provider.");
            // New lookup
            final Set<ContactInfoCacheCallback> callBacks = Sets.newHashSet();
            callBacks.add(callback);

            // Registering the set before starting the task makes repeat requests for the same call
            // join this lookup instead of starting another.
            mCallBacks.put(callId, callBacks);

            buildEntryIfNeeded(call, isIncoming);
        }
    }

    private void buildEntryIfNeeded(Call call, boolean isIncoming) {
        final String callId = call.getId();
        final ContactCacheEntry entry = mInfoMap.get(callId);

        // A new lookup starts when there is no entry or the cached entry has an empty name.
        if (entry == null || TextUtils.isEmpty(entry.mName)) {
            buildEntry(call, isIncoming);
        }
    }

    /**
     * Implemented to be called on main thread
     */
    public void onGetContactDataComplete (String callId, ContactCacheEntry entry){
        // A null entry leaves the map unchanged, but callbacks are still notified with null.
        if (entry == null) {
            Log.v (TAG, "lookup key is null or contact ID is 0.");
        }
        else {
            mInfoMap.put(callId, entry);
        }
        // Callbacks must be notified before clearCallbacks removes their set; afterwards a new
        // findInfo sees the stored entry and returns immediately.
        sendInfoNotifications(callId, entry);
        clearCallbacks(callId);
    }

    private void sendInfoNotifications(String callId, ContactCacheEntry entry) {
        final Set<ContactInfoCacheCallback> callBacks = mCallBacks.get(callId);

        if (callBacks != null) {
            for (ContactInfoCacheCallback callBack : callBacks) {
                callBack.onContactInfoComplete(callId, entry);
            }
        }
    }

    private void clearCallbacks(String callId) {
        mCallBacks.remove(callId);
    }

    /**
     * Runs the database query and image decoding off the main thread, then hands the result back
     * on the main thread.
     */
    private class GetContactData extends AsyncTask<String, Void, ContactCacheEntry> {
        private String mCallId;
        private boolean mIsIncoming;

        public GetContactData (String callId, boolean isIncoming) {
            mCallId = callId;
            mIsIncoming = isIncoming;
        }

        @Override
        protected ContactCacheEntry doInBackground(String... params) {
            Log.i(TAG, "Begin fetching contact from DB, number: " + params[0]);
            // A null contact means no match; the entry then has no name, lookup key or picture
            // uri.
            ContactData contact = DBHelper.compareNumbers(mContext, mDB, params[0]);
            // The raw number, its normalized form and the current country ISO are combined into
            // the display number.
            String number = PhoneNumberHelper.formatNumber(params[0], PhoneNumberHelper.normalizeNumber(params[0]),
                    TelephonyManagerUtils.getCurrentCountryIso(mContext, Locale.getDefault()));
            final ContactCacheEntry entry = buildContactCacheEntry(contact, number);

            // load image
            Drawable picture = null;
            Drawable thumbnail = null;
            String path = null;
            Log.i(TAG, "Begin loading image for number: " + number);
            // A non-default photo uses the picture uri as a file path and may also load a
            // thumbnail; a default photo loads only from the photo file id, with -1 meaning there
            // is none.
            if (entry.mIsDefaultPhoto == false) {
                path = entry.mPictureUri;
                if (entry.mIsThumbnail && entry.mThumbnailUri != null) {
                    thumbnail = getThumbnail(Uri.parse(entry.mThumbnailUri));
                }
            }
            else if (entry.mPhotoFile != -1) {
                picture = Function.getPhoto(mContext, entry.mPhotoFile);
            }
            // With no picture yet, fallback paths from the settings are used: noPhoto for a
            // matched contact with a lookup key, otherwise unknown; for example, an unmatched
            // number ends up with the unknown image.
            if (picture == null) {
                if (path == null) {
                    if (entry.mLookupKey != null) {
                        path = SettingsHelper.getInstance(mContext).mSettings.noPhoto;
                    }
                    else {
                        path = SettingsHelper.getInstance(mContext).mSettings.unknown;
                    }
                }
                // creating a drawable from path can lead to OutOfMemoryError
                try {
                    picture = Drawable.createFromPath(path);
                } catch (OutOfMemoryError e) {
                    Log.d(TAG, "The image is too big, resizing image: " + path);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 decodes at half width and height, about a quarter of the
                    // pixels.
                    options.inSampleSize = 2;
                    picture = new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeFile(path, options));
                }

            }
            // The thumbnail is only set on the non-default photo branch and stays null otherwise.
            entry.mPicture = picture;
            entry.mThumbnail = thumbnail;

            return entry;
        }

        @Override
        protected void onPostExecute(ContactCacheEntry result) {
            // onPostExecute runs on the main thread, which onGetContactDataComplete requires.
            onGetContactDataComplete(mCallId, result);
        }

        private Drawable getThumbnail (Uri uri) {
            InputStream input = null;
            Bitmap bitmap;
            try {
                // The stream is closed in the finally block whether decoding succeeds or not; a
                // missing file returns null, leaving the entry without a thumbnail.
                input = mContext.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(input);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The decoded bitmap is turned into a thumbnail using the item height, border color
            // and offset from the settings.
            return Function.getThumbnail(bitmap, SettingsHelper.getInstance(mContext).mItemHeight,
                    SettingsHelper.getInstance(mContext).mBorderColor,
                    SettingsHelper.getInstance(mContext).mOffset);
        }

        /**
         * Copies the contact's fields into a new entry; number and direction are always set, even
         * when contact is null.
         */
        private ContactCacheEntry buildContactCacheEntry(ContactData contact, String number) {
            final ContactCacheEntry entry = new ContactCacheEntry();
            entry.mNumber = number;
            entry.mIsIncoming = mIsIncoming;
            if (contact != null) {
                entry.mName = contact.mName;
                entry.mIsDefaultPhoto = contact.mIsDefaultPicture;
                entry.mPictureUri = contact.mPicture;
                entry.mPhotoFile = contact.mPhotoFile;
                entry.mIsThumbnail = contact.mIsThumbnail;
                entry.mThumbnailUri = contact.mThumbnail;
                entry.mLookupKey = contact.mLookupKey;
                entry.mLocalId = contact.mLocalId;
            }
            return entry;
        }
    }
}
