/*
 * Runs the in-call screen as a full-screen overlay window that comes from ServiceAgent's listener;
 * a CallUI pager is added into it, and PhoneCallData events from EventBus drive it. onCreate first
 * takes any sticky event posted before the activity existed, then registers for live events.
 * doReceive maps each telephony state to one of these steps: build the incoming page (0) or the
 * offhook page (1), show or dismiss a second-call banner, or schedule teardown. Hiding the overlay
 * posts a notification whose intent comes back through onNewIntent to restore it, and the speaker
 * and mute flags let restore and call end reapply or undo those toggles. Teardown runs stop, then
 * doStop, which removes the overlay, waits on any current recording, releases the wake lock and
 * finishes the activity.
 */
package com.valvania.peekpics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.helper.Adapters.ScreenAdapter;
import com.valvania.peekpics.helper.AnimUtils;
import com.valvania.peekpics.helper.CallRecorder;
import com.valvania.peekpics.helper.CallTheme;
import com.valvania.peekpics.helper.Constant;
import com.valvania.peekpics.helper.ContactData;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.MySettings;
import com.valvania.peekpics.phonecompat.CallUI;
import com.valvania.peekpics.phonecompat.helper.PhoneCallData;
import com.valvania.peekpics.phonecompat.helper.WindowOverlay;
import com.valvania.peekpics.service.ServiceAgent;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Главный класс, на который обрушивается все самое интересное :-)
 */

