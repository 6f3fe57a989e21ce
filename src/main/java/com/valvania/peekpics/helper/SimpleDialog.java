/*
 * Shows a dialog whose content layout is chosen by the id passed to the constructor. onCreate
 * configures each known layout. no_interface starts a looping swipe-hint animation and then falls
 * through to the simple_dialog setup, which tints the icon, sets the title and dismisses the
 * dialog on a tap. settings_photo sends clicks on its add/change and remove entries to the
 * caller's listener. In every case the window is then stretched to full width.
 */
package com.valvania.peekpics.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.peekPICsApp;

public class SimpleDialog extends Dialog implements View.OnClickListener {

	private CharSequence mTitle;
	private View.OnClickListener mListener;
	private int mLayoutId;
	private Context context;

	/**
	 * The listener is used only by settings_photo. The title is the text shown by simple_dialog
	 * and no_interface, and an optional label for settings_photo.
	 */
	public SimpleDialog(Context context, int layoutId, View.OnClickListener listener, CharSequence title) {
		super(context, R.style.AppTheme_SimpleDialog);
		this.context = context;
		mLayoutId = layoutId;
		mListener = listener;
		mTitle = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(mLayoutId);
		switch (mLayoutId) {
		case R.layout.no_interface:

			// When the "direction" preference is set, the left and right labels are swapped to
			// match the reversed swipe direction.
			boolean nSwipe = peekPICsApp.getInstance().getPreferences().getBoolean("direction", false);
			if (nSwipe) {
				TextView cancel = (TextView) findViewById(R.id.text_left);
				cancel.setText(context.getResources().getString(R.string.gui_swipe_right));
				TextView pick = (TextView) findViewById(R.id.text_right);
				pick.setText(context.getResources().getString(R.string.gui_swipe_left));
			}

			final View swipe_top = findViewById(R.id.swipe_top);
			final View swipe_left = findViewById(R.id.swipe_left);
			final View swipe_right = findViewById(R.id.swipe_right);
			final View swipe_bottom = findViewById(R.id.swipe_bottom);
			final View touch = findViewById(R.id.icon_touch);

			final AnimatorSet setSwipe = new AnimatorSet();

			ObjectAnimator upY1;
			ObjectAnimator downY1;
			// Each arrow moves 5 px toward the center and back: the top and left arrows move +5,
			// the right and bottom arrows move -5.
			upY1 = ObjectAnimator.ofFloat(swipe_top, View.TRANSLATION_Y, 5f);
			downY1 = ObjectAnimator.ofFloat(swipe_top, View.TRANSLATION_Y, 0f);
			// Each playSequentially call chains its own pair of animators, so each move is
			// followed by its return.
			setSwipe.playSequentially(upY1, downY1);

			ObjectAnimator leftX1;
			ObjectAnimator backX1;
			leftX1 = ObjectAnimator.ofFloat(swipe_left, View.TRANSLATION_X, 5f);
			backX1 = ObjectAnimator.ofFloat(swipe_left, View.TRANSLATION_X, 0f);
			setSwipe.playSequentially(leftX1, backX1);

			ObjectAnimator rightX1;
			ObjectAnimator backX2;
			rightX1 = ObjectAnimator.ofFloat(swipe_right, View.TRANSLATION_X, -5f);
			backX2 = ObjectAnimator.ofFloat(swipe_right, View.TRANSLATION_X, 0f);
			setSwipe.playSequentially(rightX1, backX2);

			ObjectAnimator downY3;
			ObjectAnimator upY4;
			downY3 = ObjectAnimator.ofFloat(swipe_bottom, View.TRANSLATION_Y, -5f);
			upY4 = ObjectAnimator.ofFloat(swipe_bottom, View.TRANSLATION_Y, 0f);
			setSwipe.playSequentially(downY3, upY4);

			AnimatorSet setTouchHide = new AnimatorSet();
			// The touch icon shrinks to half size and fades to alpha 0.1, and setTouchShow
			// restores it to full size and opacity.
			ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(touch, View.SCALE_X, 0.5f);
			ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(touch, View.SCALE_Y, 0.5f);
			ObjectAnimator a1 = ObjectAnimator.ofFloat(touch, View.ALPHA, 0.1f);
			ObjectAnimator[] hideAnims = { scaleX1, scaleY1, a1 };
			setTouchHide.setDuration(200);
			setTouchHide.playTogether(hideAnims);

			AnimatorSet setTouchShow = new AnimatorSet();
			ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(touch, View.SCALE_X, 1f);
			ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(touch, View.SCALE_Y, 1f);
			ObjectAnimator a2 = ObjectAnimator.ofFloat(touch, View.ALPHA, 1f);

			ObjectAnimator[] showAnims = { scaleX2, scaleY2, a2 };
			setTouchShow.setDuration(200);
			setTouchShow.playTogether(showAnims);

			// Chains the hide step before the show step.
			setSwipe.playSequentially(setTouchHide, setTouchShow);

			// loop the hint animation while the dialog is shown
			setSwipe.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Restarts only while the dialog is still showing; after dismissal the next
					// end stops the loop.
					if (isShowing()) setSwipe.start();
				}
			});
			// AnimatorSet.setDuration applies to every child animator, so each step runs 200 ms
			// whatever was set earlier.
			setSwipe.setDuration(200);
			setSwipe.start();
			// falls through to the simple_dialog setup

		case R.layout.simple_dialog:
			Drawable drawable = ((ImageView) findViewById(android.R.id.icon)).getDrawable();
			// SRC_ATOP paints the colorSecondary theme color only where the drawable is opaque,
			// which keeps the icon's shape.
			drawable.setColorFilter(AppTheme.getThemeAttrColor(context, R.attr.colorSecondary),
					PorterDuff.Mode.SRC_ATOP);
			TextView text = (TextView) findViewById(android.R.id.text1);
			text.setText(mTitle);
			View parent = findViewById(android.R.id.content);
			// A tap anywhere on the content root reaches onClick and closes the dialog.
			parent.setOnClickListener(this);
			break;

		case R.layout.settings_photo:
			TextView addChange = (TextView) findViewById(R.id.photo_add_change);
			// A null title keeps the text defined in the layout.
			if (mTitle != null) {
				addChange.setText(mTitle);
			}
			addChange.setOnClickListener(mListener);
			TextView remove = (TextView) findViewById(R.id.photo_remove);
			remove.setOnClickListener(mListener);
			break;

		default:
			break;
		}
		// Runs after setContentView for every layout: full width, height wrapped to the content.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		// Dismisses on any click routed to this dialog.
		dismiss();
	}
}
