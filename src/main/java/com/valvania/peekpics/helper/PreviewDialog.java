/*
 * Shows a preview of the call screen for a given number. onCreate reads the current settings,
 * picks the theme, builds a CallUI and places its pager inside a tiled frame. It then clears the
 * touch listeners on the incoming and off-hook views and on all their descendants. Afterwards it
 * attaches vHideTouchListener to the two hide buttons, so they are the only controls that respond,
 * and releasing either one closes the dialog.
 */
package com.valvania.peekpics.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.valvania.peekpics.R;
import com.valvania.peekpics.peekPICsApp;
import com.valvania.peekpics.phonecompat.CallUI;

public class PreviewDialog extends Dialog {

	CallUI screenContainer;
	Context mContext;
	private CallTheme mTheme;
	private String phoneNumber;

	public PreviewDialog(Activity activity, String number) {
		super(activity, R.style.AppTheme_Dialog);
		mContext = activity;
		phoneNumber = number;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings are read when the dialog is created, so the preview reflects the preferences at
		// that moment.
		MySettings settings = MySettings.getSettings(mContext, peekPICsApp.getInstance().getPreferences());
		mTheme = CallTheme.getTheme(settings.themeId);
		screenContainer = new CallUI(mContext, 0, true, phoneNumber, settings, mTheme);
		FrameLayout frame = new FrameLayout(mContext);
		frame.addView(screenContainer.mPager);
		frame.setBackgroundResource(R.drawable.bg_tile);
		setContentView(frame);
		
		//preview: no swipe touches, only the hide buttons react
		enableDisableViewGroup(screenContainer.mIncoming, false);
		screenContainer.mIncoming.setOnTouchListener(null);
		enableDisableViewGroup(screenContainer.mOffhook, false);
		screenContainer.mOffhook.setOnTouchListener(null);
		// The hide listeners are attached only after the clearing pass, because the hide buttons
		// are descendants and would otherwise lose them.
		screenContainer.mIncoming.iHide.setOnTouchListener(vHideTouchListener);
		screenContainer.mOffhook.oHide.setOnTouchListener(vHideTouchListener);
	}
	
    /**
     * Recursively clears the touch listener of every descendant at every depth. It does not touch
     * the group itself, which is why onCreate clears mIncoming and mOffhook separately.
     */
    private static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setOnTouchListener(null);
            if (view instanceof ViewGroup) {
            	enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }
	
	// hide button touch listener
	private View.OnTouchListener vHideTouchListener = new View.OnTouchListener() {
		// Returns true for every action, so this view consumes the whole gesture. Only the GLOW
		// and SILVER themes play the press animation.
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				v.setPressed(true);
				switch (mTheme) {
				case GLOW:
				case SILVER:
					AnimUtils.pressedAnim((ImageButton) v, true);
					break;
				default:
					break;
				}
				break;

			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				switch (mTheme) {
				case GLOW:
				case SILVER:
					AnimUtils.pressedAnim((ImageButton) v, false);
					break;
				default:
					break;
				}
				// close the preview if the touch was released inside the button
				RectF rectF = new RectF();
				// The rectangle uses view-local coordinates to match event.getX/getY. Releasing
				// the finger outside the button leaves the dialog open.
				rectF.set(0, 0, v.getWidth(), v.getHeight());
				if (rectF.contains(event.getX(), event.getY())) {
					dismiss();
				}
			default:
				break;
			}
			return true;
		}
	};
}
