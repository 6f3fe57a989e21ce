/*
 * Hosts DropboxFileListFragment as a file picker, and makes leaving without a choice report a
 * cancelled result.
 */
package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

public class DropboxFileListActivity extends ThemedActivity {

	private final static String TAG = "DropboxFileListFragment";
	
	private DropboxFileListFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.base_activity);
		
		// On recreation the fragment manager restores the fragment itself, so it is looked up by
		// tag instead of adding a second copy.
		if (savedInstanceState == null) {
			mFragment = new DropboxFileListFragment();
			FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
			fTrans.add(R.id.fragment_container, mFragment, TAG);
			fTrans.commit();
		} else
			mFragment = (DropboxFileListFragment)getSupportFragmentManager().findFragmentByTag(TAG);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status;
		switch (item.getItemId()) {
		case android.R.id.home:
			// postResult(null) sets RESULT_CANCELED before finishing, just as the back button
			// does.
			mFragment.postResult(null);
			finish();
			status = true;
			break;
		default:
			status = super.onOptionsItemSelected(item);
		}
		return status;
	}
	
	@Override 
	public void onBackPressed() {
		mFragment.postResult(null);
		super.onBackPressed();
	}
}
