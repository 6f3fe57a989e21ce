/*
 * Drives a full-screen call overlay from telephony state events. setUp takes the overlay from
 * ServiceAgent, loads settings and theme, handles any sticky PhoneCallData already on the
 * EventBus, then subscribes for later events; tearDown unsubscribes. doReceive maps RINGING to the
 * incoming page or a second-call banner, OFFHOOK to the in-call page with timer and optional auto
 * recording, and IDLE to a call-ended label followed, after the settings delay, by a slide-out and
 * doStop, which detaches the overlay and finishes recording. Speaker, mute and hidden-window state
 * live in fields that pair with their notifications and are re-applied when the window is
 * restored. Answering and ending calls run on the Handler and block screen input while they are
 * attempted.
 */
package com.valvania.peekpics.phonecompat;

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
import com.valvania.peekpics.helper.AnimUtils;
import com.valvania.peekpics.helper.CallRecorder;
import com.valvania.peekpics.helper.CallTheme;
import com.valvania.peekpics.helper.Constant;
import com.valvania.peekpics.helper.ContactData;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.MySettings;
import com.valvania.peekpics.peekPICsApp;
import com.valvania.peekpics.phonecompat.helper.PhoneCallData;
import com.valvania.peekpics.phonecompat.helper.WindowOverlay;
import com.valvania.peekpics.service.ServiceAgent;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Singleton that drives the call overlay from PhoneCallData events. It owns the notification ids
 * NM_SPEAKER, NM_MUTE and APP_HIDDEN (hidden window).
 */
