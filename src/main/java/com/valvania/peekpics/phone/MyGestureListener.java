/*
 * Turns touch gestures on an in-call screen into call actions. The constructor fixes the target
 * view from the fragment: an AnswerFragment's container view, or otherwise the fragment cast to
 * CallButtonFragment. A GestureDetector then routes events here. A double tap on the call-button
 * screen opens the dialpad. A fling is acted on only while the UI is hidden. An upward fling
 * reveals the UI, and horizontal flings answer, decline or end the call. Each recognised swipe
 * vibrates briefly.
 */
package com.valvania.peekpics.phone;

import android.content.Context;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.telecom.VideoProfile;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.valvania.peekpics.helper.AnimUtils;

public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Pixel and pixels-per-second thresholds: a swipe must travel more than 120 along its axis,
     * drift at most 200 across it, and move at least 300 per second along it.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 200;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    private final Context mContext;
    private final Fragment mFragment;
    /**
     * Cleared by an upward swipe, after which onFling ignores all further flings.
     */
    private boolean mIsUIHidden;
    /**
     * Swaps which horizontal direction answers and which declines on the answer screen.
     */
    private boolean mIsDirectionReversed;
    private View mScreen;
    private Vibrator mVibrator;
    public MyGestureListener(Context context, Fragment fragment, boolean isUIHidden, boolean isDirectionReversed) {
        super();
        mContext = context;
        mFragment = fragment;
        mIsUIHidden = isUIHidden;
        mIsDirectionReversed = isDirectionReversed;
        if (fragment instanceof AnswerFragment) {
            mScreen = ((AnswerFragment) mFragment).getContainerView();
        }else {
            mScreen = ((CallButtonFragment) mFragment).getContainerView();
        }
        mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }
    @Override
    public boolean onDown (MotionEvent e) {
        // Returning true claims the gesture so the detector goes on to report flings and double
        // taps.
        return true;
    }
    @Override
    public boolean onDoubleTap (MotionEvent e) {
        if(mFragment instanceof CallButtonFragment) {
            InCallPresenter.getInstance().getActivity().showDialpadFragment(true, true);
        }
        return true;
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Once the UI is shown, flings of any kind do nothing.
        if (mIsUIHidden == false) return true;
        boolean isSwipe = false;
        if (Math.abs(velocityY) >= SWIPE_THRESHOLD_VELOCITY && Math.abs(e1.getX()-e2.getX()) <= SWIPE_MAX_OFF_PATH) {
            // Upward fling, for example from y=900 to y=700: 200 > 120, so the UI fades in.
            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) {
                if (mIsUIHidden && mFragment instanceof AnswerFragment) ((AnswerFragment) mFragment).onShowUi();
                AnimUtils.fadeIn(mScreen, -1);
                isSwipe = true;
                mIsUIHidden = false;
            }

            // A downward fling only triggers the vibration.
            if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) {
                isSwipe = true;
            }
        }
        if (Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY && Math.abs(e1.getY()-e2.getY()) <= SWIPE_MAX_OFF_PATH) {
            // Leftward fling declines, or answers when reversed, on the answer screen, and ends
            // the call otherwise.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
                isSwipe = true;
                if(mFragment instanceof AnswerFragment) {
                    if (!mIsDirectionReversed) {
                        ((AnswerFragment) mFragment).getPresenter().onDecline(mContext);
                    } else {
                        ((AnswerFragment) mFragment).getPresenter().onAnswer(VideoProfile.STATE_AUDIO_ONLY,mContext);
                    }
                }else{
                    InCallPresenter.getInstance().getActivity().getCallCardPresenter().endCallClicked();
                }
            }
            // Rightward fling acts only on the answer screen, with the mirror of the leftward
            // mapping.
            if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
                isSwipe = true;
                if(mFragment instanceof AnswerFragment) {
                    if (mIsDirectionReversed) {
                        ((AnswerFragment) mFragment).getPresenter().onDecline(mContext);
                    } else {
                        ((AnswerFragment) mFragment).getPresenter().onAnswer(VideoProfile.STATE_AUDIO_ONLY,mContext);
                    }
                }
            }
        }
        if(isSwipe) mVibrator.vibrate(50);
        return true;
    }
}
