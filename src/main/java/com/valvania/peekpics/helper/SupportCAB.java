/*
 * start inflates the action_select menu into the toolbar, connects its navigation and menu clicks
 * to the Callback, shows the toolbar and then calls onCabCreated. finish hides the toolbar and
 * calls onCabFinished. saveState puts the active flag and the title into a Bundle, and
 * restoreState reads them back and starts an active CAB again. The constructor looks the toolbar
 * up by id, so it must run after the activity's content view is set.
 */
package com.valvania.peekpics.helper;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valvania.peekpics.R;
import com.valvania.peekpics.ThemedActivity;

/**
 * Contextual action toolbar: the layout's second Toolbar (R.id.cab_toolbar, GONE) shown over the
 * activity's Toolbar while a list is in selection mode.
 */
public class SupportCAB {
	private static final String STATE_ACTIVE = "cab_active";
	private static final String STATE_TITLE = "cab_title";

	private Toolbar mToolbar;
	private Callback mCallback;
	private boolean mActive;

	public SupportCAB(ThemedActivity activity) {
		mToolbar = (Toolbar) activity.findViewById(R.id.cab_toolbar);
	}

	public SupportCAB start(Callback callback) {
		return start(callback, true);
	}

	private SupportCAB start(Callback callback, boolean showAnim) {
		// The listeners read this field when a click happens, so they always reach the latest
		// callback.
		mCallback = callback;
		// Clearing first keeps a second start from adding the menu items twice.
		mToolbar.getMenu().clear();
		mToolbar.inflateMenu(R.menu.action_select);
		mToolbar.setNavigationIcon(R.drawable.abc_ic_clear_material);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onCabBackPressed();
			}
		});
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return mCallback.onCabItemClicked(item);
			}
		});
		mToolbar.setVisibility(View.VISIBLE);
		mActive = true;
		// Called last, so the callback sees a visible toolbar with its menu in place and mActive
		// already true.
		mCallback.onCabCreated(this, mToolbar.getMenu(), showAnim);
		return this;
	}

	// Clears what a previous run left in the toolbar.
	public SupportCAB reset() {
		mToolbar.getMenu().clear();
		mToolbar.setTitle(null);
		return this;
	}

	public boolean isActive() {
		return mActive;
	}

	public void finish() {
		mToolbar.setVisibility(View.GONE);
		mActive = false;
		// Needs an earlier start, because mCallback is set only there.
		mCallback.onCabFinished(this);
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}

	public Menu getMenu() {
		return mToolbar.getMenu();
	}

	public void setTitle(CharSequence title) {
		mToolbar.setTitle(title);
	}

	public void saveState(Bundle out) {
		out.putBoolean(STATE_ACTIVE, mActive);
		out.putCharSequence(STATE_TITLE, mToolbar.getTitle());
	}

	/**
	 * Returns null when the bundle holds no CAB state; an active CAB is shown again without the
	 * animation.
	 */
	public static SupportCAB restoreState(Bundle in, ThemedActivity activity, Callback callback) {
		// A bundle written by saveState always holds this key, so an inactive saved CAB still
		// returns an instance that has not been started.
		if (!in.containsKey(STATE_ACTIVE)) return null;
		SupportCAB cab = new SupportCAB(activity);
		if (in.getBoolean(STATE_ACTIVE)) {
			// The title is set before start, so it is already in place when onCabCreated runs.
			cab.mToolbar.setTitle(in.getCharSequence(STATE_TITLE));
			cab.start(callback, false);
		}
		return cab;
	}

	public interface Callback {
		boolean onCabCreated(SupportCAB cab, Menu menu, boolean showAnim);

		boolean onCabItemClicked(MenuItem item);

		boolean onCabFinished(SupportCAB cab);

		boolean onCabBackPressed();
	}
}
