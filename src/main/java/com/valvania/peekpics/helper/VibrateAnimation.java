/*
 * Shakes a view up and down by about 1 dp in short bursts. startVibrate sets a 300 ms handler
 * tick, and each tick resets the shake counter and starts a burst. The animator's end listener
 * chains further shakes until the per-burst limit is reached. init must run before any other
 * method, because it builds the AnimatorSet and stores the view that stopVibrate fades out. The
 * handler uses the looper of the thread that constructs the object.
 */
package com.valvania.peekpics.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

public class VibrateAnimation {

    private static final String TAG = VibrateAnimation.class.getSimpleName();
    public AnimatorSet mVibrate;
    public boolean mVibrateEnabled = true;

    private static final int VIBRATE_MESSAGE_WHAT = 101;
    private static final long VIBRATE_REPEAT_DELAY_MS = 300;
    private static final boolean ENABLE_VIBRATE_AUTO_REPEAT = true;
    private static final int VIBRATE_FEEDBACK_COUNT_LIMIT = 10;
    private static final int VIBRATE_ANIMATION_DURATION = 5;

    private View mTarget;
    private Context mContext;
    private int mFeedbackCount;

    public VibrateAnimation(Context context) {
        mContext = context;
    }

    public void vibrate() {
        // Each end of the animation calls back here, so one burst is at most 10 back-to-back
        // shakes. After that it stays idle until the next 300 ms tick resets the count. Once
        // stopped it does not shake again.
        if(mVibrateEnabled && ENABLE_VIBRATE_AUTO_REPEAT && mFeedbackCount < VIBRATE_FEEDBACK_COUNT_LIMIT) {
            mFeedbackCount++;
            mVibrate.start();
        }
    }

    public void startVibrate() {
        Log.d(TAG, "startPing");
        mVibrateEnabled = true;
        triggerVibrate();
    }

    private void triggerVibrate() {
        Log.d(TAG, "triggerPing(): " + mVibrateEnabled + " " + this);
        // Skipping the call while a tick is already queued means repeated startVibrate calls do
        // not stack extra 300 ms loops.
        if(mVibrateEnabled && !mVibrateHandler.hasMessages(VIBRATE_MESSAGE_WHAT)) {
            mFeedbackCount = 0;
            vibrate();
            mVibrateHandler.sendEmptyMessageDelayed(VIBRATE_MESSAGE_WHAT, VIBRATE_REPEAT_DELAY_MS);
        }
    }

    /**
     * The flag is cleared before end() on purpose: end() fires onAnimationEnd, which calls
     * vibrate(), and with the flag still set the shake would restart at once.
     */
    public void stopVibrate() {
        Log.d(TAG, "stopPing");
        mVibrateEnabled = false;
        mVibrate.end();
        mVibrateHandler.removeMessages(VIBRATE_MESSAGE_WHAT);
        AnimUtils.fadeOut(mTarget, -1);
    }

    private final Handler mVibrateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case VIBRATE_MESSAGE_WHAT:
                    triggerVibrate();
                    break;
                default:
                    break;
            }
        }
    };

    public void init(View view) {
        mTarget = view;
        // The rest position is read once here, so later moves of the view are not followed by the
        // animation.
        float posOriginY = view.getY();
        // The gap is 1 dp converted to pixels, for example 3 px at density 3.0.
        float gapPx = 1 * mContext.getResources().getDisplayMetrics().density;

        mVibrate = new AnimatorSet();
        // With a single value, the start point is the view's current Y, and the animation moves
        // the view up to the raised position.
        final ObjectAnimator vibrateUpAnim = ObjectAnimator.ofFloat(view, View.Y, posOriginY - gapPx);
        vibrateUpAnim.setDuration(VIBRATE_ANIMATION_DURATION);
        final ObjectAnimator vibrateDownAnim = ObjectAnimator.ofFloat(view, View.Y,
                posOriginY - gapPx, posOriginY + gapPx);
        vibrateDownAnim.setDuration(VIBRATE_ANIMATION_DURATION * 2);
        mVibrate.playSequentially(vibrateUpAnim, vibrateDownAnim);

        // This overrides the child durations, so each step runs 15 ms and one shake takes 30 ms.
        // Ten shakes therefore take about 300 ms, roughly the length of the repeat tick.
        mVibrate.setDuration(VIBRATE_ANIMATION_DURATION * 3);
        mVibrate.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (ENABLE_VIBRATE_AUTO_REPEAT) {
                    vibrate();
                }
            }
        });
    }
}
