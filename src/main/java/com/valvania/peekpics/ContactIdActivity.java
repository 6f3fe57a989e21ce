/*
 * Hosts ContactIdFragment in a full-screen window with no title bar. The fragment is added under a
 * tag only on first creation; after recreation the fragment manager has already restored it, so it
 * is looked up by that tag rather than added twice.
 */
package com.valvania.peekpics;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

public class ContactIdActivity extends ThemedActivity {

	private ContactIdFragment mFragment;
	
	private static final String TAG = "ContactIdFragment";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		setContentView(R.layout.contact_id_activity);

		if (savedInstanceState == null) {
			mFragment = ContactIdFragment.newInstance();

			FragmentManager fMgr = getSupportFragmentManager();
			FragmentTransaction fTrans = fMgr.beginTransaction();
			fTrans.add(R.id.fragment_container, mFragment, TAG);
			fTrans.commit();
		} else {
			mFragment = (ContactIdFragment) getSupportFragmentManager()
					.findFragmentByTag(TAG);
		}
	}
}
