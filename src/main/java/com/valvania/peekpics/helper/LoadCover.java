/*
 * Looks up an album's art path in the external media store on a background thread and hands it to
 * Callback on the main thread. The path is null when no album has that id or the album has no art.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

public class LoadCover extends AsyncTask<Void, Void, String> {

    public interface Callback{
        void onComplete(String uri);
    }

    private final Context mContext;
    private final String mAlbumID;
    private final Callback mCallback;

    public LoadCover(Context ctx, String albumID, Callback callback) {
        mContext = ctx;
        mAlbumID = albumID;
        mCallback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        String uri = null;
        String[] projection = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART };
        String selection = MediaStore.Audio.Albums._ID + "=?";
        String[] selectionArgs = new String[] { String.valueOf(mAlbumID) };
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection,selectionArgs,null);
        if( cursor.moveToFirst()   ){
            // The column index is looked up by name rather than taken from its position in the
            // projection.
            uri = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        }
        cursor.close();
        return uri;
    }

    @Override
    protected void onPostExecute(String result) {
        // Called even when the result is null, so the callback must handle a missing cover.
        mCallback.onComplete(result);
    }
}
