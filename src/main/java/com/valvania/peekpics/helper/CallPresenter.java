/*
 * Runs a full-screen overlay that stands in for the phone's call screen, driven by call-state
 * events posted on an EventBus. setUp must run first: it gets system services, takes the overlay
 * from ServiceAgent, handles any PhoneCallData left as a sticky event, and then subscribes.
 * doReceive turns each telephony state into a step: RINGING builds the UI on page 0 or shows a
 * second-call banner, OFFHOOK moves to page 1 and starts the timer and maybe recording, and IDLE
 * undoes speaker and mute and schedules the teardown. The overlay's SHOWN/HIDDEN tag is the state
 * that hiding, restoring, second-call handling and teardown all check.
 */
package com.valvania.peekpics.helper;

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
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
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

import com.valvania.peekpics.R;
import com.valvania.peekpics.RecordsListFragment;
import com.valvania.peekpics.helper.Adapters.ScreenAdapter;
import com.valvania.peekpics.peekPICsApp;
import com.valvania.peekpics.service.IntentBroadcastReceiver;
import com.valvania.peekpics.service.ServiceAgent;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the recorder callback so the recorder can press and release the record button as
 * recording starts and completes.
 */
public class CallPresenter implements CallRecorder.CallRecorderCallback {

    private static final String TAG = CallPresenter.class.getSimpleName();

    /**
     * Only these two constants are set as the overlay tag here, and the checks compare them with
     * != and ==, which test identity rather than string contents.
     */
    private static final String SHOWN = "SHOWN";
    private static final String HIDDEN = "HIDDEN";

    /**
     * Built in createUI and set to null at the end of doStop; most methods dereference it without
     * a null check, so they rely on being called between those two points.
     */
    public CallUI mUI;
    public WindowOverlay mOverlapView;
    /**
     * Page 0 is the incoming (ringing) page and page 1 the offhook page; at IDLE it decides which
     * title shows the end text and whether speaker and mute are undone.
     */
    public int mCurrPage;
    /**
     * Set when a second call rings while the window is shown; while true, the next OFFHOOK only
     * dismisses the banner and leaves the main UI alone.
     */
    public boolean is2ndActive;

    private MySettings mSettings;
    private CallTheme mTheme;
    /**
     * Either "In" or "Out", depending on whether the call reached OFFHOOK through RINGING; passed
     * as the last element of the record data.
     */
    private String mState;
    private String mPhoneNumber;

    private boolean isMicOff;
    private boolean isSpeakerOn;
    /**
     * Voice-call volume saved when the speaker is switched on and put back when it is switched
     * off.
     */
    private int currVolume;
    private int mCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Larger of the screen's height and width in pixels, used as the off-screen y for slide
     * animations; a 1080x1920 screen gives 1920 in either orientation.
     */
    private int longer;

    private SQLiteDatabase mDB;

    private NotificationManager mNotMan;
    private AudioManager mAudioManager;
    private LayoutInflater mInflater;
    private ValueAnimator alphaAnimator;

    private ViewGroup vSecCall;
    private Context mContext;
    private WindowManager mWindowManager;
    /**
     * Single shared instance created lazily by getInstance.
     */
    private static CallPresenter sCallPresenter;

    /**
     * Bound to the thread that first creates the presenter; the delayed stop and the answer and
     * end-call work run on it, and doStop clears all of its pending posts.
     */
    private final Handler mHandler = new Handler();

    /**
     * Delivered on the main thread, so all UI work in doReceive runs there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhoneCallReceived(PhoneCallData data ) {
        doReceive(data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBroadcastIntentReceived( BroadcastIntent broadcastIntent ) {
        // Only the restore action is handled; any other action is ignored.
        if ("WINDOW_RESTORE".equals(broadcastIntent.mAction)) {
            restoreWindow();
        }
    }

    /**
     * Lazy and synchronized so concurrent first calls still get one instance; the constructor sets
     * nothing, so setUp must be called before use.
     */
    public static synchronized CallPresenter getInstance() {
        if (sCallPresenter == null) {
            sCallPresenter = new CallPresenter();
        }
        return sCallPresenter;
    }