public class CallPresenter implements
        CallRecorder.CallRecorderCallback {

    private static final String TAG = CallPresenter.class.getSimpleName();

    /**
     * Lazily created by getInstance and never cleared, so every caller shares one presenter and
     * its fields across calls.
     */
    private static CallPresenter sCallPresenter;
    /**
     * SHOWN and HIDDEN are the only values written as the overlay tag, and the checks compare them
     * with == and !=, so the tag must be set from these constants rather than from equal strings.
     */
    private static final String SHOWN = "SHOWN";
    private static final String HIDDEN = "HIDDEN";

    /**
     * Pager page in use: 0 for the incoming screen, 1 for the in-call screen; IDLE uses it to
     * choose which title and controls to reset.
     */
    public int mCurrPage;

    private LayoutInflater mInflater;

    private Context mContext;
    public CallUI mUI;
    private WindowManager mWindowManager;
    public WindowOverlay mOverlapView;
    /**
     * Fade started on ACTION_DOWN of a hide button and finished, reversed or cancelled on
     * ACTION_UP.
     */
    private ValueAnimator alphaAnimator;
    /**
     * Longer side of the display in pixels, used as the off-screen y for slide animations so the
     * overlay fully leaves the screen in either orientation.
     */
    private int longer;

    /**
     * Frame of the second-call banner; null when no banner is attached.
     */
    private ViewGroup vSecCall;

    /**
     * True from a second call's ring until the next OFFHOOK, which then dismisses the banner
     * instead of touching the main screen.
     */
    public boolean is2ndActive;
    /**
     * isMicOff and isSpeakerOn mirror the toggles so restoreWindow can re-press the buttons and
     * IDLE can switch both back off.
     */
    private boolean isMicOff;
    private boolean isSpeakerOn;

    private AudioManager mAudioManager;
    private NotificationManager mNotMan;
    private String mPhoneNumber;

    private SQLiteDatabase mDB;

    private boolean mBound = false;

    /**
     * Voice-call volume saved before the speaker forces maximum volume, and written back when the
     * speaker is turned off.
     */
    private int currVolume;

    private int mCallState = TelephonyManager.CALL_STATE_IDLE;
    private MySettings mSettings;
    private CallTheme mTheme;
    /**
     * "In" or "Out", passed to the recorder as the fourth record-data field.
     */
    private String mState;

    /**
     * Bound to the Looper of the thread that builds the singleton; delayed stop and answer/end
     * work run there, and doStop drops every pending message.
     */
    private final Handler mHandler = new Handler();

    private CallPresenter() {
        // Forbid constructing this way.
    }

    /**
     * Synchronized so two threads making the first call still end up with one instance.
     */
    public static synchronized CallPresenter getInstance() {
        if (sCallPresenter == null) {
            sCallPresenter = new CallPresenter();
        }
        return sCallPresenter;
    }

    /**
     * Settings are bound before the sticky event is handled, because doReceive reads mSettings and
     * mTheme; subscribing comes last so live events never reach a half-built presenter.
     */
    public void setUp(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        mNotMan = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The overlay belongs to the ServiceAgent listener; here it only gets a back-press
        // callback that hides the window instead of dismissing it.
        mOverlapView = ServiceAgent.getListener().getOverlay();
        mOverlapView.setCallback(new WindowOverlay.WindowOverlayCallback() {

            @Override
            public void onBackPressed() {
                if(mOverlapView != null) {
                    if (mOverlapView.getTag() != HIDDEN) {
                        hideWindow();
                    }
                }

            }
        });
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        // For a 1080x1920 display this gives 1920 in portrait and in landscape alike.
        longer = metrics.heightPixels >= metrics.widthPixels ? metrics.heightPixels : metrics.widthPixels;

        bindSettings();

        // Kept open for contact lookups in show2ndCall and for the ringtone change.
        mDB = DBHelper.getInstance(mContext).getWritableDatabase();
        // A call event posted before setUp is taken off the bus and handled at once, so a later
        // setUp will not replay it.
        PhoneCallData data = EventBus.getDefault().removeStickyEvent(PhoneCallData.class);
        if(data != null) {
            Log.i(TAG, "Handling call for number: " + data.mPhoneNumber);
            doReceive(data);
        }
        registerCallReceiver();

        Log.d(TAG, "Finished CallPresenter.setUp");
    }

    public boolean isBound() {
        return mBound;
    }

    public void setBound(boolean bound) {
        Log.i(TAG, "setBound: " + bound);
        mBound = bound;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhoneCallReceived(PhoneCallData data) {
        doReceive(data);
    }


    public void tearDown() {
        Log.d(TAG, "tearDown");
        attemptCleanup();
    }

    /**
     * Drops the context and unsubscribes; the overlay, notifications and recorder are left for
     * doStop to handle.
     */
    private void attemptCleanup() {
        mContext = null;

        unRegisterCallReceiver();

        Log.d(TAG, "Finished InCallPresenter.CleanUp");
    }

    /**
     * The theme decides whether hide, speaker and mute buttons also get the pressed animation.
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
     * startPage 0 opens on the incoming screen and 1 on the in-call screen; the incoming hide
     * button gets the touch listener only when starting on page 0, the in-call one always.
     */
    private void createUI(int startPage) {
        mUI = new CallUI(mContext, startPage, false, mPhoneNumber, mSettings, mTheme);

        mOverlapView.addView(mUI.mPager);
        if (startPage == 0) {
            mUI.mIncoming.iHide.setOnTouchListener(vHideTouchListener);
        }
        mUI.mOffhook.oHide.setOnTouchListener(vHideTouchListener);
    }

    /**
     * Shows a restore notification under APP_HIDDEN and hides the overlay. doStop cancels that id
     * if the window is still hidden at call end.
     */
    public void hideWindow() {

        // Tapping the notification sends a WINDOW_RESTORE broadcast to IntentBroadcastReceiver;
        // request code 0 and flags 0 make each hide reuse the same PendingIntent.
        Intent i = new Intent("WINDOW_RESTORE", null, mContext, IntentBroadcastReceiver.class);

        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0,
                i, 0);

        String contentTitle = mContext.getResources().getString(R.string.app_name);
        String contentText = contentTitle + " " + mContext.getResources().getString(R.string.hidden_summary);

        Notification n = new android.support.v7.app.NotificationCompat.Builder(mContext)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.restore)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.launcher))
                .setColor(ContextCompat.getColor(mContext, R.color.green))
                .setContentIntent(pi)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setAutoCancel(true)
                .build();


        mNotMan.notify(Constant.APP_HIDDEN, n);

        // The overlay stays attached to the WindowManager and is only made GONE, so restoreWindow
        // can show it again without re-adding it.
        mOverlapView.setTag(HIDDEN);
        mOverlapView.setVisibility(View.GONE);
    }

    /**
     * Re-presses record (manual mode only, while a recorder exists), speaker and mute from the
     * saved state, then shows the overlay and slides it up from off-screen when an animation
     * duration is set.
     */
    public void restoreWindow() {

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
            if (mSettings.duration != 0) {
                windowAnim(true);
            }
        }

    }

    /**
     * With a zero duration doStop runs at once; otherwise the slide-down animation calls doStop
     * when it ends.
     */
    private void stop() {
        if (mSettings.duration != 0) {
            windowAnim(false);
        } else {
            doStop();
        }
    }

    /**
     * Clears every pending Handler task first, including a delayed stop, so nothing runs against
     * the views after they are removed.
     */
    public void doStop() {
        mHandler.removeCallbacksAndMessages(null);
        mOverlapView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        if (mOverlapView.getTag() == HIDDEN) {
            mOverlapView.setTag(SHOWN);
            mNotMan.cancel(Constant.APP_HIDDEN);
        }

        // The overlay leaves the WindowManager before the pager is detached from it, and the
        // listener then forgets it.
        mWindowManager.removeView(mOverlapView);
        mOverlapView.removeView(mUI.mPager);
        ServiceAgent.getListener().clearOverlay();

        // With a recorder present, startRecord is called again and this thread waits on the
        // current record's future; interruption or failure is only logged.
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
        mUI = null;

        // The records notification is shown only when more than one record exists.
        if(CallRecorder.getInstance(mContext).getRecordsCount() > 1) {
            CallRecorder.getInstance(mContext).showNotifications();
        }

        ServiceAgent.getListener().releaseWakeLock();

    }


    /**
     * Shows slide y from longer to 0, hides from 0 to longer; with longer 1920 and a duration of
     * 300, hiding moves the overlay 0 to 1920 in 300 ms and then calls doStop.
     */
    private void windowAnim(final boolean isShow) {

        float firstValue = 0;
        float secondValue = longer;

        if (isShow) {
            firstValue = longer;
            secondValue = 0;

        }

        final WindowOverlay overlay = mOverlapView;
        ValueAnimator animator = ObjectAnimator.ofFloat(mOverlapView, "y", firstValue, secondValue);
        animator.setDuration(mSettings.duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A new call may have ended this screen already and put up its own overlay.
                if (!isShow && overlay == mOverlapView) {
                    mOverlapView.setVisibility(View.GONE);
                    doStop();
                }
            }
        });
        animator.start();

    }

    /**
     * A null title is ignored; an INVISIBLE title is made visible to show the call-ended text,
     * while a GONE one stays gone.
     */
    private void callEnded(TextView v) {
        if (v != null) {
            String end = mContext.getResources().getString(R.string.call_end);
            v.setText(end);
            if (v.getVisibility() == View.INVISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates the banner into the overlay and fills it for mPhoneNumber, which doReceive has just
     * set to the second caller's number.
     */
    private void show2ndCall() {
        View vRoot = mInflater.inflate(R.layout.second_call, mOverlapView, false);
        mOverlapView.addView(vRoot);

        vSecCall = (ViewGroup) vRoot.findViewById(android.R.id.widget_frame);
        ImageView vSecPhoto = (ImageView) vRoot.findViewById(android.R.id.icon);
        TextView vSecTitle = (TextView) vRoot.findViewById(android.R.id.text1);
        Button btnAnswer = (Button) vRoot.findViewById(R.id.answer2nd);

        btnAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close2ndCall();
            }
        });

        // No matching contact gives null, and then the raw number is shown without a photo.
        ContactData data = DBHelper.compareNumbers(mContext, mDB, mPhoneNumber);
        if (data == null) {
            vSecTitle.setText(mPhoneNumber);
        } else {
            vSecTitle.setText(data.mName);
            Drawable dr = mUI.getPicture(mContext, data, true);
            if (dr != null) {
                int pictureSize = (int) mContext.getResources().getDimension(R.dimen.item_height_50);
                int backColor = ContextCompat.getColor(mContext, R.color.grey);
                int borderSize = (int) mContext.getResources().getDimension(R.dimen.border_width);

                // The contact picture is turned into a bordered thumbnail sized from
                // item_height_50 and border_width on a grey background.
                vSecPhoto.setImageDrawable(Function.getThumbnail(((BitmapDrawable) dr).getBitmap(),
                        pictureSize, backColor, borderSize));
            }
        }
        // The banner height is only known after layout, so the slide-in waits for the first layout
        // pass and removes its listener so it runs once, from -height to 0.
        vSecCall.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(vSecCall != null) {
                            vSecCall.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            anim2ndCall(1, -vSecCall.getHeight(), 0);
                        }
                    }
                });
    }

    /**
     * Does nothing while hidden; otherwise removes the banner and hides the whole overlay, leaving
     * the restore notification.
     */
    public void close2ndCall() {
        if(mOverlapView.getTag() != HIDDEN) {
            mOverlapView.removeView(vSecCall);
            vSecCall = null;
            hideWindow();
        }

    }

    /**
     * Animates the banner's y from fromValue to toValue and its alpha to alphaValue over 200 ms;
     * (1, -h, 0) slides it in, and (0, 0, -h) slides it out and removes it when done.
     */
    private void anim2ndCall(float alphaValue, float fromValue, float toValue) {

        AnimatorSet animSet = new AnimatorSet();
        ValueAnimator[] animators = {
                ObjectAnimator.ofFloat(vSecCall, View.Y, fromValue, toValue),
                ObjectAnimator.ofFloat(vSecCall, View.ALPHA, alphaValue)

        };
        animSet.playTogether(animators);
        animSet.setDuration(200);

        if (alphaValue == 0) {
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
     * A press fades the overlay to alpha 0 over 200 ms; releasing inside the button hides the
     * window, releasing outside reverses the fade. Returning true consumes every event so
     * ACTION_UP reaches this listener.
     */
    private View.OnTouchListener vHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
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
                    alphaAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // A new press may have replaced the animator meanwhile.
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
                    // getX and getY are relative to the touched view, so bounds starting at 0,0
                    // test whether the finger lifted on the button.
                    RectF hiddenRect = new RectF(0, 0, v.getWidth(),
                            v.getHeight());
                    if (hiddenRect.contains(event.getX(), event.getY())) {
                        if (mOverlapView.getTag() != HIDDEN) {
                            hideWindow();
                            // The fade is cancelled and alpha reset so a restored window comes
                            // back fully opaque.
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
     * The notification has no content intent, so tapping it does nothing; the id lets the matching
     * toggle cancel it later.
     */
    private void makeNotif(String text, int smallIcon, int id) {
        Notification n = new android.support.v7.app.NotificationCompat.Builder(mContext)
                .setSmallIcon(smallIcon)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setColor(ContextCompat.getColor(mContext,
                        peekPICsApp.getInstance().getAppTheme().mPrimary))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(null)
                .build();
        mNotMan.notify(id, n);
    }

    /**
     * Chooses the branch from AudioManager's real speaker state rather than isSpeakerOn. Turning
     * on saves the current voice-call volume and sets the maximum with flags 0 so no volume UI
     * appears; turning off writes the saved volume back.
     */
    public void switchSpeaker(ImageButton vSpeaker) {
        if (!mAudioManager.isSpeakerphoneOn()) {
            currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            mAudioManager.setSpeakerphoneOn(true);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            vSpeaker.setPressed(true);
            isSpeakerOn = true;

            String text = mContext.getResources().getString(R.string.service_nm_speakerphone);
            makeNotif(text, android.R.drawable.stat_sys_speakerphone, Constant.NM_SPEAKER);

        } else {
            mNotMan.cancel(Constant.NM_SPEAKER);

            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume, 0);
            vSpeaker.setPressed(false);
            isSpeakerOn = false;
            if (mTheme == CallTheme.GLOW || mTheme == CallTheme.SILVER) {
                AnimUtils.pressedAnim(vSpeaker, false);
            }

        }
    }

    /**
     * isCleanCall forces the unmute branch; IDLE passes true so the microphone is always unmuted
     * and the mute notification cancelled when a call ends.
     */
    public void switchMute(ImageButton vMute, boolean isCleanCall) {
        if (!mAudioManager.isMicrophoneMute() && !isCleanCall) {
            mAudioManager.setMicrophoneMute(true);
            vMute.setPressed(true);
            isMicOff = true;

            String text = mContext.getResources().getString(R.string.service_nm_mute);
            makeNotif(text, android.R.drawable.stat_notify_call_mute, Constant.NM_MUTE);

        } else {
            mNotMan.cancel(Constant.NM_MUTE);

            mAudioManager.setMicrophoneMute(false);
            vMute.setPressed(false);
            isMicOff = false;
            if (mTheme == CallTheme.GLOW || mTheme == CallTheme.SILVER) {
                AnimUtils.pressedAnim(vMute, false);
            }

        }
    }

    /**
     * Runs off the calling thread. The first call creates the recorder, manual when auto_record is
     * off, with this presenter as callback, and starts only if the record data is accepted; later
     * calls go straight to startRecord.
     */
    public void startRecord(final Context context) {
        new Thread() {
            @Override
            public void run() {
                if (CallRecorder.getInstance(context).getRecorder() == null) {
                    CallRecorder.getInstance(context).init(!mSettings.auto_record,
                            CallPresenter.this);
                    // Record data order is contact id, name, number, then "In" or "Out".
                    String[] data = {mUI.mContactId,
                            mUI.mContactName,
                            mUI.mContactNumber,
                            mState};

                    if (CallRecorder.getInstance(context).setRecordData(data)) {
                        CallRecorder.getInstance(context).startRecord();
                    }
                } else {
                    CallRecorder.getInstance(context).startRecord();
                }
            }
        }.start();
    }

    /**
     * Changes the ringtone for the current playlist on a new thread so the database work stays off
     * the caller's thread.
     */
    private void changeRingtone(final Context context) {
        new Thread() {
            @Override
            public void run() {
                Function.changeRingtone(context, mDB, mSettings.current_playlist);
            }
        }.start();
    }

    /**
     * Screen input is blocked before the hang-up is posted to the Handler, so repeated taps do
     * nothing while it runs.
     */
    public void endCall(final Context context) {

        mUI.mCallScreen.isBlock = true;

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                TelephonyManager telephonyManager =
                        (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

                // Uses reflection on TelephonyManager's getITelephony and endCall. On failure the
                // call keeps going and the screen takes input again.
                try {
                    Class<?> c = Class.forName(telephonyManager.getClass().getName());
                    Method m = c.getDeclaredMethod("getITelephony");
                    m.setAccessible(true);
                    Object telephonyService = m.invoke(telephonyManager);
                    m = telephonyService.getClass().getDeclaredMethod("endCall");
                    m.invoke(telephonyService);

                } catch (Exception e) {
                    e.printStackTrace();
                    mUI.mCallScreen.isBlock = false;
                }

            }

        });

    }

    /**
     * Screen input stays blocked until OFFHOOK arrives and doReceive unblocks it.
     */
    public void answerCall(final Context context) {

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

    /**
     * Returns null when the lookup fails, after logging the exception.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Method getMethodDispatchMediaKey(Context context) {
        MediaSessionManager sessionManager = (MediaSessionManager) context
                .getSystemService(Context.MEDIA_SESSION_SERVICE);
        Method m = null;
        try {
            Class<?> c = Class.forName(sessionManager.getClass().getName());
            m = c.getDeclaredMethod("dispatchMediaKeyEvent", KeyEvent.class);
            m.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void answerCallLollipop(Context context) {

        try {
            MediaSessionManager sessionManager = (MediaSessionManager) context
                    .getSystemService(Context.MEDIA_SESSION_SERVICE);

            Method m = getMethodDispatchMediaKey(context);
            // A down then up headset-hook event is sent as one button press.
            m.invoke(sessionManager, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            m.invoke(sessionManager, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends media-button down and up as ordered broadcasts that only receivers holding
     * CALL_PRIVILEGED can get.
     */
    private void answerCallPre(Context context) {
        Intent intentButtonDOWN = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        Intent intentButtonUP = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        String enforcedPerm = "android.permission.CALL_PRIVILEGED";
        context.sendOrderedBroadcast(intentButtonDOWN, enforcedPerm);
        context.sendOrderedBroadcast(intentButtonUP, enforcedPerm);
    }

    /**
     * State and number are overwritten on every event, so later steps such as show2ndCall read the
     * newest caller.
     */
    private void doReceive(PhoneCallData data) {

        mCallState = data.mCallState;
        mPhoneNumber = data.mPhoneNumber;
        boolean is2ndCall = data.mIs2ndCall;

        switch (mCallState) {
            case TelephonyManager.CALL_STATE_OFFHOOK:

                // With no UI yet the call is outgoing and the in-call page is built directly; with
                // a UI the ringing screen was answered, so vibration and title animation stop and
                // the pager moves to page 1.
                if (!is2ndActive) {

                    mCurrPage = 1;
                    if (mUI == null) {
                        mState = "Out";
                        createUI(mCurrPage);
                        if (mSettings.auto_record) {
                            // Auto recording waits until the screen is drawn, because startRecord
                            // reads contact fields from mUI.
                            mUI.setOnScreenDrawedListener(new CallUI.OnScreenDrawEndListener() {
                                @Override
                                public void onScreenDrawed() {
                                    startRecord(mContext);
                                }
                            });
                        }

                    } else {
                        if (mUI.mIncoming.getVibrate() != null &&
                                mUI.mIncoming.getVibrate().mVibrateEnabled) {
                            mUI.mIncoming.getVibrate().stopVibrate();
                        }
                        if (mUI.vIncomingTitle != null) {
                            mUI.vIncomingTitle.clearAnimation();
                        }
                        mUI.mPager.setCurrentItem(mCurrPage);

                        // Lifts the input block set by answerCall.
                        mUI.mCallScreen.isBlock = false;

                        if (mSettings.auto_record) {
                            startRecord(mContext);
                        }
                    }

                    // Shared by both paths: hide the in-call title, enable mute and start the call
                    // timer.
                    if (mUI != null) {
                        mUI.vOffhookTitle.setVisibility(View.INVISIBLE);
                        mUI.mOffhook.btnMute.setEnabled(true);
                        mUI.mOffhook.startTimer();
                    }

                } else {
                    // OFFHOOK while a second call is shown dismisses the banner by sliding it up
                    // by its own height, unless it was answered from the banner, which removed it.
                    is2ndActive = false;
                    // The check skips the slide-out when the window is hidden or the banner is
                    // already gone.
                    if(mOverlapView != null) {
                        if(mOverlapView.getTag() != HIDDEN && vSecCall != null) {
                            anim2ndCall(0, 0, -vSecCall.getHeight());
                        }
                    }

                }
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                // A second ring while a call is already up only shows a banner, and only if the
                // window is not hidden.
                if (!is2ndCall) {
                    //first call
                    mCurrPage = 0;
                    mState = "In";

                    if (mSettings.ringtone && mSettings.current_playlist != -1) {
                        changeRingtone(mContext);
                    }

                    createUI(mCurrPage);


                } else {
                    //second call
                    if(mOverlapView.getTag() != HIDDEN) {
                        is2ndActive = true;
                        show2ndCall();
                    }


                }
                break;

            case TelephonyManager.CALL_STATE_IDLE:
                // From the in-call page, speaker and mute are switched back off before the timer
                // stops and the title shows the call-ended text.
                if (mCurrPage == 1) {
                    if (isSpeakerOn) {
                        switchSpeaker(mUI.mOffhook.btnSpeaker);
                    }
                    if (isMicOff) {
                        switchMute(mUI.mOffhook.btnMute, true);
                    }

                    mUI.mOffhook.stopTimer();
                    callEnded(mUI.vOffhookTitle);
                } else {
                    callEnded(mUI.vIncomingTitle);
                }
                // Teardown waits mSettings.delay ms so the call-ended text stays visible.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                }, mSettings.delay);
                break;
        }
    }

    /**
     * In manual mode the record button shows pressed while recording runs.
     */
    @Override
    public void onStartRecording() {
        if (!mSettings.auto_record) {
            mUI.mOffhook.btnRecord.setPressed(true);
        }

    }

    /**
     * mUI may already be null after doStop; the sticky event tells the records list to refresh
     * whenever it next subscribes.
     */
    @Override
    public void onCompleteRecording() {
        if(!mSettings.auto_record) {
            if(mUI != null) {
                mUI.mOffhook.btnRecord.setPressed(false);
            }

        }

        EventBus.getDefault().postSticky(new RecordsListFragment.RecordEvent(true));
    }
}
