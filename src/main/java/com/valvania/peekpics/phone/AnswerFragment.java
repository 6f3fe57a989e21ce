/*
 * Shows the incoming-call screen and turns touches on it into answer or decline requests to the
 * presenter. In onCreateView the theme picks the layout: DEFAULT uses the app's own layout, with a
 * knob that is dragged onto the end or answer button and a repeating ripple; every other theme
 * inflates the layout from theme resources, mapping each id through getRemoteId, and the buttons
 * themselves take the touch. The presenter pushes name, number, photo and call state through the
 * setPrimary and setCallState methods. The root view stays invisible from onActivityCreated until
 * the primary image is shown, after an optional blur. A single onTouch handles every gesture,
 * sharing viewId, start position, drag offset, hoveredView and isBtnChanged between the down, move
 * and up events.
 */
package com.valvania.peekpics.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v7.widget.CardView;
import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.helper.AnimUtils;
import com.valvania.peekpics.helper.BlurTask;
import com.valvania.peekpics.helper.CallTheme;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.MyImageView;
import com.valvania.peekpics.helper.MySettings;
import com.valvania.peekpics.helper.VibrateAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own AnswerUi, with the presenter taken from the InCallPresenter singleton; it is
 * also the touch listener for the knob, the themed buttons and the root view, so one onTouch
 * method sees all of them.
 */
