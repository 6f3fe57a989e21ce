package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvania.peekpics.helper.ImageUtils;

/**
 * Hosts a single RingtoneSelectFragment. Up and Back stop the preview and hand the selection back
 * before the activity finishes.
 */
public class RingtoneSelectActivity extends ThemedActivity {
	private static final String TAG = "RingtoneSelectFragment";

	static ImageLoader mImageLoader;

	private RingtoneSelectFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.base_activity);
		mImageLoader = ImageUtils.getImageLoader(this);

		if (savedInstanceState == null) {
			mFragment = new RingtoneSelectFragment();

			final FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
			fTrans.add(R.id.fragment_container, mFragment, TAG);
			fTrans.commit();

		} else
			mFragment = (RingtoneSelectFragment) getSupportFragmentManager().findFragmentByTag(TAG);
	}

	// Stops the preview and sets the result (the whole list with its checks).
	void stop() {
		if (RingtoneSelectFragment.mMediaPlayer != null)
			mFragment.stopPlay();
		mFragment.postResult();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			stop();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		stop();
		finish();
	}
}
