/*
 * Connects the app to a Dropbox account and tells the hosting activity when that succeeds. Each
 * time the fragment is created or resumed, auth() reuses a token kept in the app preferences, or
 * else collects and saves the one the Dropbox OAuth2 flow left behind. A token found either way
 * sets up DropboxClient and tells the host, which must implement OnLoginStateChangedListener, that
 * the user is logged in. The login button starts the OAuth2 flow, and the register button opens a
 * signup page in the browser.
 */
package com.valvania.peekpics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.valvania.peekpics.helper.DropboxClient;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.OnLoginStateChangedListener;

public class DropboxAuthFragment extends Fragment {
	/**
	 * Identifies the app to the Dropbox SDK when the login button starts OAuth2.
	 */
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	
	private SharedPreferences mPrefs;
	private OnLoginStateChangedListener mOnLoginListener;
	private Button mLogin;
	private Button mRegister;
	private TextView mSummary;
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getActivity();
		// Must be set before auth() below, which reads the stored token from these preferences.
		mPrefs = peekPICsApp.getInstance().getPreferences();

		// onAttach has already run by now, so mOnLoginListener is set if a stored token leads
		// straight to init().
		auth();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View parent = inflater.inflate(R.layout.dropbox_auth_fragment, container, false);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			inflater.inflate(R.layout.drop_shadow, (ViewGroup) parent, true);

		mLogin = (Button) parent.findViewById(R.id.auth_button);
		mLogin.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Leaves the app for the Dropbox sign-in; the token it yields is picked up by
				// auth() in onResume when the user comes back.
				Auth.startOAuth2Authentication(mContext, APP_KEY);	
			}
		});
		
		mRegister = (Button) parent.findViewById(R.id.register);
		mRegister.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The page opens only if the host, cast to BackupActivity, reports a connection.
				if (((BackupActivity)getActivity()).checkConnection())
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://signup.example/dropbox")));
			}
		});
		
		mSummary = (TextView) parent.findViewById(android.R.id.text1);

		return parent;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.dropbox_auth_fragment_title);
        
        String summary = getResources().getString(R.string.dropbox_summary);
        String limit = getResources().getString(R.string.dropbox_limit);
        
        Function.formatText(mContext, mSummary, summary, limit);
	}

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
    	super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttachToContext(activity);
    }

    /**
     * Both onAttach variants route here, so the host is captured whichever one the platform calls;
     * a host without the listener fails here rather than later in init().
     */
    protected void onAttachToContext(Context context) {
        try {
            mOnLoginListener = (OnLoginStateChangedListener) context;            
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLoginListener");
        }
    }	
	
	@Override
	public void onResume() {
        super.onResume();
        // Runs again after the OAuth2 flow returns, which is when a new token first becomes
        // available.
        auth();
	}

	// uses the stored token, or picks up the one returned by the OAuth2 flow
	private void auth() {
		String accessToken = mPrefs.getString("ACCESS_SECRET", null);
		if (accessToken == null) {
		    accessToken = Auth.getOAuth2Token();
		    if (accessToken != null) {
		        storeAuth(accessToken);
		        // Taken once: the SDK keeps it, and a logout would otherwise sign straight back in.
		        AuthActivity.result = null;
		        init(accessToken);
		    }
		} else {
		    init(accessToken);
		}
	}
	
	private void storeAuth(String accessToken) {
	    SharedPreferences.Editor edit = mPrefs.edit();
	    edit.putString("ACCESS_SECRET", accessToken);
	    // commit() writes synchronously, so the token is saved before init() reports the login.
	    edit.commit();
	}
	
	private void init(String accessToken) {
		DropboxClient.init(accessToken);
		mOnLoginListener.onLoginStateChanged(true);	
	}
}
