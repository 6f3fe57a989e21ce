/*
 * Fetches the signed-in account for a DbxClientV2 off the main thread, then reports back on the
 * main thread through Callback. It calls onError if the call threw DbxException, and onComplete
 * with the account otherwise.
 */
package com.valvania.peekpics.helper;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

public class GetCurrentAccount extends AsyncTask<Void, Void, FullAccount> {

    public interface Callback {
        void onComplete(FullAccount result);
        void onError(Exception e);
    }

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set on the background thread and read in onPostExecute. AsyncTask makes the write visible
     * there.
     */
    private Exception mException;

    public GetCurrentAccount(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            return mDbxClient.users().getCurrentAccount();
        } catch (DbxException e) {
            mException = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(FullAccount result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onComplete(result);
        }
    }
}
