package com.valvania.peekpics.phone;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.LayoutInflaterCompat;
import android.view.LayoutInflater;

import com.valvania.peekpics.helper.CallTheme;
import com.valvania.peekpics.helper.MyFactory;
import com.valvania.peekpics.helper.MySettings;
import com.valvania.peekpics.phone.InCallPresenter.InCallState;

/**
 * The in-call screen: AnswerFragment while a call rings, CallButtonFragment otherwise, in the
 * activity's content view, with the call card presenter driving both.
 */
public class InCallActivity extends FragmentActivity {

	private MySettings mSettings;
	private CallTheme mCallTheme;
	private LayoutInflater mThemeInflater;
	private Resources mThemeResources;
	private CallCardPresenter mCallCardPresenter;
	private boolean mIsDialpadVisible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which re-creates saved fragments that read them.
		InCallPresenter presenter = InCallPresenter.getInstance();
		mSettings = presenter.getSettings();
		mCallTheme = presenter.getCallTheme();
		Context context = mCallTheme == CallTheme.DEFAULT ? this : presenter.getThemeContext();
		mThemeResources = context.getResources();
		mThemeInflater = LayoutInflater.from(context).cloneInContext(context);
		LayoutInflaterCompat.setFactory(mThemeInflater, new MyFactory(mSettings.long_names == 0));
		mCallCardPresenter = new CallCardPresenter();
		super.onCreate(savedInstanceState);
		presenter.setActivity(this);
		showFragment(presenter.getInCallState());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The fragment views exist from onStart on.
		mCallCardPresenter.init(this, null);
		mCallCardPresenter.onUiReady();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mCallCardPresenter.setUiShowing(true);
		InCallPresenter.getInstance().updateCallList();
	}

	@Override
	protected void onStop() {
		mCallCardPresenter.setUiShowing(false);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Showing again, so that the call timer finds no fragment on its next run and stops.
		mCallCardPresenter.setUiShowing(true);
		mCallCardPresenter.onUiUnready();
		if (InCallPresenter.getInstance().getActivity() == this) {
			InCallPresenter.getInstance().setActivity(null);
		}
		super.onDestroy();
	}

	/**
	 * AnswerFragment for an incoming call, else CallButtonFragment; a replaced fragment's
	 * successor gets the primary call's display info again.
	 */
	void showFragment(InCallState state) {
		boolean incoming = state == InCallState.INCOMING;
		Fragment current = getCurrentFragment();
		if (current != null && incoming == current instanceof AnswerFragment) {
			return;
		}
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, incoming ? new AnswerFragment() : new CallButtonFragment())
				.commitNowAllowingStateLoss();
		if (current != null) {
			mCallCardPresenter.updatePrimaryDisplayInfo();
		}
	}

	public MySettings getSettings() {
		return mSettings;
	}

	public CallTheme getCallTheme() {
		return mCallTheme;
	}

	public LayoutInflater getThemeInflater() {
		return mThemeInflater;
	}

	public Resources getThemeResources() {
		return mThemeResources;
	}

	/**
	 * The id of the resource with the same name and type in the theme package.
	 */
	public int getRemoteId(int resId) {
		String name = getResources().getResourceEntryName(resId);
		String type = getResources().getResourceTypeName(resId);
		return mThemeResources.getIdentifier(name, type, getPackName());
	}

	public String getPackName() {
		return getPackageName() + mCallTheme.mPackName;
	}

	/**
	 * There is no dialpad screen; only whether it was asked for is kept.
	 */
	public void showDialpadFragment(boolean show, boolean animate) {
		mIsDialpadVisible = show;
	}

	public boolean isDialpadVisible() {
		return mIsDialpadVisible;
	}

	public CallCardPresenter getCallCardPresenter() {
		return mCallCardPresenter;
	}

	public Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	public AnswerFragment getAnswerFragment() {
		Fragment fragment = getCurrentFragment();
		return fragment instanceof AnswerFragment ? (AnswerFragment) fragment : null;
	}

	public CallButtonFragment getCallButtonFragment() {
		Fragment fragment = getCurrentFragment();
		return fragment instanceof CallButtonFragment ? (CallButtonFragment) fragment : null;
	}
}