public class CallActivity extends ThemedActivity
        implements CallRecorder.CallRecorderCallback {

    private static final String TAG = CallActivity.class.getSimpleName();
    /**
     * Tag values stored on the overlay. They are compared with != by reference, so only these
     * exact constants count as hidden or shown.
     */
    private static final String HIDDEN = "HIDDEN";
    private static final String SHOWN = "SHOWN";

    /**
     * Action of the intent behind the hide notification; onNewIntent matches it to bring the
     * overlay back.
     */
    private static final String WINDOW_RESTORE = "WINDOW_RESTORE";

    private SQLiteDatabase mDB;
    private Context mContext;
    private AudioManager mAudioManager;
    private MySettings mSettings;
    private CallTheme mTheme;

    private LayoutInflater mInflater;
    public WindowOverlay mOverlapView;
    public CallUI mUI;
    private WindowManager mWindowManager;

    private String mPhoneNumber;
    private String mState;
    /**
     * Last call state taken from a PhoneCallData event; starts as idle until the first event
     * arrives.
     */
    private int mCallState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * The larger screen dimension in pixels, used as the slide distance so the overlay starts and
     * ends fully off-screen in either orientation. For example, a 1080x1920 display gives 1920.
     */
    private int longer;
    /**
     * Fade animator that runs while a hide button is held; the release path clears it once the
     * fade ends.
     */
    private ValueAnimator alphaAnimator;

    /**
     * Mirror the speaker and mute toggles so that restoreWindow can re-press the buttons and the
     * idle state can undo the audio changes.
     */
    private boolean isSpeakerOn;
    private boolean isMicOff;
    /**
     * Voice-call volume saved before the speaker forces maximum volume; it is written back when
     * the speaker is switched off.
     */
    private int currVolume;

    /**
     * 0 is the incoming page and 1 is the offhook page. is2ndActive marks a second ringing call
     * shown over an active one, so the next OFFHOOK dismisses the banner instead of rebuilding the
     * page.
     */
    public int mCurrPage;
    public boolean is2ndActive;
    private NotificationManager mNotMan;

    /**
     * Carries the posted answer/end actions and the delayed stop; doStop removes everything queued
     * on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Frame of the second-call banner; null when no banner is shown.
     */
    private ViewGroup vSecCall;

    /**
     * Handles the hide buttons. A press fades the overlay to transparent over 200 ms. A release
     * inside the button hides the window, while a release outside reverses the fade. It returns
     * true so the view keeps receiving the gesture through ACTION_UP.
     */
    private View.OnTouchListener vHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);

                    // Only the GLOW and SILVER themes play a pressed animation; other themes rely
                    // on the pressed state alone.
                    switch (mTheme) {
                        case GLOW:
                        case SILVER:
                            AnimUtils.pressedAnim((ImageButton) v, true);
                            break;
                    }

                    alphaAnimator = ObjectAnimator.ofFloat(mOverlapView, "alpha", 1f, 0f);
                    alphaAnimator.setDuration(200);
                    alphaAnimator.start();
                    break;

                case MotionEvent.ACTION_UP:
                    // The listener is attached on release. It clears the field when the fade ends,
                    // whether that is through cancel() or after reverse() has played back, unless
                    // a new press has replaced the animator meanwhile.
                    alphaAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            if (alphaAnimator == animation) alphaAnimator = null;
                        }
                    });
                    v.setPressed(false);

                    switch (mTheme) {
                        case GLOW:
                        case SILVER:
                            AnimUtils.pressedAnim((ImageButton) v, false);
                            break;
                    }

                    // Bounds use the view's own coordinates because event x and y are relative to
                    // the touched view.
                    RectF rectF = new RectF(0f, 0f, v.getWidth(), v.getHeight());
                    if (rectF.contains(event.getX(), event.getY())) {
                        if (mOverlapView.getTag() != HIDDEN) {
                            hideWindow();
                            // Cancelling after hiding fires the end listener that clears the
                            // field, and resetting alpha to 1 makes the overlay opaque again when
                            // it is restored.
                            alphaAnimator.cancel();
                            mOverlapView.setAlpha(1f);
                        }
                    } else {
                        alphaAnimator.reverse();
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Delivered on the main thread, so doReceive can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhoneCallReceived(PhoneCallData event) {
        doReceive(event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only WINDOW_RESTORE is acted on; other actions and intents without an action are
        // ignored.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case WINDOW_RESTORE:
                    restoreWindow();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mNotMan = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) mContext.getSystemService(AUDIO_SERVICE);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The overlay belongs to the service listener. This activity adds its pager into it and
        // hands it back through clearOverlay in doStop.
        mOverlapView = ServiceAgent.getListener().getOverlay();
        // Back in the overlay hides the call screen rather than ending anything, and does so only
        // when it is not already hidden.
        mOverlapView.setCallback(new WindowOverlay.WindowOverlayCallback() {
            @Override
            public void onBackPressed() {
                if (mOverlapView != null && mOverlapView.getTag() != HIDDEN) {
                    hideWindow();
                }
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        // Keeps the larger of height and width, whichever way the device is held.
        longer = metrics.heightPixels >= metrics.widthPixels ?
                metrics.heightPixels : metrics.widthPixels;

        // Settings and theme must be bound before any event is handled, because doReceive and
        // createUI read them.
        bindSettings();

        mDB = DBHelper.getInstance(mContext).getWritableDatabase();

        // Takes and removes the event posted before this activity subscribed, so this call is
        // handled once here and the event is not left for a later start.
        PhoneCallData event = EventBus.getDefault().removeStickyEvent(PhoneCallData.class);
        if (event != null) {
            doReceive(event);
        }

        // Registration follows the initial event so live events are handled after the state that
        // event set up.
        registerCallReceiver();
    }

    @Override
    protected void onDestroy() {
        unRegisterCallReceiver();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume sends this activity's task to the back, so the user sees the overlay window
        // and not the activity itself.
        moveTaskToBack(true);
    }

    private void bindSettings() {
        mSettings = ServiceAgent.getMySettings();
        mTheme = CallTheme.getTheme(mSettings.themeId);
    }

    private void registerCallReceiver() {
        EventBus.getDefault().register(this);
    }

    private void unRegisterCallReceiver() {
        EventBus.getDefault().unregister(this);
    }

    public SQLiteDatabase getDB() {
        return mDB;
    }

    /**
     * Builds CallUI for the given page and adds its pager to the overlay. The incoming hide button
     * is wired only when starting on page 0; the offhook one is always wired.
     */
    private void createUI(int currPage) {
        mUI = new CallUI(this, currPage,
                false, mPhoneNumber, mSettings, mTheme);

        mOverlapView.addView(mUI.mPager);

        if (currPage == 0)
            mUI.mIncoming.iHide.setOnTouchListener(vHideTouchListener);

        mUI.mOffhook.oHide.setOnTouchListener(vHideTouchListener);
    }

    /**
     * Keeps the call running but replaces the overlay with a restore notification. The overlay is
     * tagged HIDDEN and set to GONE, and auto-cancel removes the notification when it is tapped.
     */
    public void hideWindow() {
        Intent notifIntent = new Intent(this, CallActivity.class)
                .setAction(WINDOW_RESTORE);

        // Request code 0 with no flags means repeated hides resolve to the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notifIntent, 0);

        String title = getResources().getString(R.string.app_name);
        String description = title + " " + getResources().getString(R.string.hidden_summary);

        Notification notification = new android.support.v7.app.NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(R.drawable.restore)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.launcher))
                .setColor(ContextCompat.getColor(this, R.color.green))
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(description))
                .setAutoCancel(true)
                .build();

        // APP_HIDDEN is the restore notification that doStop cancels. It must differ from
        // NM_SPEAKER and NM_MUTE.
        mNotMan.notify(Constant.APP_HIDDEN, notification);

        mOverlapView.setTag(HIDDEN);
        mOverlapView.setVisibility(View.GONE);
    }

    /**
     * Reapplies the button states that the hidden period may have lost, then shows the overlay
     * again. It slides up from `longer` to 0 when a duration is set; otherwise it appears at once
     * with system UI hidden.
     */
    private void restoreWindow() {
        if (mOverlapView != null) {
            // The record button is marked only for manual recording with an existing recorder; in
            // auto mode it is not used as an indicator.
            if ((CallRecorder.getInstance(this).getRecorder() != null) && !mSettings.auto_record) {
                mUI.mOffhook.btnRecord.setPressed(true);
            }

            if (isSpeakerOn)
                mUI.mOffhook.btnSpeaker.setPressed(true);

            if (isMicOff)
                mUI.mOffhook.btnMute.setPressed(true);

            mOverlapView.setTag(SHOWN);
            mOverlapView.setVisibility(View.VISIBLE);

            // A duration of 0 means no slide animation anywhere; stop uses the same check.
            if (mSettings.duration != 0) {
                windowAnim(true);
            } else {
                com.valvania.peekpics.helper.WindowOverlay.hideSystemUI(mOverlapView);
            }
        }
    }

    /**
     * Slides the overlay off-screen before teardown when animation is enabled; windowAnim then
     * calls doStop when it ends.
     */
    private void stop() {
        if (mSettings.duration != 0) {
            windowAnim(false);
        } else {
            doStop();
        }
    }

    /**
     * The order matters: queued callbacks are dropped first, and the window is removed before the
     * pager is detached and the overlay handed back. If the screen was hidden, its restore
     * notification is cancelled and the tag reset.
     */
    private void doStop() {
        mHandler.removeCallbacksAndMessages(null);
        mOverlapView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        if (mOverlapView.getTag() == HIDDEN) {
            mOverlapView.setTag(SHOWN);
            mNotMan.cancel(Constant.APP_HIDDEN);
        }

        mWindowManager.removeView(mOverlapView);
        mOverlapView.removeView(mUI.mPager);
        ServiceAgent.getListener().clearOverlay();

        if (CallRecorder.getInstance(this).getRecorder() != null) {
            // With a recorder present, it calls startRecord and then blocks on the current
            // record's future until it completes. Interruption or failure is only printed.
            CallRecorder.getInstance(this).startRecord();
            try {
                CallRecorder.getInstance(this).getCurrentRecord().get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        ((ScreenAdapter) mUI.mPager.getAdapter()).clear();
        // Clearing mUI is what makes a later OFFHOOK without a built UI be treated as an outgoing
        // call.
        mUI = null;

        // The recorder's notifications are shown only when it holds more than one record.
        if (CallRecorder.getInstance(this).getRecordsCount() > 1)
            CallRecorder.getInstance(this).showNotifications();

        ServiceAgent.getListener().releaseWakeLock();

        finish();
        // Passing 0 for both means the activity finishes without a transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Animates the overlay's y between 0 and `longer`; showing on a 1920 px screen goes 1920 to 0.
     * When it ends, a hide sets the overlay GONE and tears down, while a show hides the system UI.
     */
    private void windowAnim(final boolean isShow) {
        float from, to;

        if (isShow) {
            from = longer;
            to = 0;
        } else {
            from = 0;
            to = longer;
        }

        ValueAnimator anim = ObjectAnimator.ofFloat(mOverlapView, "y", from, to);
        anim.setDuration(mSettings.duration);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                if (!isShow) {
                    mOverlapView.setVisibility(View.GONE);
                    doStop();
                } else {
                    com.valvania.peekpics.helper.WindowOverlay.hideSystemUI(mOverlapView);
                }
            }
        });
        anim.start();
    }

    private void startTimer() {
        mUI.mOffhook.vCallTime.setVisibility(View.VISIBLE);
        // Setting the base to now makes the chronometer count from zero.
        mUI.mOffhook.vCallTime.setBase(SystemClock.elapsedRealtime());
        mUI.mOffhook.vCallTime.start();
    }

    private void stopTimer() {
        // Acts only when the timer is visible, so it does nothing if the call was never answered.
        if (mUI.mOffhook.vCallTime.getVisibility() == View.VISIBLE) {
            mUI.mOffhook.vCallTime.stop();
            mUI.mOffhook.vCallTime.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes the call_end text into the given title. A null title is skipped, and an invisible one
     * is made visible; the offhook title is hidden while the timer runs.
     */
    private void callEnded(TextView tv) {
        if (tv != null) {
            String callEnd = getString(R.string.call_end);
            tv.setText(callEnd);
            if (tv.getVisibility() == View.INVISIBLE)
                tv.setVisibility(View.VISIBLE);
        }
    }

    private void show2ndCall() {
        // Inflated against the overlay for its layout params, but not attached, so it can be added
        // explicitly on the next line.
        View secCall = mInflater.inflate(R.layout.second_call, mOverlapView, false);
        mOverlapView.addView(secCall);

        vSecCall = (ViewGroup) secCall.findViewById(android.R.id.widget_frame);
        ImageView secIcon = (ImageView) secCall.findViewById(android.R.id.icon);
        TextView secTitle = (TextView) secCall.findViewById(android.R.id.text1);

        Button btnAnswer = (Button) secCall.findViewById(R.id.answer2nd);
        // This button only removes the banner and hides the overlay; it does not call answerCall.
        btnAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                close2ndCall();
            }
        });

        // mPhoneNumber has just been set by doReceive to the second caller's number. A null result
        // means no matching contact, so the raw number is shown.
        ContactData secContactData = DBHelper.compareNumbers(this, mDB, mPhoneNumber);

        if (secContactData == null) {
            secTitle.setText(mPhoneNumber);
        } else {
            secTitle.setText(secContactData.mName);

            Drawable secPhoto = mUI.getPicture(this, secContactData, true);
            if (secPhoto != null) {
                int pictureSize = (int) getResources().getDimension(R.dimen.item_height_50);
                int color = ContextCompat.getColor(this, R.color.grey);
                int border = (int) getResources().getDimension(R.dimen.border_width);
                // The cast assumes getPicture returned a BitmapDrawable; the thumbnail is sized to
                // item_height_50 with a grey border.
                Drawable thumb = Function.getThumbnail(((BitmapDrawable) secPhoto).getBitmap(),
                        pictureSize, color, border);
                secIcon.setImageDrawable(thumb);
            }
        }

        // The banner's height is 0 until layout, so the slide-in waits for the first layout pass.
        // The listener removes itself so the animation runs once, and the null check covers a
        // banner removed before that pass.
        vSecCall.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (vSecCall != null) {
                            vSecCall.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            anim2ndCall(1, -vSecCall.getHeight(), 0);
                        }
                    }
                });
    }

    /**
     * Does nothing while the overlay is hidden, so the banner stays in that case.
     */
    public void close2ndCall() {
        if (mOverlapView.getTag() != HIDDEN) {
            mOverlapView.removeView(vSecCall);
            vSecCall = null;
            hideWindow();
        }
    }

    /**
     * Runs y from→to and alpha to its target together over 200 ms. Showing uses (1, -height, 0)
     * and dismissing uses (0, 0, -height). Only the alpha 0 case removes the banner and clears
     * vSecCall at the end.
     */
    private void anim2ndCall(final float alpha, final float from, final float to) {
        AnimatorSet animSet = new AnimatorSet();
        ValueAnimator[] animators = {
                ObjectAnimator.ofFloat(vSecCall, "y", from, to),
                ObjectAnimator.ofFloat(vSecCall, "alpha", alpha)
        };
        animSet.playTogether(animators);
        animSet.setDuration(200);

        if (alpha == 0)
            animSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    mOverlapView.removeView(vSecCall);
                    vSecCall = null;
                }
            });
        animSet.start();
    }

    /**
     * Posts a status notification with no content intent. Reusing an id replaces the earlier one,
     * which lets the toggles cancel it by the same id.
     */
    private void makeNotif(String text, int smallIcon, int id) {
        Notification notif = new android.support.v7.app.NotificationCompat.Builder(this)
                .setSmallIcon(smallIcon)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setColor(ContextCompat.getColor(this, mApp.getAppTheme().mPrimary))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setContentIntent(null)
                .build();
        mNotMan.notify(id, notif);
    }

    /**
     * Chooses the direction from the actual AudioManager state, not from isSpeakerOn. Turning the
     * speaker on saves the voice-call volume and raises it to the maximum; turning it off restores
     * the saved value. Flags of 0 show no volume UI.
     */
    public void switchSpeaker(ImageButton button) {
        if (!mAudioManager.isSpeakerphoneOn()) {
            currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            mAudioManager.setSpeakerphoneOn(true);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                    0);
            button.setPressed(true);
            isSpeakerOn = true;

            String text = getResources().getString(R.string.service_nm_speakerphone);
            makeNotif(text, android.R.drawable.stat_sys_speakerphone, Constant.NM_SPEAKER);
        } else {
            mNotMan.cancel(Constant.NM_SPEAKER);

            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume,
                    0);
            button.setPressed(false);
            isSpeakerOn = false;

            // Only the switch-off path plays the released animation, and only for the GLOW and
            // SILVER themes.
            if (mTheme == CallTheme.GLOW || mTheme == CallTheme.SILVER)
                AnimUtils.pressedAnim(button, false);
        }
    }

    /**
     * isClear forces the unmute branch whatever the current state, as the idle handling in
     * doReceive uses it.
     */
    public void switchMute(ImageButton button, boolean isClear) {
        if (!mAudioManager.isMicrophoneMute() && !isClear) {
            mAudioManager.setMicrophoneMute(true);
            button.setPressed(true);
            isMicOff = true;

            String text = getResources().getString(R.string.service_nm_mute);
            makeNotif(text, android.R.drawable.stat_notify_call_mute, Constant.NM_MUTE);
        } else {
            mNotMan.cancel(Constant.NM_MUTE);

            mAudioManager.setMicrophoneMute(false);
            button.setPressed(false);
            isMicOff = false;

            if (mTheme == CallTheme.GLOW || mTheme == CallTheme.SILVER)
                AnimUtils.pressedAnim(button, false);
        }
    }

    /**
     * Works on a new thread. The first call initialises the recorder with the manual flag and this
     * activity as callback, and starts only if setRecordData accepts [contact id, name, number,
     * "In"/"Out"]. Later calls go straight to startRecord on the existing recorder.
     */
    public void startRecord(final Context context) {
        new Thread() {
            public void run() {
                if (CallRecorder.getInstance(context).getRecorder() == null) {
                    CallRecorder.getInstance(context).init(!mSettings.auto_record, CallActivity.this);

                    String rData[] = {
                            mUI.mContactId,
                            mUI.mContactName,
                            mUI.mContactNumber,
                            mState
                    };

                    if (CallRecorder.getInstance(context).setRecordData(rData))
                        CallRecorder.getInstance(context).startRecord();
                } else {
                    CallRecorder.getInstance(context).startRecord();
                }
            }
        }.start();
    }

    /**
     * Runs the ringtone change for the current playlist off the main thread.
     */
    private void changeRingtone(final Context context) {
        new Thread() {
            public void run() {
                Function.changeRingtone(context, mDB, mSettings.current_playlist);
            }
        }.start();
    }

    public void endCall(final Context context) {
        // Blocking the call screen first keeps it from taking input while the hang-up is pending;
        // only the failure path unblocks it.
        mUI.mCallScreen.isBlock = true;

        mHandler.post(new Runnable() {
            public void run() {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
                try {
                    // This uses reflection on TelephonyManager's non-public getITelephony and
                    // endCall. On failure the call stays up and the screen takes input again.
                    Class<?> c = Class.forName(telephony.getClass().getName());
                    Method m = c.getDeclaredMethod("getITelephony");
                    m.setAccessible(true);
                    Object telephonyService = m.invoke(telephony);
                    Method end = telephonyService.getClass().getDeclaredMethod("endCall");
                    end.invoke(telephonyService);
                } catch (Exception e) {
                    e.printStackTrace();
                    mUI.mCallScreen.isBlock = false;
                }
            }
        });
    }

    /**
     * Blocks the screen, then sends a headset-hook press. On Lollipop and later it goes through
     * MediaSessionManager; earlier versions use media-button broadcasts. The OFFHOOK branch of
     * doReceive unblocks the screen again.
     */
    public void answerCall(final Context context) {
        mUI.mCallScreen.isBlock = true;

        mHandler.post(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    answerCallLollipop(context);
                } else {
                    answerCallPre(context);
                }
            }
        });
    }

    /**
     * Looks up the non-public dispatchMediaKeyEvent by reflection and returns null if the lookup
     * fails.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Method getMethodDispatchMediaKey(Context context) {
        MediaSessionManager sessionManager = (MediaSessionManager)
                context.getSystemService(MEDIA_SESSION_SERVICE);
        Method m = null;
        try {
            m = Class
                    .forName(sessionManager.getClass().getName())
                    .getDeclaredMethod("dispatchMediaKeyEvent", KeyEvent.class);
            m.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void answerCallLollipop(Context context) {
        try {
            MediaSessionManager sessionManager = (MediaSessionManager)
                    context.getSystemService(MEDIA_SESSION_SERVICE);
            // If the lookup returned null, the invoke below throws, and the catch at the end
            // absorbs that.
            Method m = getMethodDispatchMediaKey(context);

            // A down event followed by an up event forms one complete button press.
            Object keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_HEADSETHOOK);
            m.invoke(sessionManager, keyEvent);
            keyEvent = new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_HEADSETHOOK);
            m.invoke(sessionManager, keyEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void answerCallPre(Context context) {
        // Both ordered broadcasts reach only receivers that hold CALL_PRIVILEGED.
        String permission = "android.permission.CALL_PRIVILEGED";

        Intent btnIntentDown = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));

        Intent btnIntentUp = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));

        context.sendOrderedBroadcast(btnIntentDown, permission);
        context.sendOrderedBroadcast(btnIntentUp, permission);
    }

    /**
     * Stores the new state and number, then acts on the state. For example, RINGING followed by
     * OFFHOOK builds page 0 and then moves the same pager to page 1.
     */
    private void doReceive(PhoneCallData event) {
        mCallState = event.mCallState;
        mPhoneNumber = event.mPhoneNumber;
        boolean is2ndCall = event.mIs2ndCall;

        switch (mCallState) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Ending on the offhook page turns the speaker and mute back off and stops the
                // timer before marking the title; ending while still ringing marks only the
                // incoming title.
                if (mCurrPage == 1) {
                    if (isSpeakerOn)
                        switchSpeaker(mUI.mOffhook.btnSpeaker);

                    if (isMicOff)
                        switchMute(mUI.mOffhook.btnMute, true);

                    stopTimer();

                    callEnded(mUI.vOffhookTitle);
                } else {
                    callEnded(mUI.vIncomingTitle);
                }

                // Teardown waits for mSettings.delay ms so the ended text stays on screen.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        stop();
                    }
                }, mSettings.delay);

                break;

            case TelephonyManager.CALL_STATE_RINGING:

                // A first ringing call opens page 0 as "In". The ringtone is swapped only when the
                // feature is on and a playlist is selected; -1 means none.
                if (!is2ndCall) {
                    mCurrPage = 0;
                    mState = "In";

                    if (mSettings.ringtone && mSettings.current_playlist != -1)
                        changeRingtone(this);

                    createUI(mCurrPage);
                } else {
                    // A second ringing call shows a banner only while the overlay is visible;
                    // while hidden it is not shown.
                    if (mOverlapView.getTag() != HIDDEN) {
                        is2ndActive = true;
                        show2ndCall();
                    }
                }

                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Without a pending second call, a null mUI means no incoming page was built, so
                // the call is treated as outgoing and page 1 is built directly. With auto-record
                // on, recording starts after the first draw.
                if (!is2ndActive) {
                    mCurrPage = 1;
                    if (mUI == null) {
                        mState = "Out";

                        createUI(mCurrPage);

                        if (mSettings.auto_record)
                            mUI.setOnScreenDrawedListener(new CallUI.OnScreenDrawEndListener() {
                                @Override
                                public void onScreenDrawed() {
                                    startRecord(mContext);
                                }
                            });
                    } else {
                        // An answered incoming call stops any vibration and the title animation,
                        // then moves the pager to page 1 and unblocks input that answerCall had
                        // blocked.
                        if (mUI.mIncoming.getVibrate() != null &&
                                mUI.mIncoming.getVibrate().mVibrateEnabled) {
                            mUI.mIncoming.getVibrate().stopVibrate();
                        }

                        if (mUI.vIncomingTitle != null) {
                            mUI.vIncomingTitle.clearAnimation();
                        }

                        mUI.mPager.setCurrentItem(mCurrPage);
                        mUI.mCallScreen.isBlock = false;

                        if (mSettings.auto_record) {
                            startRecord(mContext);
                        }
                    }

                    // Shared by both offhook paths: hides the offhook title, enables mute and
                    // starts the timer.
                    if (mUI != null) {
                        mUI.vOffhookTitle.setVisibility(View.INVISIBLE);
                        mUI.mOffhook.btnMute.setEnabled(true);
                        startTimer();
                    }
                } else {
                    // OFFHOOK while a second call is pending only clears the flag and slides the
                    // banner up as it fades; anim2ndCall then removes it.
                    is2ndActive = false;
                    if (mOverlapView != null)
                        if (mOverlapView.getTag() != HIDDEN && vSecCall != null) {
                            anim2ndCall(0, 0, -vSecCall.getHeight());
                        }
                }

                break;
        }
    }

    @Override
    public void onStartRecording() {
        // The button reflects recording only in manual mode.
        if (!mSettings.auto_record)
            mUI.mOffhook.btnRecord.setPressed(true);
    }

    @Override
    public void onCompleteRecording() {
        // mUI may already be null after doStop, so it is checked. The sticky RecordEvent reaches a
        // records list even if it subscribes later.
        if (!mSettings.auto_record && mUI != null)
            mUI.mOffhook.btnRecord.setPressed(false);
        EventBus.getDefault().postSticky(new RecordsListFragment.RecordEvent(true));
    }
}