    private CallPresenter() {
    }

    /**
     * The order matters: services, overlay, screen size, settings and database must all be ready
     * before the pending call is handled and before live events can arrive through the
     * registration at the end.
     */
    public void setUp(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mNotMan = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mOverlapView = ServiceAgent.getListener().getOverlay();

        mOverlapView.setCallback(new WindowOverlay.WindowOverlayCallback() {
            @Override
            public void onBackPressed() {
                // A back press hides the window only while it is shown, so a second press cannot
                // post a second hidden notification.
                if (mOverlapView != null && mOverlapView.getTag() != HIDDEN) {
                    hideWindow();
                }
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        longer = dm.heightPixels >= dm.widthPixels ? dm.heightPixels : dm.widthPixels;

        bindSettings();

        mDB = DBHelper.getInstance(mContext).getWritableDatabase();

        // Takes a call event that was posted as sticky before this presenter subscribed and
        // removes it, so it is handled here once.
        PhoneCallData lastPhoneCallData = EventBus.getDefault().removeStickyEvent(PhoneCallData.class);
        if ( lastPhoneCallData != null ) {
            Log.i(TAG, "Handling call for number: " + lastPhoneCallData.mPhoneNumber );
            doReceive(lastPhoneCallData);
        }

        registerCallReceiver();

        Log.d(TAG, "Finished CallPresenter.setUp");
    }

    public void tearDown() {
        Log.d(TAG, "tearDown");
        attemptCleanup();
    }

    /**
     * Clears the context and unsubscribes; the overlay and any pending handler posts are left
     * untouched.
     */
    private void attemptCleanup() {
        mContext = null;
        unRegisterCallReceiver();

        Log.d(TAG, "Finished InCallPresenter.CleanUp");
    }

    /**
     * Reloads settings and resolves the theme from its id; the theme decides whether button press
     * animations run.
     */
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
     * The incoming page's hide button is wired only when the UI starts on page 0; the offhook hide
     * button is always wired.
     */
    private void createUI(int startPage) {
        mUI = new CallUI(this, mContext, startPage, false,
                mPhoneNumber, mSettings, mTheme);
        mOverlapView.addView(mUI.mPager);

        if (startPage == 0) {
            mUI.mIncoming.iHide.setOnTouchListener(vHideTouchListener);
        }
        mUI.mOffhook.oHide.setOnTouchListener(vHideTouchListener);
    }

    /**
     * Pressing the hide button fades the overlay out over 200 ms; releasing inside the button
     * hides the window and resets alpha, while releasing outside plays the fade in reverse so the
     * overlay comes back.
     */
    private View.OnTouchListener vHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);

                    // Only the GLOW and SILVER themes play a press animation, and that path casts
                    // the view to ImageButton.
                    switch (mTheme) {
                        case GLOW:
                        case SILVER:
                            Function.pressedAnim((ImageButton) v, true);
                            break;
                    }

                    alphaAnimator = ObjectAnimator.ofFloat(mOverlapView, "alpha", 1f, 0f);
                    alphaAnimator.setDuration(200);
                    alphaAnimator.start();
                    break;
                case MotionEvent.ACTION_UP:
                    // Clears the field when the animation ends, but only if it still holds that
                    // same animation, so a newer press's animator is not dropped.
                    alphaAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (alphaAnimator == animation) alphaAnimator = null;
                        }
                    });
                    v.setPressed(false);

                    switch (mTheme) {
                        case GLOW:
                        case SILVER:
                            Function.pressedAnim((ImageButton) v, false);
                            break;
                    }

                    // Bounds are in the view's own coordinates because getX and getY are relative
                    // to the view that got the event.
                    RectF rect = new RectF(0, 0, v.getWidth(), v.getHeight());

                    if (rect.contains(event.getX(), event.getY())) {
                        if (mOverlapView.getTag() != HIDDEN) {
                            hideWindow();
                            // Cancelling and resetting alpha to 1 leaves the overlay opaque for
                            // when it is restored.
                            alphaAnimator.cancel();
                            mOverlapView.setAlpha(1);
                        }
                    } else {
                        alphaAnimator.reverse();
                    }
                    break;
            }
            // Returning true consumes the whole gesture, which is needed for ACTION_UP to reach
            // this listener after ACTION_DOWN.
            return true;
        }
    };

    /**
     * The notification's tap sends a WINDOW_RESTORE broadcast to IntentBroadcastReceiver; with
     * request code 0 and no flags, repeated hides reuse the same PendingIntent, and auto-cancel
     * removes the notification when tapped.
     */
    public void hideWindow() {
        Intent intent = new Intent("WINDOW_RESTORE", null, mContext, IntentBroadcastReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        String name = mContext.getResources().getString(R.string.app_name);
        String sum = name + " " + mContext.getResources().getString(R.string.hidden_summary);
        Notification notification = new android.support.v7.app.NotificationCompat.Builder(mContext)
                .setContentTitle(name)
                .setContentText(sum)
                .setSmallIcon(R.drawable.restore)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.launcher))
                .setColor(ContextCompat.getColor(mContext, R.color.green))
                .setContentIntent(pIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(sum))
                .setAutoCancel(true)
                .build();

        // APP_HIDDEN is the same id doStop cancels. NM_SPEAKER and NM_MUTE are used for speaker
        // and mute.
        mNotMan.notify(Constant.APP_HIDDEN, notification);

        // The HIDDEN tag is what stops a second hide and what tells doStop to cancel notification
        // APP_HIDDEN.
        mOverlapView.setTag(HIDDEN);
        // GONE keeps the overlay attached to the window manager, so restoring only has to make it
        // visible again.
        mOverlapView.setVisibility(View.GONE);
    }

    /**
     * Before showing the overlay again, re-applies the pressed look of the record, speaker and
     * mute buttons from the presenter's state; record counts only when a recorder exists and
     * recording is manual.
     */
    private void restoreWindow() {
        if (mOverlapView != null) {

            if (CallRecorder.getInstance(mContext).getRecorder() != null && !mSettings.auto_record) {
                mUI.mOffhook.btnRecord.setPressed(true);
            }

            if (isSpeakerOn) {
                mUI.mOffhook.btnSpeaker.setPressed(true);
            }

            if (isMicOff) {
                mUI.mOffhook.btnMute.setPressed(true);
            }

            mOverlapView.setTag(SHOWN);
            mOverlapView.setVisibility(View.VISIBLE);

            // A duration of 0 turns off the slide; the overlay then appears at once and system UI
            // is hidden immediately, otherwise that happens when the slide-in ends.
            if (mSettings.duration != 0) {
                windowAnim(true);
            } else {
                WindowOverlay.hideSystemUI(mOverlapView);
            }
        }
    }

    /**
     * Follows the same duration rule as restoring: with a duration the overlay slides out and
     * doStop runs when the slide ends.
     */
    private void stop() {
        if (mSettings.duration != 0) {
            windowAnim(false);
        } else {
            doStop();
        }
    }

    private void doStop() {
        // Removes every pending post first, including the delayed stop and any queued answer or
        // end-call work, so none of it runs against a torn-down UI.
        mHandler.removeCallbacksAndMessages(null);

        mOverlapView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // A hidden window still has its restore notification showing, so that notification is
        // cancelled and the tag reset.
        if (mOverlapView.getTag() == HIDDEN) {
            mOverlapView.setTag(SHOWN);
            mNotMan.cancel(Constant.APP_HIDDEN);
        }

        // The overlay is detached from the window before the pager is removed from it and the
        // listener is told to drop the overlay.
        mWindowManager.removeView(mOverlapView);
        mOverlapView.removeView(mUI.mPager);
        ServiceAgent.getListener().clearOverlay();

        // If a recorder exists, startRecord is called on it, and the thread then blocks on the
        // current record's future until it completes; failures are only printed.
        if (CallRecorder.getInstance(mContext).getRecorder() != null) {
            CallRecorder.getInstance(mContext).startRecord();

            try {
                CallRecorder.getInstance(mContext).getCurrentRecord().get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }


        ((ScreenAdapter) mUI.mPager.getAdapter()).clear();
        // With mUI null, the next OFFHOOK that arrives without a RINGING is treated as an outgoing
        // call.
        mUI = null;

        // The records notification is shown only when more than one record exists.
        if (CallRecorder.getInstance(mContext).getRecordsCount() > 1) {
            CallRecorder.getInstance(mContext).showNotifications();
        }

        ServiceAgent.getListener().releaseWakeLock();
    }

    /**
     * Showing slides y from longer to 0 and hiding from 0 to longer, e.g. 0 to 1920 on a
     * 1920-pixel screen; when a hide finishes, the overlay is set GONE and doStop runs.
     */
    private void windowAnim(final boolean isShow) {
        float start;
        float end;

        if (!isShow) {
            start = 0;
            end = longer;
        } else {
            start = longer;
            end = 0;
        }

        ValueAnimator yAnimator = ObjectAnimator.ofFloat(mOverlapView, "y", start, end);
        yAnimator.setDuration(mSettings.duration);
        yAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isShow) {
                    mOverlapView.setVisibility(View.GONE);
                    doStop();
                } else {
                    WindowOverlay.hideSystemUI(mOverlapView);
                }
            }
        });
        yAnimator.start();
    }

    /**
     * The chronometer's base is set to now, so it shows time elapsed since the call went offhook.
     */
    private void startTimer() {
        mUI.mOffhook.vCallTime.setVisibility(View.VISIBLE);
        mUI.mOffhook.vCallTime.setBase(SystemClock.elapsedRealtime());
        mUI.mOffhook.vCallTime.start();
    }

    /**
     * Stops and hides the chronometer only if it is visible, so a timer that never started is left
     * as is.
     */
    private void stopTimer() {
        if (mUI.mOffhook.vCallTime.getVisibility() == View.VISIBLE) {
            mUI.mOffhook.vCallTime.stop();
            mUI.mOffhook.vCallTime.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null title is ignored; otherwise the title shows the call-ended text and is made visible
     * if it was invisible.
     */
    private void callEnded(TextView title) {

        if (title != null) {
            String text = mContext.getResources().getString(R.string.call_end);
            title.setText(text);

            if (title.getVisibility() == View.INVISIBLE) {
                title.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates the banner into the overlay and fills it from mPhoneNumber, which doReceive has
     * already replaced with the second caller's number; a contact match gives a name and a
     * thumbnail, no match gives the raw number.
     */
    private void show2ndCall() {
        View secCall = mInflater.inflate(R.layout.second_call, mOverlapView, false);
        mOverlapView.addView(secCall);

        vSecCall = (ViewGroup) secCall.findViewById(android.R.id.widget_frame);

        ImageView secIcon = (ImageView) secCall.findViewById(android.R.id.icon);
        TextView secTitle = (TextView) secCall.findViewById(android.R.id.text1);
        Button btnAnswer = (Button) secCall.findViewById(R.id.answer2nd);
        btnAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close2ndCall();
            }
        });

        ContactData data = DBHelper.compareNumbers(mContext, mDB, mPhoneNumber);

        if (data == null) {
            secTitle.setText(mPhoneNumber);
        } else {
            secTitle.setText(data.mName);
            Drawable photo = mUI.getPicture(mContext, data, true);

            if (photo != null) {
                int photoHeight = (int) mContext.getResources().getDimension(R.dimen.item_height_50);
                int backgroundColor = ContextCompat.getColor(mContext, R.color.grey);
                int photoStroke = (int) mContext.getResources().getDimension(R.dimen.border_width);

                secIcon.setImageDrawable(Function.getThumbnail(((BitmapDrawable) photo).getBitmap(), photoHeight,
                        backgroundColor, photoStroke));
            }
        }

        // The banner's height is known only after layout, so this listener waits for the first
        // layout, removes itself and slides the banner down from its negative height to 0.
        vSecCall.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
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
     * The banner's answer button removes the banner and hides the whole window; nothing happens if
     * the window is already hidden.
     */
    public void close2ndCall() {
        if (mOverlapView.getTag() != HIDDEN) {
            mOverlapView.removeView(vSecCall);
            vSecCall = null;
            hideWindow();
        }
    }

    /**
     * Moves the banner's y from start to end while animating alpha to the given value over 200 ms;
     * with alpha 0 it is a dismissal, so the banner is removed and the field cleared when it ends.
     */
    private void anim2ndCall(float alpha, float start, float end) {
        AnimatorSet animSet = new AnimatorSet();
        ValueAnimator[] animators = {ObjectAnimator.ofFloat(vSecCall, View.Y, start, end),
                ObjectAnimator.ofFloat(vSecCall, View.ALPHA, alpha)};
        animSet.playTogether(animators);
        animSet.setDuration(200);

        if (alpha == 0) {
            animSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mOverlapView.removeView(vSecCall);
                    vSecCall = null;
                }
            });
        }
        animSet.start();
    }

    /**
     * Builds a notification with no content intent, so tapping it does nothing; its color follows
     * the app theme's primary color.
     */
    private void makeNotif(String text, int icon, int id) {
        Notification notification = new android.support.v7.app.NotificationCompat.Builder(mContext)
                .setSmallIcon(icon)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setColor(ContextCompat.getColor(mContext, peekPICsApp.getInstance().getAppTheme().mPrimary))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(null)
                .build();

        mNotMan.notify(id, notification);
    }

    /**
     * Branches on the AudioManager's real speaker state rather than isSpeakerOn; turning it on
     * saves the voice volume, sets it to the maximum and posts the speaker notification, and
     * turning it off cancels that and restores the saved volume.
     */
    public void switchSpeaker(ImageButton btnSpeaker) {
        if (!mAudioManager.isSpeakerphoneOn()) {
            currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            mAudioManager.setSpeakerphoneOn(true);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            btnSpeaker.setPressed(true);
            isSpeakerOn = true;
            String text = mContext.getResources().getString(R.string.service_nm_speakerphone);
            makeNotif(text, android.R.drawable.stat_sys_speakerphone, Constant.NM_SPEAKER);
        } else {
            mNotMan.cancel(Constant.NM_SPEAKER);
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume, 0);
            btnSpeaker.setPressed(false);
            isSpeakerOn = false;

            if (mTheme == CallTheme.GLOW || mTheme == CallTheme.SILVER) {
                Function.pressedAnim(btnSpeaker, false);
            }
        }
    }

    /**
     * With afterPhoneOff true the unmute branch always runs, which IDLE uses so the microphone is
     * not left muted after the call.
     */
    public void switchMute(ImageButton btnMute, boolean afterPhoneOff) {
        if (!mAudioManager.isMicrophoneMute() && !afterPhoneOff) {
            mAudioManager.setMicrophoneMute(true);
            btnMute.setPressed(true);
            isMicOff = true;
            String text = mContext.getResources().getString(R.string.service_nm_mute);
            makeNotif(text, android.R.drawable.stat_notify_call_mute, Constant.NM_MUTE);
        } else {
            mNotMan.cancel(Constant.NM_MUTE);
            mAudioManager.setMicrophoneMute(false);
            btnMute.setPressed(false);
            isMicOff = false;

            if (mTheme == CallTheme.GLOW || mTheme == CallTheme.SILVER) {
                Function.pressedAnim(btnMute, false);
            }
        }
    }

    /* Call Records
     ----------------------------------------------------- */
    public void startRecord(final Context context) {
        // Runs on a new thread; the first call creates the recorder (manual when auto_record is
        // off), hands it the contact id, name, number and call direction, and starts only if
        // setRecordData accepts them, while later calls go straight to startRecord.
        new Thread() {
            @Override
            public void run() {
                if (CallRecorder.getInstance(context).getRecorder() == null) {
                    CallRecorder.getInstance(context).init(!mSettings.auto_record, CallPresenter.this);

                    String[] data = {mUI.mContactId, mUI.mContactName,
                            mUI.mContactNumber, mState};
                    final boolean isRecorderOn = CallRecorder
                            .getInstance(context).setRecordData(data);

                    if (isRecorderOn) {
                        CallRecorder.getInstance(context).startRecord();
                    }
                } else {
                    CallRecorder.getInstance(context).startRecord();
                }
            }
        }.start();
    }

    private void changeRingtone(final Context context) {
        // The playlist-based ringtone change runs on its own thread so the database work stays off
        // the caller's thread.
        new Thread() {
            @Override
            public void run() {
                Function.changeRingtone(context, mDB, mSettings.current_playlist);
            }
        }.start();
    }

    /* Telephony events
     ----------------------------------------------------- */
    public void endCall(final Context context) {
        // The call screen is blocked at once and the end-call work is posted to the handler; the
        // block is lifted only if that work throws.
        mUI.mCallScreen.isBlock = true;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);

                try {
                    // Ends the call through a hidden method reached by reflection. On failure the
                    // call stays up and the screen takes input again.
                    Class<?> c = Class.forName(tm.getClass().getName());
                    Method m = c.getDeclaredMethod("getITelephony");
                    m.setAccessible(true);
                    Object telephonyService = m.invoke(tm);

                    Method endCall = telephonyService.getClass()
                            .getDeclaredMethod("endCall");
                    endCall.invoke(telephonyService);
                } catch (Exception e) {
                    e.printStackTrace();
                    mUI.mCallScreen.isBlock = false;
                }
            }
        });
    }

    public void answerCall(final Context context) {
        // Blocks the call screen and posts the answer on the handler; API 21 and later dispatch a
        // headset key through the media session service, older versions broadcast it.
        mUI.mCallScreen.isBlock = true;

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    answerCallLollipop(context);
                } else {
                    answerCallPre(context);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Method getMethodDispatchMediaKey(Context context) {
        MediaSessionManager sessionManager = (MediaSessionManager) context.
                getSystemService(Context.MEDIA_SESSION_SERVICE);

        Method dispatchMediaKeyEvent = null;

        try {
            dispatchMediaKeyEvent = Class.forName(sessionManager.getClass().getName()).
                    getDeclaredMethod("dispatchMediaKeyEvent", KeyEvent.class);
            dispatchMediaKeyEvent.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dispatchMediaKeyEvent;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void answerCallLollipop(Context context) {
        MediaSessionManager sessionManager = null;

        try {
            sessionManager = (MediaSessionManager) context.
                    getSystemService(Context.MEDIA_SESSION_SERVICE);
            Method dispatchMediaKeyEvent = getMethodDispatchMediaKey(context);
            // A key-down followed by a key-up makes one full headset button press; a null method
            // from the lookup ends up in the catch below.
            dispatchMediaKeyEvent.invoke(sessionManager, new KeyEvent(
                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            dispatchMediaKeyEvent.invoke(sessionManager, new KeyEvent(
                    KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void answerCallPre(Context context) {
        Intent headSetDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_HEADSETHOOK));
        Intent headSetUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_HEADSETHOOK));
        // Both ordered broadcasts only reach receivers that hold this permission.
        String enforcedPerm = "android.permission.CALL_PRIVILEGED";

        context.sendOrderedBroadcast(headSetDown, enforcedPerm);
        context.sendOrderedBroadcast(headSetUp, enforcedPerm);
    }

    /**
     * Stores the state and number from the event, then acts on the state; RINGING and OFFHOOK each
     * have a first-call and a second-call path.
     */
    private void doReceive(PhoneCallData data ) {
        mCallState = data.mCallState;
        mPhoneNumber = data.mPhoneNumber;
        boolean is2ndCall = data.mIs2ndCall;

        switch (mCallState) {
            case TelephonyManager.CALL_STATE_RINGING:

                if (!is2ndCall) {
                    mCurrPage = 0;
                    mState = "In";

                    // A playlist of -1 means none is selected, so the ringtone is changed only
                    // when the feature is on and a playlist is set.
                    if (mSettings.ringtone && mSettings.current_playlist != -1) {
                        changeRingtone(mContext);
                    }

                    createUI(mCurrPage);
                } else {
                    // A second incoming call is ignored while the window is hidden.
                    if (mOverlapView.getTag() != HIDDEN) {
                        is2ndActive = true;
                        show2ndCall();
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:

                if (!is2ndActive) {
                    mCurrPage = 1;

                    // No UI at OFFHOOK means there was no ringing phase, so the call is outgoing;
                    // with auto_record on, recording waits until the screen has been drawn.
                    if (mUI == null) {
                        mState = "Out";
                        createUI(mCurrPage);

                        if (mSettings.auto_record) {
                            mUI.setOnScreenDrawedListener(new CallUI.OnScreenDrawEndListener() {

                                @Override
                                public void onScreenDrawed() {
                                    startRecord(mContext);
                                }
                            });
                        }
                    } else {

                        // An answered incoming call stops vibration and the title animation, moves
                        // the pager to the offhook page and lifts the input block set by
                        // answerCall.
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

                    if (mUI != null) {
                        mUI.vOffhookTitle.setVisibility(View.INVISIBLE);
                        mUI.mOffhook.btnMute.setEnabled(true);
                        startTimer();
                    }
                } else {
                    // OFFHOOK while a second call is active only clears the flag and slides the
                    // banner up and out, if the banner is still there.
                    is2ndActive = false;

                    if (mOverlapView != null && mOverlapView.getTag() != HIDDEN && vSecCall != null) {
                        anim2ndCall(0, 0, -vSecCall.getHeight());
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:

                // Page 1 means the call was offhook, so speaker and mute are undone and the timer
                // stopped before the end text is shown; otherwise the incoming title gets it.
                if (mCurrPage == 1) {

                    if (isSpeakerOn) {
                        switchSpeaker(mUI.mOffhook.btnSpeaker);
                    }

                    if (isMicOff) {
                        switchMute(mUI.mOffhook.btnMute, true);
                    }

                    stopTimer();
                    callEnded(mUI.vOffhookTitle);
                } else {
                    callEnded(mUI.vIncomingTitle);
                }
                // The stop is delayed by the delay setting so the end text stays visible; doStop
                // cancels it if teardown has already happened.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                }, mSettings.delay);
                break;
        }
    }

    @Override
    public void onStartRecording() {

        // The record button reflects state only for manual recording; with auto_record the button
        // is left alone.
        if (!mSettings.auto_record) {
            mUI.mOffhook.btnRecord.setPressed(true);
        }
    }

    @Override
    public void onCompleteRecording() {

        // The UI may already be gone when recording completes after teardown, hence the null check
        // here.
        if (!mSettings.auto_record && mUI!=null) {
            mUI.mOffhook.btnRecord.setPressed(false);
        }

        // recording finished, refresh the records list
        EventBus.getDefault().postSticky(new RecordsListFragment.RecordEvent(true));
    }

    /**
     * EventBus event carrying an action string; the WINDOW_RESTORE action brings the hidden
     * overlay back.
     */
    public static class BroadcastIntent {
        public final String mAction;

        public BroadcastIntent( String action ) {
            mAction = action;
        }
    }
}
