package com.valvania.peekpics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.SupportCAB;

/**
 * Base for list fragments with a contextual toolbar and a bottom bar holding a delete button.
 * Subclasses redraw in onUpdateViews and set all ticks in setChecked.
 */
public abstract class ActionBarFragment extends ListFragment implements SupportCAB.Callback
{
	public SupportCAB mCab;

	public ViewGroup mBottomControls;
	public Button mDelete;
	public Context mContext;
	public String mTitle;
	public int mCount;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Saved only when a CAB exists; onViewCreated restores it.
		if(mCab!=null){
			mCab.saveState(out);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mBottomControls = (ViewGroup)view.findViewById(R.id.bottom_controls);
		mDelete = (Button)view.findViewById(R.id.btn_delete);

		if (savedInstanceState != null) {
			// Restoring requires the host to be a ThemedActivity.
			mCab = SupportCAB.restoreState(savedInstanceState, (ThemedActivity)getActivity(), this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// show bottom controls only while a (restored) CAB is active
		mBottomControls.setVisibility(getActionState() ? View.VISIBLE : View.GONE);
	}

	public abstract void onUpdateViews(boolean animate);
	public abstract void setChecked(boolean check);

	// Check if CAB (Contextual Action Toolbar) is shown
	public boolean getActionState()
	{
		return mCab != null && mCab.isActive();
	}

	@Override
	public boolean onCabFinished(@NonNull SupportCAB cab) {
		return true;
	}

	/**
	 * Every element must be non-null, since each is unboxed. For example, 5 rows with 2 ticked
	 * give title "2" with both menu items and delete enabled. An empty array counts as nothing
	 * selected.
	 */
	public void onUpdateCheckedState(SupportCAB cab, Boolean[] checkedState) {
		if (cab != null) {
			mCount = 0;
			for (int i=0; i<checkedState.length; i++) {
				if (checkedState[i]) mCount++;
			}
			cab.setTitle(java.lang.Integer.toString(mCount));

			MenuItem uncheckItem = cab.getMenu().findItem(R.id.menu_select_uncheck);
			MenuItem checkItem = cab.getMenu().findItem(R.id.menu_select_check);

			// disable buttons based on the number of selected records
			if (mCount == 0) {              // nothing is selected
				uncheckItem.setEnabled(false);
				checkItem.setEnabled(true);
				setEnabled(false);
			} else if (mCount < checkedState.length) {    // some selected
				uncheckItem.setEnabled(true);
				checkItem.setEnabled(true);
				setEnabled(true);
			} else {                        // everything is selected
				uncheckItem.setEnabled(true);
				checkItem.setEnabled(false);
				setEnabled(true);
			}
		}
	}

	// enable / disable delete button and set its style
	public void setEnabled(boolean enabled) {
		if (mDelete != null) {
			mDelete.setEnabled(enabled);
				mDelete
						.setCompoundDrawablesWithIntrinsicBounds(AppTheme.getTintListDrawable(mContext,
										R.drawable.delete,
										AppTheme.ENABLED,
										R.attr.colorPrimary),
								null,
								null,
								null);
		}
	}

	public void showCAB()
	{
		mBottomControls.setVisibility(View.VISIBLE);
		if(mCab == null)
		{
			// The CAB is created on first show. Later, an inactive one is reset and restarted, and
			// an active one is left alone.
			mCab = new SupportCAB((ThemedActivity)getActivity()).start(this);
		} else
		{
			if(!mCab.isActive()){
				mCab.reset().start(this);
			}
		}
	}

	public void hideCAB()
	{
		if(getActionState())
		{
			mBottomControls.setVisibility(View.GONE);
			// The CAB is finished in onAnimEnd after the hide animation, not here.
			showAnim(mCab.getToolbar(), false);
		}
	}

	private void onAnimEnd() {
		if (getActionState()) {
			mCab.finish();
			mCab = null;
		}
		onUpdateViews(true);
	}

	/**
	 * Returns the first child of the requested kind: 0 ImageView, 1 TextView, 2 ActionMenuView.
	 * With no match it returns the last child, or null for an empty toolbar.
	 */
	private View findToolbarChild(Toolbar toolBar, int type) {
		View view = null;
		for (int i = 0; i < toolBar.getChildCount(); i++) {
			view = toolBar.getChildAt(i);
			if (type == 0 && view instanceof ImageView
					|| type == 1 && view instanceof TextView
					|| type == 2 && view instanceof ActionMenuView) break;
		}
		return view;
	}

	public void showAnim(Toolbar toolbar, boolean show)
	{
		if(show && toolbar.hasExpandedActionView()){
			toolbar.collapseActionView();
		}

		final View home = findToolbarChild(toolbar, 0);
		// With a home width of 56, showing slides it from -56 to 0. The swap below makes hiding
		// slide it from 0 to -56.
		float beginX = -home.getWidth(), endX = 0.0f;
		if (!show) {
			// swap beginX and endX
			beginX = beginX + endX;
			endX = beginX - endX;
			beginX = beginX - endX;
		}
		final View title = findToolbarChild(toolbar, 1);
		final View menuItems = findToolbarChild(toolbar, 2);

		AnimatorSet setAnim = new AnimatorSet();
		// Sized to the exact count, because playTogether needs every element non-null.
		ValueAnimator[] animator = new ValueAnimator[show ? 2 : 3];
		animator[0] = ObjectAnimator.ofFloat(home, View.TRANSLATION_X, beginX, endX);
		if(show) {
			animator[1] = ObjectAnimator.ofFloat(menuItems, View.ROTATION_X, -90f, 0f);
		} else {
			animator[1] = ObjectAnimator.ofFloat(menuItems, View.ALPHA, 1f, 0f);
			animator[2] = ObjectAnimator.ofFloat(title, View.ALPHA, 1f, 0f);
		}

		if(!show) setAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Translation and alpha are reset so the toolbar views look normal when shown
				// again. onUpdateViews runs even if the CAB is no longer active.
				home.setTranslationX(0f);
				title.setAlpha(1f);
				menuItems.setAlpha(1f);
				onAnimEnd();
			}});

		setAnim.playTogether(animator);
		setAnim.setDuration(200);
		setAnim.start();
	}
}