@SuppressLint("NewApi")
public class AnswerFragment extends BaseFragment<AnswerPresenter, AnswerPresenter.AnswerUi>
        implements AnswerPresenter.AnswerUi, View.OnTouchListener {

    private static final String TAG = AnswerFragment.class.getSimpleName();

    private MySettings mSettings;
    private CallTheme mCallTheme;
    private Context mContext;
    private InCallActivity mInCallActivity;
    /**
     * Main-thread handler used for the delayed label reset, the accessibility announcement and
     * ripple restarts.
     */
    private Handler mHandler;
    private Animation mPulseAnimation, mSlideLeft, mSlideRight, mSlideBottom;
    private AccelerateDecelerateInterpolator mAccel;
    private DecelerateInterpolator mDecel;
    /**
     * Created only for the DEFAULT theme, so every use is reached only on DEFAULT paths or behind
     * a theme check.
     */
    private ValueAnimator mRippleAnimator;
    /**
     * Receives every touch event before onTouch runs its own switch.
     */
    private GestureDetectorCompat mDetector;
    private VibrateAnimation mVibrate;

    /**
     * Id of the view touched on ACTION_DOWN; MOVE and UP compare it with the knob id and the
     * themed button ids.
     */
    private int viewId;
    /**
     * Set only for non-default themes; under DEFAULT both keep their initial value of 0.
     */
    private int endCallId;
    private int answerCallId;
    public View knob, btnEndCall, btnAnswerCall;
    /**
     * startX/startY hold the view position at touch down and are restored on release;
     * deltaX/deltaY are the gap between that position and the raw finger point, so a dragged view
     * keeps the spot where it was grabbed. In the Silver theme startY is replaced by a padding
     * dimension.
     */
    private float startX, startY, deltaX, deltaY;
    /**
     * Drop target picked during a drag; a non-null value at ACTION_UP triggers decline or answer.
     */
    private View iconEnd, iconAnswer, hoveredView;
    /**
     * True while hoveredView is shown enlarged, so the enlarge and shrink animations each run once
     * per hover.
     */
    private boolean isBtnChanged;

    private MyImageView rippleAnim;
    public ViewGroup iParent, iTopContainer, iBottomContainer, mContactId;
    public ImageView mPhoto, mPhotoIcon;
    public TextView mPrimaryName, mCallStateLabel, mContactIdName;
    private Drawable mPrimaryPhotoDrawable;
    /**
     * mIsContactIdShowing is true only when both the gui and contact_id settings are on;
     * mIsNumberLabel is true when the displayed name is not the number itself.
     */
    private boolean mIsContactIdShowing, mIsNumberLabel;
    private ViewGroup vIncomingScreen;
    /**
     * While an auto-dismissing message is on screen, a newer ordinary label is stored in
     * mPostResetCallStateLabel instead of being shown.
     */
    private boolean mCallStateLabelResetPending = false;
    private CharSequence mPostResetCallStateLabel;

    public AnswerFragment() {
        mCallStateLabelResetPending = false;
        hoveredView = null;
        isBtnChanged = false;
    }

    @Override
    public AnswerPresenter createPresenter() {
        return InCallPresenter.getInstance().getAnswerPresenter();
    }

    @Override
    public AnswerPresenter.AnswerUi getUi() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the host is an InCallActivity, since the settings, theme and inflaters all come
        // from it; onCreateView relies on these fields being set here first.
        mInCallActivity = (InCallActivity) getActivity();
        mContext = mInCallActivity;
        mSettings = mInCallActivity.getSettings();
        mCallTheme = mInCallActivity.getCallTheme();
        mHandler = new Handler(Looper.getMainLooper());
        // The contact card is shown only when the gui setting is on; otherwise this is false
        // whatever contact_id holds.
        mIsContactIdShowing = mSettings.gui ? mSettings.contact_id : false;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HorizontalScrollView scroll;
        View hide;

        // DEFAULT reads ids straight from R; the default branch passes each id through getRemoteId
        // so it resolves inside the theme's resources.
        switch (mCallTheme) {
            case DEFAULT:
                vIncomingScreen = (ViewGroup) mInCallActivity.getThemeInflater()
                        .inflate(R.layout.incoming_call_screen, container, false);
                iParent = (ViewGroup) vIncomingScreen.findViewById(android.R.id.content);
                mPhoto = (ImageView) vIncomingScreen.findViewById(R.id.incoming_screen_wallpaper);
                mPhotoIcon = (ImageView) vIncomingScreen.findViewById(R.id.profilePic);
                scroll = (HorizontalScrollView) vIncomingScreen.findViewById(R.id.scroll);
                mPrimaryName = (TextView) vIncomingScreen.findViewById(R.id.incomingText);
                mCallStateLabel = (TextView) vIncomingScreen.findViewById(R.id.incomingTitle);
                iBottomContainer = (ViewGroup) vIncomingScreen.findViewById(R.id.incoming_BottomContainer);
                btnEndCall = vIncomingScreen.findViewById(R.id.endCall);
                iconEnd = vIncomingScreen.findViewById(R.id.endCall_icon);
                btnAnswerCall = vIncomingScreen.findViewById(R.id.answerCall);
                iconAnswer = vIncomingScreen.findViewById(R.id.answerCall_icon);
                hide = vIncomingScreen.findViewById(R.id.hide_container);
                knob = vIncomingScreen.findViewById(R.id.knob);
                // Under DEFAULT only the knob is a touch source; the end and answer buttons act as
                // drop targets for it.
                knob.setOnTouchListener(this);

                mAccel = new AccelerateDecelerateInterpolator();
                mDecel = new DecelerateInterpolator();
                mSlideLeft = AnimationUtils.loadAnimation(mContext, R.anim.slide_left);
                mSlideRight = AnimationUtils.loadAnimation(mContext, R.anim.slide_right);
                mSlideBottom = AnimationUtils.loadAnimation(mContext, R.anim.slide_bottom);
                // The ripple starts only after the knob has finished sliding in from the bottom.
                mSlideBottom.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation anim) {}
                    @Override public void onAnimationRepeat(Animation anim) {}
                    @Override public void onAnimationEnd(Animation anim) {
                        mRippleAnimator.start();
                    }
                });

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int bottomHeight = getResources().getDimensionPixelSize(R.dimen.bottom_height);
                int offset = getResources().getDimensionPixelSize(R.dimen.border_width);
                rippleAnim = (MyImageView) vIncomingScreen.findViewById(R.id.rippleAnim);
                rippleAnim.init(offset, metrics.widthPixels, bottomHeight / 2, metrics.density);
                // Animates an int from 1 to 255 over 1500 ms and repeats without end; each frame
                // passes the value to setAttrs and redraws the ripple view.
                mRippleAnimator = ObjectAnimator.ofInt(1, 255);
                mRippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = ((Integer) animation.getAnimatedValue()).intValue();
                        rippleAnim.setAttrs(value);
                        rippleAnim.invalidate();
                    }
                });
                // Cancelling is followed by end() from the cancel callback.
                mRippleAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator anim) {
                        anim.end();
                    }
                });
                mRippleAnimator.setRepeatCount(ValueAnimator.INFINITE);
                mRippleAnimator.setDuration(1500);
                break;
            default:
                vIncomingScreen = (ViewGroup) mInCallActivity.getThemeInflater()
                        .inflate(mInCallActivity.getThemeResources().getLayout(mInCallActivity.getRemoteId(R.layout.incoming_call_screen)), container, false);
                iParent = (ViewGroup) vIncomingScreen.findViewById(android.R.id.content);
                mPhoto = (ImageView) vIncomingScreen.findViewById(mInCallActivity.getRemoteId(R.id.incoming_screen_wallpaper));
                mPhotoIcon = (ImageView) vIncomingScreen.findViewById(mInCallActivity.getRemoteId(R.id.profilePic));
                scroll = (HorizontalScrollView) vIncomingScreen.findViewById(mInCallActivity.getRemoteId(R.id.scroll));
                mPrimaryName = (TextView) vIncomingScreen.findViewById(mInCallActivity.getRemoteId(R.id.incomingText));
                mCallStateLabel = (TextView) vIncomingScreen.findViewById(mInCallActivity.getRemoteId(R.id.incomingTitle));
                iBottomContainer = (ViewGroup) vIncomingScreen.findViewById(mInCallActivity.getRemoteId(R.id.incoming_BottomContainer));
                endCallId = mInCallActivity.getRemoteId(R.id.endCall);
                btnEndCall = vIncomingScreen.findViewById(endCallId);
                answerCallId = mInCallActivity.getRemoteId(R.id.answerCall);
                btnAnswerCall = vIncomingScreen.findViewById(answerCallId);
                hide = vIncomingScreen.findViewById(mInCallActivity.getRemoteId(R.id.hide_container));
                // Themes without a hide_container id fall back to an id named hide.
                hide = hide == null ? vIncomingScreen.findViewById(mInCallActivity.getRemoteId(R.id.hide)) : hide;
                // Looked up by name in the theme package, so this stays null for a theme that has
                // no such view.
                iTopContainer = (ViewGroup) vIncomingScreen.findViewById(mInCallActivity.getThemeResources().getIdentifier("incoming_TopContainer", "id", mInCallActivity.getPackName()));

                // In themed layouts the buttons take touches directly; there is no knob.
                btnEndCall.setOnTouchListener(this);
                btnAnswerCall.setOnTouchListener(this);

                switch (mCallTheme) {
                    // The GLOW theme starts with the second layer of each button's LayerDrawable
                    // fully transparent; mutate() keeps the change from reaching other users of
                    // the same drawable.
                    case GLOW:
                        hideActive((ImageButton) btnEndCall);
                        hideActive((ImageButton) btnAnswerCall);
                        break;
                }
        }

        // Aligning buttons, left to right or right to left
        if (mSettings.direction) {
            // With the direction setting on, the two buttons trade sides: each one's parent-edge
            // rule is swapped (passing 0 to addRule removes a rule) and its start and end margins
            // are swapped, so a button with start 8 and end 24 ends up with start 24 and end 8.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnEndCall.getLayoutParams();
            int marginStart;
            int marginEnd;
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            marginStart = MarginLayoutParamsCompat.getMarginStart(params);
            marginEnd = MarginLayoutParamsCompat.getMarginEnd(params);
            MarginLayoutParamsCompat.setMarginStart(params, marginEnd);
            MarginLayoutParamsCompat.setMarginEnd(params, marginStart);
            btnEndCall.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) btnAnswerCall.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            marginStart = MarginLayoutParamsCompat.getMarginStart(params);
            marginEnd = MarginLayoutParamsCompat.getMarginEnd(params);
            MarginLayoutParamsCompat.setMarginStart(params, marginEnd);
            MarginLayoutParamsCompat.setMarginEnd(params, marginStart);
            btnAnswerCall.setLayoutParams(params);
            // The knob exists only in the DEFAULT layout; its mirrored background matches the
            // swapped sides.
            if (knob != null) {
                knob.setBackgroundResource(R.drawable.knob_revert);
            }
        }

        hide.setVisibility(View.GONE);
        // In gui mode the content container starts invisible.
        if (mSettings.gui) {
            iParent.setVisibility(View.INVISIBLE);
        }
        if (mIsContactIdShowing) {
            bindContactId();
        }
        // The root also forwards touches here, so a tap outside the knob and buttons reaches the
        // ACTION_DOWN branch that shakes the knob.
        vIncomingScreen.setOnTouchListener(this);
        mPulseAnimation = AnimationUtils.loadAnimation(mContext, R.anim.blink);
        // The gesture listener receives the same gui and direction settings that decide the
        // layout.
        mDetector = new GestureDetectorCompat(mContext, new MyGestureListener(mContext, this, mSettings.gui, mSettings.direction));

        // When long_names is non-zero, the name view is moved into the horizontal scroll view so a
        // long name can scroll sideways.
        if (mSettings.long_names != 0) {
            ViewGroup nameParent = (ViewGroup) mPrimaryName.getParent();
            nameParent.removeView(mPrimaryName);
            scroll.addView(mPrimaryName);
        }

        return vIncomingScreen;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keep the view hidden until the primary image is shown.
        setVisible(false);
    }

    /**
     * Uses getView(), so it must only run after onCreateView has returned a view.
     */
    private void setVisible(boolean on) {
        if (on) {
            getView().setVisibility(View.VISIBLE);
        } else {
            getView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An empty or null name clears the label. A number is wrapped by createTtsSpannable and forced
     * left-to-right so its digits are not reordered in a right-to-left locale. The contact card
     * label copies the text and direction when it is shown.
     */
    public void setPrimaryName(String name, boolean nameIsNumber) {
        if (TextUtils.isEmpty(name)) {
            mPrimaryName.setText(null);
            if (mIsContactIdShowing) mContactIdName.setText(null);
        } else {
            mPrimaryName.setText(nameIsNumber ? PhoneNumberUtils.createTtsSpannable(name) : name);
            if (mIsContactIdShowing) mContactIdName.setText(mPrimaryName.getText());

            // Set direction of the name field
            int nameDirection = View.TEXT_DIRECTION_INHERIT;
            if (nameIsNumber) {
                nameDirection = View.TEXT_DIRECTION_LTR;
            }
            mPrimaryName.setTextDirection(nameDirection);
            if (mIsContactIdShowing) mContactIdName.setTextDirection(nameDirection);
        }
    }

    /**
     * Shows the phone number in the call state label when the name is not
     * the number itself.
     */
    public void setPrimaryPhoneNumber(String phoneNumber) {
        // Only writes when the name is not the number; setPrimary sets mIsNumberLabel before it
        // calls this.
        if (mIsNumberLabel) {
            mCallStateLabel.setText(phoneNumber);
        }
    }

    /**
     * Waits for the image's next pre-draw, when it has been laid out, and removes the listener
     * first so the blur runs once. The view is revealed only from the blur callback.
     */
    private void applyBlur(final Context context, final ImageView image, final List<BlurTask.ViewItem> viewList, final boolean hasCurrent) {
        image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                image.getViewTreeObserver().removeOnPreDrawListener(this);
                BlurTask.applyBlur(context, image, viewList,
                        new BlurTask.Callback() {
                            @Override
                            public void onComplete() {
                                showPrimaryImage(hasCurrent);
                            }
                        });
                return true;
            }
        });
    }

    /**
     * The first image fades the whole view in; when an image was already there, the view is simply
     * made visible.
     */
    private void showPrimaryImage(boolean hasCurrent) {
        if (!hasCurrent) {
            AnimUtils.fadeIn(getView(), -1);
        } else {
            setVisible(true);
        }
    }

    public void setPrimaryImage(Drawable imageDrawable, Drawable iconDrawable, boolean hasIcon) {
        // A repeat of the same non-null drawable is ignored; null always passes, so the photo and
        // icon get reset.
        if (imageDrawable == null || mPrimaryPhotoDrawable != imageDrawable) {
            // Remember the drawable we are setting
            mPrimaryPhotoDrawable = imageDrawable;

            // Captured before the new drawable is set, because it decides between a fade-in and a
            // plain reveal.
            final boolean hasCurrent = mPhoto.getDrawable() != null;

            mPhoto.setImageDrawable(imageDrawable);

            if (hasIcon) {
                mPhotoIcon.setImageDrawable(iconDrawable);
                mPhotoIcon.setVisibility(View.VISIBLE);
            } else {
                mPhotoIcon.setVisibility(View.GONE);
            }

            // The translucent theme blurs the photo behind the bottom container before showing it;
            // other themes show it at once.
            if (mCallTheme == CallTheme.TRANSLUCENT) {
                List<BlurTask.ViewItem> viewList = new ArrayList<>();
                viewList.add(new BlurTask.ViewItem(iBottomContainer, true));
                applyBlur(mContext, mPhoto, viewList, hasCurrent);
            } else {
                showPrimaryImage(hasCurrent);
            }
        }
    }

    public void setPrimary(String number, String name, boolean nameIsNumber, boolean hasIcon, Drawable photo, Drawable icon) {
        // Must come before the name, number and state updates, because setPrimaryPhoneNumber and
        // setCallState both read it.
        mIsNumberLabel = !nameIsNumber;
        Log.d(TAG, "Setting primary call");
        setPrimaryName(name, nameIsNumber);
        setPrimaryPhoneNumber(number);
        setPrimaryImage(photo, icon, hasIcon);
    }

    public void setCallState(int state, DisconnectCause cause) {
        CallCardPresenter.CallStateLabel callStateLabel = CallCardPresenter.getCallStateLabelFromState(mContext, state, cause);
        Log.v(TAG, "setCallState " + callStateLabel.getCallStateLabel());
        Log.v(TAG, "AutoDismiss " + callStateLabel.isAutoDismissing());
        Log.v(TAG, "DisconnectCause " + cause.toString());

        // An unchanged label returns early; state 3 still stops the label animation.
        if (TextUtils.equals(callStateLabel.getCallStateLabel(), mCallStateLabel.getText())) {
            // The label is unchanged; only stop the animation for state 3.
            if (state == 3) mCallStateLabel.clearAnimation();
            return;
        }

        // Keep the number in the label instead of the incoming call title.
        if (!mIsNumberLabel || !getString(R.string.card_title_incoming_call).equals(callStateLabel.getCallStateLabel())) {
            setCallStateLabel(callStateLabel);
        }

        // A non-empty label animates, with a glow under GLOW and the blink pulse otherwise, except
        // in state 3; an empty label stops the animation.
        if (!TextUtils.isEmpty(callStateLabel.getCallStateLabel())) {
            if (state == 3) {
                mCallStateLabel.clearAnimation();
            } else {
                switch (mCallTheme) {
                    case GLOW:
                        AnimUtils.textGlowAnim(mContext, mCallStateLabel);
                        break;
                    default:
                        mCallStateLabel.startAnimation(mPulseAnimation);
                        break;
                }
            }
        } else {
            mCallStateLabel.clearAnimation();
        }
    }

    /**
     * An auto-dismissing label is shown right away and, after CALL_STATE_LABEL_RESET_DELAY_MS,
     * replaced by mPostResetCallStateLabel. An ordinary label becomes that restore target and is
     * shown now only if no reset is pending, so the temporary message is not cut short.
     */
    private void setCallStateLabel(CallCardPresenter.CallStateLabel callStateLabel) {
        Log.v(TAG, "setCallStateLabel : label = " + callStateLabel.getCallStateLabel());
        if (callStateLabel.isAutoDismissing()) {
            mCallStateLabelResetPending = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reset the call state label.
                    Log.v(TAG, "restoringCallStateLabel : label = " + mPostResetCallStateLabel);
                    CallCardPresenter.changeCallStateLabel(mPostResetCallStateLabel, mCallStateLabel);
                    mCallStateLabelResetPending = false;
                }
            }, CallCardPresenter.CALL_STATE_LABEL_RESET_DELAY_MS); // Show the special message for 3 seconds, then restore the previous
            // call state label.
            CallCardPresenter.changeCallStateLabel(callStateLabel.getCallStateLabel(), mCallStateLabel);
        } else {
            mPostResetCallStateLabel = callStateLabel.getCallStateLabel();
            if (!mCallStateLabelResetPending) {
                CallCardPresenter.changeCallStateLabel(callStateLabel.getCallStateLabel(), mCallStateLabel);
            }
        }
    }

    public void sendAccessibilityAnnouncement() {
        // Delayed 500 ms, and skipped if the view is detached by then; the event is filled with
        // the name and state label text.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() != null && getView().getParent() != null) {
                    AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    dispatchPopulateAccessibilityEvent(e);
                    getView().getParent().requestSendAccessibilityEvent(getView(), e);
                }
            }
        }, 500);
    }

    public void dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        CallCardPresenter.dispatchPopulateAccessibilityEvent(event, mPrimaryName);
        CallCardPresenter.dispatchPopulateAccessibilityEvent(event, mCallStateLabel);
    }

    public View getContainerView() {
        return iParent;
    }

    /**
     * Adds the contact card to the root, colours it from settings, and defers positioning and the
     * shake until its first global layout.
     */
    public void bindContactId() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.contact_id, vIncomingScreen, false);
        vIncomingScreen.addView(layout);
        mContactIdName = (TextView) layout.findViewById(android.R.id.text1);
        mContactIdName.setTextColor(mSettings.textColor);
        mContactId = (ViewGroup) layout.findViewById(android.R.id.content);
        mContactId.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        CardView card = (CardView) layout.findViewById(R.id.id_card_view);
        card.setCardBackgroundColor(mSettings.bgColor);
    }

    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Removed first so positioning and the VibrateAnimation setup happen once.
                    mContactId.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The stored top offset is applied only when it differs from 16.
                    if (mSettings.top != 16.0f) {
                        mContactId.setY(mSettings.top);
                    }

                    mVibrate = new VibrateAnimation(mContext);
                    mVibrate.init(mContactId);
                    mVibrate.startVibrate();
                }
            };

    private void hideActive(ImageButton view) {
        LayerDrawable drawable = (LayerDrawable) view.getDrawable().mutate();
        drawable.getDrawable(1).setAlpha(0);
    }

    private void startRipple(int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRippleAnimator.start();
            }
        }, delay);
    }

    /**
     * With the contact card shown, onResume skips the entry animations, so they begin here once
     * the card's shake is stopped.
     */
    public void onShowUi() {
        if (mVibrate != null) mVibrate.stopVibrate();

        startAnim();
    }

    // Stop all animators
    private void stopAnim() {
        if (mVibrate != null) {
            if (mVibrate.mVibrateEnabled) mVibrate.stopVibrate();
        }
        // Only DEFAULT has a ripple animator to cancel.
        if (mCallTheme == CallTheme.DEFAULT) mRippleAnimator.cancel();
    }

    // Start all animators
    private void startAnim() {
        // Only DEFAULT has entry animations; the left and right slide directions swap with the
        // direction setting.
        switch (mCallTheme) {
            case DEFAULT:
                knob.startAnimation(mSlideBottom);
                btnEndCall.startAnimation(!mSettings.direction ? mSlideLeft : mSlideRight);
                btnAnswerCall.startAnimation(!mSettings.direction ? mSlideRight : mSlideLeft);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        if (vIncomingScreen != null) {
            stopAnim();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "Show answer UI");

        // Entry animations start here only when no contact card is shown; otherwise onShowUi
        // starts them.
        if (!mIsContactIdShowing) startAnim();
    }

    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event first. onTouch returns true on every path, so it consumes
        // the whole gesture.
        mDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hoveredView = null;
                viewId = v.getId();
                // Records the view position and its offset from the raw finger position for the
                // drag and the return animation.
                startX = v.getX();
                startY = v.getY();
                deltaX = startX - event.getRawX();
                deltaY = startY - event.getRawY();

                if (v instanceof ImageButton) {
                    // A disabled button gets no pressed state, and the event falls through to the
                    // end of the method.
                    if (!v.isEnabled()) break;

                    // A tagged DARK button shows as selected instead of pressed.
                    if (mCallTheme == CallTheme.DARK && v.getTag() != null) {
                        if (v.isPressed()) v.setPressed(false);
                        v.setSelected(true);
                    } else {
                        v.setPressed(true);
                    }

                    switch (mCallTheme) {
                        case GLOW:
                            AnimUtils.pressedAnim((ImageButton) v, true);
                            break;
                        case SILVER:
                            if (viewId != endCallId && viewId != answerCallId) {
                                AnimUtils.pressedAnim((ImageButton) v, true);
                            }

                            // offset for Silver theme
                            startY = mContext.getResources().getDimension(R.dimen.item_padding_16);
                            break;
                    }

                    return true;
                }
                // Grabbing the knob stops the ripple and fades the knob out over 200 ms.
                if (viewId == R.id.knob) {
                    mRippleAnimator.cancel();
                    v.animate().setDuration(200).alpha(0f).start();

                    break;
                }

                // A touch anywhere else plays the vibro shake on the knob.
                if (knob != null) knob.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.vibro));
                break;
            case MotionEvent.ACTION_MOVE:
                if (v instanceof ImageButton) {
                    switch (mCallTheme) {
                        case SILVER:
                            // Only the end and answer buttons slide in Silver; other buttons
                            // ignore the move.
                            if (viewId != endCallId && viewId != answerCallId) return true;

                            float x = event.getRawX() + deltaX;
                            int parentWidth = ((View) v.getParent()).getWidth();
                            // Bound is half of the parent width less twice the padding; with width
                            // 1080 and padding 48 it is 492. A button that starts right of the
                            // bound is the right button and has half its width taken off.
                            float bound = Math.abs((parentWidth - 2 * startY) / 2);

                            boolean isLeftButton;
                            // adjust bound for calculation
                            if (startX > bound) {
                                bound -= v.getWidth() / 2;
                                isLeftButton = false;
                            } else {
                                isLeftButton = true;
                            }

                            // move only towards the middle, fading out on the way
                            if ((isLeftButton && startX < x && x <= bound) || (!isLeftButton && startX > x && x >= bound)) {
                                if (startX < bound) bound -= v.getWidth() / 2;

                                float alpha = 1f - Math.abs(startX - x) / bound;
                                v.animate().setDuration(0).x(x).alpha(alpha).start();
                                hoveredView = alpha <= 0.1f ? v : null;
                            }

                            break;
                    }
                }
                // The knob follows the finger, and its new rectangle is tested against the end
                // button first, then the answer button.
                if (viewId == R.id.knob) {
                    float x = event.getRawX() + deltaX;
                    float y = event.getRawY() + deltaY;
                    boolean isHovered;

                    v.animate().setDuration(0).x(x).y(y).start();

                    RectF rectF = new RectF(x, y, x + v.getWidth(), y + v.getHeight());

                    isHovered = Function.isHovered(btnEndCall, rectF);
                    // While a target is enlarged (isBtnChanged), hoveredView is frozen, so the
                    // target found first stays chosen until the knob leaves it.
                    if (!isBtnChanged) hoveredView = isHovered ? iconEnd : null;
                    if (!isHovered) {
                        isHovered = Function.isHovered(btnAnswerCall, rectF);
                        if (!isBtnChanged) hoveredView = isHovered ? iconAnswer : null;
                    }
                    if (hoveredView == null && isBtnChanged) {
                        isHovered = false;
                        isBtnChanged = false;
                    }

                    // Entering a target doubles its icon size; leaving shrinks it back and clears
                    // the target.
                    if (isHovered && !isBtnChanged) {
                        hoveredView.animate().setInterpolator(mAccel).setDuration(100)
                                .scaleX(2.0f).scaleY(2.0f).start();
                        isBtnChanged = true;
                    } else if (!isHovered && isBtnChanged) {
                        hoveredView.animate().setInterpolator(mAccel).setDuration(100)
                                .scaleX(1.0f).scaleY(1.0f).start();
                        isBtnChanged = false;
                        hoveredView = null;
                    }

                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releasing over a target declines when it is the end icon or themed end button;
                // any other target answers audio-only.
                if (hoveredView != null) {
                    int hoveredId;

                    hoveredId = hoveredView.getId();
                    if (hoveredId == R.id.endCall_icon || hoveredId == endCallId) {
                        getPresenter().onDecline(getContext());
                    } else {
                        getPresenter().onAnswer(VideoProfile.STATE_AUDIO_ONLY, getContext());

                    }
                }

                // Themed buttons slide back to where they started, fade back in, and drop their
                // selected state; the pressed flag is flipped.
                if (v instanceof ImageButton) {
                    switch (mCallTheme) {
                        case GLOW:
                            if (v.getTag() != null && v.getTag().equals("check")) {
                                v.animate().setDuration(200).x(startX).alpha(1f).start();
                                v.setSelected(false);
                                v.setPressed(!v.isPressed());
                            } else {
                                AnimUtils.pressedAnim((ImageButton) v, false);
                                v.animate().setDuration(200).x(startX).alpha(1f).start();
                                v.setSelected(false);
                                v.setPressed(!v.isPressed());
                            }
                            break;
                        case SILVER:
                            v.animate().setDuration(200).x(startX).alpha(1f).start();
                            v.setSelected(false);
                            v.setPressed(!v.isPressed());
                            break;
                        case DARK:
                            v.setSelected(false);
                            v.setPressed(!v.isPressed());
                            break;
                    }
                    // Silver buttons act only through a drag that reaches the target, never on a
                    // plain tap.
                    if (mCallTheme == CallTheme.SILVER) break;

                    // In the other themes, lifting on the end or answer button is enough to
                    // decline or answer.
                    if (viewId == endCallId) {
                        v.setPressed(false);
                        getPresenter().onDecline(getContext());
                    } else if (viewId == answerCallId) {
                        v.setPressed(false);
                        getPresenter().onAnswer(VideoProfile.STATE_AUDIO_ONLY, getContext());
                    }

                    break;
                }
                if (viewId == R.id.knob) {
                    // The knob jumps back to where it started and fades back in. With no target,
                    // the ripple restarts after 200 ms; otherwise the enlarged target icon shrinks
                    // back.
                    v.animate().setDuration(0).setInterpolator(mDecel).x(startX).y(startY).start();
                    v.animate().setDuration(200).setInterpolator(mDecel).alpha(1f).start();

                    if (hoveredView == null) {
                        startRipple(200);
                    } else {
                        hoveredView.animate().setInterpolator(mAccel).setDuration(100)
                                .scaleX(1.0f).scaleY(1.0f).start();
                    }

                    break;
                }
        }

        return true;
    }
}
