/*
 * Hosts the backup flow in one container, showing the Dropbox login fragment until a login is
 * reported and then the data management fragment for the database path passed in the intent.
 * onLoginStateChanged receives login changes, and checkConnection gates them against the stored
 * connection preference. changeFragment then swaps the shown fragment. The path and the connection
 * type survive recreation through the saved state bundle.
 */
package com.valvania.peekpics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.OnLoginStateChangedListener;

public class BackupActivity extends ThemedActivity implements OnLoginStateChangedListener {
    private static final String TAG_DATA = "DataManagementFragment";
    private static final String TAG_AUTH = "DropboxAuthFragment";
    private DropboxAuthFragment mDropboxAuthFragment;
    private DataManagementFragment mDataManagementFragment;
    /**
     * Last login state applied by setLoggedIn. It is only set once a connection check passes.
     */
    boolean mLoggedIn;
    private String mDBPath;
    private ConnectivityManager mConnManager;
    /**
     * Connection preference: 1 allows any connected network and 0 allows only Wi-Fi.
     * checkConnection treats any other value as offline.
     */
    private int mConnType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_activity);

        if(getIntent() != null) {
            mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // On recreation the fragment manager restores the shown fragment itself, so none is
            // added here. The fragment fields stay null until changeFragment finds the fragment by
            // tag.
            if(savedInstanceState == null) {
                mDBPath = getIntent().getStringExtra("db_path");
                mConnType = Function.getValueFromSet(mApp.getPreferences(), "data_backup");
                mDropboxAuthFragment = new DropboxAuthFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, mDropboxAuthFragment, TAG_AUTH);
                transaction.commit();
            } else {
                mDBPath = savedInstanceState.getString("db_path");
                mConnType = savedInstanceState.getInt("EXTRA_DATA");
            }
        } else {
            finish();
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in the restore branch of onCreate.
        outState.putString("db_path", mDBPath);
        outState.putInt("EXTRA_DATA", mConnType);
        super.onSaveInstanceState(outState); //always put this at the end
    }

    /**
     * @param tag              Identifier of the fragment
     */
    private void changeFragment(String tag) {
        // Reuses the cached fragment, then one the manager holds under the tag, and only then
        // creates a new one. Tags other than the two constants do nothing. The data fragment is
        // created with mDBPath, so the path must already be set.
        switch (tag) {
            case TAG_AUTH:
                if (mDropboxAuthFragment == null) {
                    mDropboxAuthFragment = (DropboxAuthFragment) getSupportFragmentManager().findFragmentByTag(tag);
                    if (mDropboxAuthFragment == null) mDropboxAuthFragment = new DropboxAuthFragment();
                }
                replace(mDropboxAuthFragment, tag);
                break;
            case TAG_DATA:
                if (mDataManagementFragment == null) {
                    mDataManagementFragment = (DataManagementFragment) getSupportFragmentManager().findFragmentByTag(tag);
                    if (mDataManagementFragment == null) mDataManagementFragment
                            = DataManagementFragment.newInstance(mDBPath);
                }
                replace(mDataManagementFragment, tag);
                break;
        }
    }

    private void replace(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        transaction.commit();
    }

    @Override
    public void onLoginStateChanged(boolean isLoggedIn) {
        // Without a usable connection the new state is not applied and the current fragment stays.
        if(!checkConnection()) showToast(getResources().getString(R.string.theme_no_network));
        else setLoggedIn(isLoggedIn);
    }

    private void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
        if(mLoggedIn) changeFragment(TAG_DATA); else changeFragment(TAG_AUTH);
    }

    public boolean checkConnection() {
        boolean connected = false;
        // Example: with mConnType 0 and a connected mobile network, the Wi-Fi type check fails and
        // this returns false.
        NetworkInfo info = mConnManager.getActiveNetworkInfo();
        if (info != null) {
            if (info.isConnected())
                if(mConnType == 1 ||
                        (mConnType == 0 && info.getType() == ConnectivityManager.TYPE_WIFI))
                    connected = true;
        }
        return connected;
    }

    void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
