/*
 * Drives the screen shown while a call is connected. It inflates a theme-specific layout, fills in
 * the caller's name, photo, state label and elapsed time, and shows the audio route and mute state
 * on its speaker, mute and record buttons. CallButtonPresenter pushes state in through the
 * CallButtonUi methods. Touches come back through onTouch, which calls the presenter (speaker,
 * mute, record) or the activity's call card presenter (end call). In the DEFAULT theme the buttons
 * sit on a rotary dialer: a grabbed button must be turned forward to the accept button's angle
 * before release fires its action. onCreate must run before onCreateView, because the theme and
 * settings read in onCreate choose the layout.
 */
package com.valvania.peekpics.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.GestureDetectorCompat;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.helper.AnimUtils;
import com.valvania.peekpics.helper.BlurTask;
import com.valvania.peekpics.helper.CallTheme;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.MySettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that is its own CallButtonUi and the touch listener for its buttons, its dialer and its
 * whole screen.
 */
@SuppressLint("NewApi")
public class CallButtonFragment
		  extends BaseFragment<CallButtonPresenter, CallButtonPresenter.CallButtonUi>
		  implements CallButtonPresenter.CallButtonUi, View.OnTouchListener {

	/**
	 * Ids the presenter passes to enableButton and pressButton; getButtonById maps them to views,
	 * and any other value logs a warning and yields null.
	 */
	public interface Buttons {
		public static final int BUTTON_AUDIO = 0;
		public static final int BUTTON_MUTE = 1;
		public static final int BUTTON_RECORD = 2;
	}

	private static final String TAG = CallButtonFragment.class.getSimpleName();
	/**
	 * Name and state label views; setCallState and setPrimaryName write them, and the
	 * accessibility announcement reads them.
	 */
	public TextView mPrimaryName, mCallStateLabel;
	public Chronometer vCallTime;
	private Context mContext;
	private InCallActivity mInCallActivity;
	private MySettings mSettings;
	private CallTheme mCallTheme;
	/**
	 * oParent is the android.R.id.content view inside the inflated layout; it is hidden when the
	 * gui setting is on and returned by getContainerView. The top and bottom containers are looked
	 * up by name in the theme package and serve as blur targets for TRANSLUCENT.
	 */
	public ViewGroup oParent, oTopContainer, oBottomContainer;
	private ViewGroup vOffhookScreen;
	/**
	 * Resolved through getRemoteId only in non-DEFAULT themes, and compared with viewId on
	 * ACTION_UP to pick the action; recordId is set only for DARK. In DEFAULT they stay 0, and the
	 * dialer ids are used instead.
	 */
	private int endCallOffhookId, speakerId, muteId, recordId;

	/**
	 * Last value passed to setEnabled; updateAudioButtons ANDs it with route support, so the
	 * speaker button is enabled only when both hold. It is false until setEnabled runs.
	 */
	private boolean mIsEnabled;
	public ImageButton btnSpeaker, btnMute, btnRecord;
	private ImageButton btnAccept, btnGrabbed, btnEndCall_offhook;
	public ViewGroup vDialerContainer;
	private ViewGroup vDialer;
	public ImageView mPhoto, mPhotoIcon;
	private Drawable mPrimaryPhotoDrawable;
	private Animation mPulseAnimation;
	private TextView vHintText;

	/**
	 * Gesture state kept between the DOWN, MOVE and UP events of one touch; ACTION_DOWN resets it.
	 */
	private float startX, startY;
	private int viewId, vDialerW, vDialerH;
	private boolean isDialed, isStopDial;
	/**
	 * Dial angles in degrees: downAngle is the finger's angle at touch-down, dialAngle the forward
	 * turn made since then, stopAngle the accept button's angle, and previousAngle the dialAngle
	 * of the last frame.
	 */
	private float deltaX, deltaY, downAngle, dialAngle, stopAngle, previousAngle;
	private GestureDetectorCompat mDetector;
	private Handler mHandler;
	/**
	 * Newest non-auto-dismissing label, and whether an auto-dismissing label's restore is still
	 * queued; setCallStateLabel keeps them in step.
	 */
	private CharSequence mPostResetCallStateLabel;
	private boolean mCallStateLabelResetPending = false;

	// ===============================================================================================================================================
	// Fragment Lifecycle
	// ===============================================================================================================================================

	@Override
	public CallButtonPresenter createPresenter() {
		// Each call makes a fresh presenter; BaseFragment is expected to attach it to getUi.
		return new CallButtonPresenter();
	}

	@Override
	public CallButtonPresenter.CallButtonUi getUi() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if the host activity is not an InCallActivity, so
		// this fragment can only live there.
		mInCallActivity = (InCallActivity) getActivity();
		mContext = mInCallActivity;
		mSettings = mInCallActivity.getSettings();
		mCallTheme = mInCallActivity.getCallTheme();
		// Bound to the main looper, so the delayed label restore and the accessibility
		// announcement touch views on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reads btnSpeaker, so it needs the views from onCreateView. The fragment then stays
		// hidden until showPrimaryImage reveals it.
		updateAudioButtons(getPresenter().getSupportedAudio());
		setVisible(false);
	}

	private View hoveredView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View hide;
		HorizontalScrollView scroll;


		// Every theme except DEFAULT takes the default branch and finds views in the theme pack
		// through getRemoteId. DEFAULT uses local resources and also wires the rotary dialer. Java
		// matches the DEFAULT case even though default is written first.
		switch (mCallTheme) {
			default:
				vOffhookScreen = (ViewGroup) mInCallActivity.getThemeInflater().inflate(
						  mInCallActivity.getThemeResources().getLayout(mInCallActivity.getRemoteId(R.layout.offhook_call_screen)), container, false);
				oParent = (ViewGroup) vOffhookScreen.findViewById(android.R.id.content);
				mPhoto = (ImageView) vOffhookScreen.findViewById(mInCallActivity.getRemoteId(R.id.offhook_screen_wallpaper));
				vCallTime = (Chronometer) vOffhookScreen.findViewById(mInCallActivity.getRemoteId(R.id.call_time));
				mPhotoIcon = (ImageView) vOffhookScreen.findViewById(mInCallActivity.getRemoteId(R.id.offhook_profilePic));
				scroll = (HorizontalScrollView) vOffhookScreen.findViewById(mInCallActivity.getRemoteId(R.id.scroll));
				mPrimaryName = (TextView) vOffhookScreen.findViewById(mInCallActivity.getRemoteId(R.id.offhookText));
				mCallStateLabel = (TextView) vOffhookScreen.findViewById(mInCallActivity.getRemoteId(R.id.offhookTitle));
				endCallOffhookId = mInCallActivity.getRemoteId(R.id.endCall_offhook);
				btnEndCall_offhook = (ImageButton) vOffhookScreen.findViewById(endCallOffhookId);
				speakerId = mInCallActivity.getRemoteId(R.id.speaker);
				btnSpeaker = (ImageButton) vOffhookScreen.findViewById(speakerId);
				muteId = mInCallActivity.getRemoteId(R.id.mute);
				btnMute = (ImageButton) vOffhookScreen.findViewById(muteId);
				hide = vOffhookScreen.findViewById(mInCallActivity.getRemoteId(R.id.hide_container));
				// Some theme layouts name the hidden view hide instead of hide_container, so the
				// second id is tried.
				if (hide == null) {
					hide = vOffhookScreen.findViewById(mInCallActivity.getRemoteId(R.id.hide));
				}

				// These ids are found by name in the theme pack's resources, not through R, so the
				// theme layout must use exactly these names.
				oTopContainer = (ViewGroup) vOffhookScreen.findViewById(mInCallActivity.getThemeResources()
						  .getIdentifier("offhook_TopContainer", "id", mInCallActivity.getPackName()));
				oBottomContainer = (ViewGroup) vOffhookScreen.findViewById(mInCallActivity.getThemeResources()
						  .getIdentifier("offhook_BottomContainer", "id", mInCallActivity.getPackName()));

				// Each button gets this fragment as its touch listener, so press visuals and
				// actions are both handled in onTouch.
				btnEndCall_offhook.setOnTouchListener(this);
				btnSpeaker.setOnTouchListener(this);
				btnMute.setOnTouchListener(this);
				// SILVER and GLOW pass the three buttons to Function.hideActive. Only DARK wires a
				// record button. In the other remote themes btnRecord stays null, so getButtonById
				// returns null for BUTTON_RECORD and enableButton and pressButton do nothing.
				switch (mCallTheme) {
					case SILVER:
					case GLOW:
						Function.hideActive(btnMute);
						Function.hideActive(btnEndCall_offhook);
						Function.hideActive(btnSpeaker);
						break;
					case DARK:
						recordId = mInCallActivity.getRemoteId(R.id.record);
						btnRecord = (ImageButton) vOffhookScreen.findViewById(recordId);
						btnRecord.setOnTouchListener(this);
						break;
				}
				break;
			case DEFAULT:
				// DEFAULT gives the buttons no touch listener of their own; touches reach the
				// dialer container, which hit-tests its children in onTouch.
				vOffhookScreen = (ViewGroup) mInCallActivity.getThemeInflater().inflate(R.layout.offhook_call_screen, container, false);
				oParent = (ViewGroup) vOffhookScreen.findViewById(android.R.id.content);
				mPhoto = (ImageView) vOffhookScreen.findViewById(R.id.offhook_screen_wallpaper);
				vCallTime = (Chronometer) vOffhookScreen.findViewById(R.id.call_time);
				mPhotoIcon = (ImageView) vOffhookScreen.findViewById(R.id.offhook_profilePic);
				scroll = (HorizontalScrollView) vOffhookScreen.findViewById(R.id.scroll);
				mPrimaryName = (TextView) vOffhookScreen.findViewById(R.id.offhookText);
				mCallStateLabel = (TextView) vOffhookScreen.findViewById(R.id.offhookTitle);
				btnEndCall_offhook = (ImageButton) vOffhookScreen.findViewById(R.id.endCall_offhook);
				btnSpeaker = (ImageButton) vOffhookScreen.findViewById(R.id.speaker);
				btnMute = (ImageButton) vOffhookScreen.findViewById(R.id.mute);
				btnRecord = (ImageButton) vOffhookScreen.findViewById(R.id.record);
				hide = vOffhookScreen.findViewById(R.id.hide_container);
				vDialerContainer = (ViewGroup) vOffhookScreen.findViewById(R.id.dialer_container);
				vDialerContainer.setOnTouchListener(this);
				// These are layout-param sizes, not measured ones, and half of each is used as the
				// dial centre in getAngle. The layout must therefore give fixed pixel sizes,
				// because MATCH_PARENT (-1) or WRAP_CONTENT (-2) would give a wrong centre.
				vDialerW = vDialerContainer.getLayoutParams().width;
				vDialerH = vDialerContainer.getLayoutParams().height;
				vDialer = (ViewGroup) vOffhookScreen.findViewById(R.id.dialer);
				vHintText = (TextView) vOffhookScreen.findViewById(R.id.offhook_hint_text);
				btnAccept = (ImageButton) vOffhookScreen.findViewById(R.id.accept);
				break;
		}

		hide.setVisibility(View.GONE);
		// Auto recording disables the manual record button. The null check is needed because only
		// DARK and DEFAULT find a record button.
		if (mSettings.auto_record && btnRecord != null) {
			btnRecord.setEnabled(false);
		}
		// With the gui setting the content is hidden at start; the same flag goes to
		// MyGestureListener, which handles gestures on the screen.
		if (mSettings.gui) {
			oParent.setVisibility(View.INVISIBLE);
		}
		// The whole screen also listens, so swipes anywhere reach mDetector through onTouch.
		vOffhookScreen.setOnTouchListener(this);
		mPulseAnimation = AnimationUtils.loadAnimation(mContext, R.anim.blink);
		mDetector = new GestureDetectorCompat(mContext, new MyGestureListener(mContext, this, mSettings.gui, mSettings.direction));
		// When long_names is set, the name view is moved from its parent into the horizontal
		// scroll view.
		if (mSettings.long_names != 0) {
			((ViewGroup) mPrimaryName.getParent()).removeView(mPrimaryName);
			scroll.addView(mPrimaryName);
		}
		return vOffhookScreen;
	}

	// ===============================================================================================================================================
	// setVisible
	// ===============================================================================================================================================

	private void setVisible(boolean on) {
		// Uses getView, so it may only be called once onCreateView has returned a view.
		if (on) {
			getView().setVisibility(View.VISIBLE);
		}
		else {
			getView().setVisibility(View.INVISIBLE);
		}
	}

	// ===============================================================================================================================================
	// Chronometer
	// ===============================================================================================================================================

	public void setPrimaryCallElapsedTime(boolean show, long duration) {
		// The chronometer and the state label share one spot: showing the time hides the label,
		// and hiding the time fades the label back in. The time text is set directly from
		// duration; for example 125000 ms becomes 125 s and is shown as "02:05".
		if (show) {
			mCallStateLabel.setVisibility(View.INVISIBLE);
			if (vCallTime.getVisibility() != View.VISIBLE) {
				// Fades in only if not already visible, so repeated ticks don't restart the fade.
				AnimUtils.fadeIn(vCallTime, -1);
			}
			final String callTimeElapsed = DateUtils.formatElapsedTime(duration / DateUtils.SECOND_IN_MILLIS);
			vCallTime.setText(callTimeElapsed);
		}
		else {
			vCallTime.setVisibility(View.INVISIBLE);
			AnimUtils.fadeIn(mCallStateLabel, -1);
		}
	}

	// ===============================================================================================================================================
	// setPrimaryName
	// ===============================================================================================================================================

	public void setPrimaryName(String name, boolean nameIsNumber) {
		// An empty or null name clears the text and leaves the text direction as it was.
		if (TextUtils.isEmpty(name)) {
			mPrimaryName.setText(null);
		}
		else {
			// A number is wrapped as a TTS spannable so it is read out digit by digit. It is also
			// forced left-to-right so digits keep their order in RTL locales; a name inherits
			// direction.
			mPrimaryName.setText(nameIsNumber ? PhoneNumberUtils.createTtsSpannable(name) : name);
			int nameDirection = View.TEXT_DIRECTION_INHERIT;
			if (nameIsNumber) {
				nameDirection = View.TEXT_DIRECTION_LTR;
			}
			mPrimaryName.setTextDirection(nameDirection);
		}
	}

	// ===============================================================================================================================================
	// setPrimaryImage
	// ===============================================================================================================================================

	private void applyBlur (final Context context, final ImageView image, final List<BlurTask.ViewItem> viewList, final boolean hasCurrent) {
		// Blurring waits for the next pre-draw, when the image has a layout size. The listener
		// removes itself first so the blur runs once, and returning true lets that frame draw.
		image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				image.getViewTreeObserver().removeOnPreDrawListener(this);
				BlurTask.applyBlur(context, image, viewList, new BlurTask.Callback() {

					@Override
					public void onComplete() {
						// The fragment is revealed only after the blur completes, so the unblurred
						// photo is not shown first.
						showPrimaryImage(hasCurrent);
					}
				});
				return true;
			}
		});
	}

	private void showPrimaryImage(boolean hasCurrent) {
		// With no earlier photo the whole fragment view fades in; with one it is already on screen
		// and is just made visible.
		if (!hasCurrent) {
			// There's no existing photo so animate ours in, starting from invisible
			AnimUtils.fadeIn(getView(), -1);
		}
		else {
			setVisible(true);
		}
	}

	public void setPrimaryImage(Drawable photo, Drawable photoIcon, boolean isPhotoIcon) {
		// A null photo is always re-applied. A non-null drawable identical to the last one skips
		// all work, including the blur and the reveal.
		if (photo == null || mPrimaryPhotoDrawable != photo) {
			mPrimaryPhotoDrawable = photo;

			// Read before setImageDrawable replaces it; it decides between a fade-in and an
			// instant show.
			boolean hasCurrent = mPhoto.getDrawable() != null;

			mPhoto.setImageDrawable(photo);

			if (isPhotoIcon) {
				mPhotoIcon.setImageDrawable(photoIcon);
				mPhotoIcon.setVisibility(View.VISIBLE);
			}
			else {
				mPhotoIcon.setVisibility(View.GONE);
			}

			// TRANSLUCENT builds a blur list of the top and bottom containers, and the reveal
			// waits for BlurTask to finish.
			if (mCallTheme == CallTheme.TRANSLUCENT) {
				List<BlurTask.ViewItem> viewList = new ArrayList<BlurTask.ViewItem>();
				viewList.add(new BlurTask.ViewItem(oTopContainer, false));
				viewList.add(new BlurTask.ViewItem(oBottomContainer, true));
				applyBlur(mContext, mPhoto, viewList, hasCurrent);
			}
			else {
				showPrimaryImage(hasCurrent);
			}
		}
	}

	// ===============================================================================================================================================
	// setPrimary
	// ===============================================================================================================================================

	public void setPrimary(String number, String name, boolean nameIsNumber, boolean isPhotoIcon, Drawable photo, Drawable photoIcon) {
		// The name is set before the image, because the image step may reveal the fragment.
		Log.d(TAG, "Setting primary call");
		setPrimaryName(name, nameIsNumber);
		setPrimaryImage(photo, photoIcon, isPhotoIcon);
	}

	// ===============================================================================================================================================
	// setCallState
	// ===============================================================================================================================================

	public void setCallState(int state, DisconnectCause disconnectCause) {
		// Turns the raw state and disconnect cause into label text plus an auto-dismiss flag.
		final CallCardPresenter.CallStateLabel stateLabel = CallCardPresenter.getCallStateLabelFromState(mContext, state, disconnectCause);
		Log.v(TAG, "setCallState " + stateLabel.getCallStateLabel());
		Log.v(TAG, "AutoDismiss " + stateLabel.isAutoDismissing());
		// disconnectCause is logged unconditionally, so it must not be null.
		Log.v(TAG, "DisconnectCause " + disconnectCause.toString());

		// An unchanged label returns early, so a running pulse is not restarted on every state
		// push.
		if (TextUtils.equals(stateLabel.getCallStateLabel(), mCallStateLabel.getText())) {
			// Label is unchanged; only stop the animation for an active call
			if (state == 3) {
				mCallStateLabel.clearAnimation();
			}
			return;
		}

		// After the text is updated, a non-empty label animates: GLOW uses the text glow animation
		// and other themes the blink pulse. State 3 stops the animation, and an empty label stops
		// it too.
		setCallStateLabel(stateLabel);

		if (!TextUtils.isEmpty(stateLabel.getCallStateLabel())) {
			if (state == 3) {
				mCallStateLabel.clearAnimation();
			}
			else {
				switch (mCallTheme) {
					case GLOW:
						AnimUtils.textGlowAnim(mContext, mCallStateLabel);
						break;
					default:
						mCallStateLabel.startAnimation(mPulseAnimation);
						break;
				}
			}
		}
		else {
			mCallStateLabel.clearAnimation();
		}
	}

	private void setCallStateLabel(CallCardPresenter.CallStateLabel stateLabel) {

		Log.v(TAG, "setCallStateLabel : label = " + stateLabel.getCallStateLabel());

		// An auto-dismissing label is shown now. A restore is queued on the handler to put back
		// mPostResetCallStateLabel after CALL_STATE_LABEL_RESET_DELAY_MS.
		if (stateLabel.isAutoDismissing()) {
			mCallStateLabelResetPending = true;

			// Restore the previous call state label after the given duration.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.v(TAG, "restoringCallStateLabel : label = " + mPostResetCallStateLabel);
					CallCardPresenter.changeCallStateLabel(mPostResetCallStateLabel, mCallStateLabel);
					mCallStateLabelResetPending = false;
				}
			}, CallCardPresenter.CALL_STATE_LABEL_RESET_DELAY_MS);
			CallCardPresenter.changeCallStateLabel(stateLabel.getCallStateLabel(), mCallStateLabel);
		}
		else {
			// A non-dismissing label is always saved for the restore. For example, if label A
			// auto-dismisses and label B arrives during the delay, B is saved but not shown, and
			// the restore shows B.
			mPostResetCallStateLabel = stateLabel.getCallStateLabel();

			if (mCallStateLabelResetPending) {
				// Don't set the call state label while a reset is pending; it is applied by the reset.
			}
			else {
				CallCardPresenter.changeCallStateLabel(stateLabel.getCallStateLabel(), mCallStateLabel);
			}
		}
	}

	/**
	 * Sends the string currently set in {@link #setCallStateLabel} as an accessibility event.
	 * Used to send accessibility announcements for TTS.
	 */
	public void sendAccessibilityAnnouncement() {
		// Announces 500 ms later, and only if the fragment's view is still attached to a parent;
		// the event carries the name and the state label text.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getView() != null && getView().getParent() != null) {
					AccessibilityEvent event = AccessibilityEvent
							  .obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
					dispatchPopulateAccessibilityEvent(event);
					getView().getParent().requestSendAccessibilityEvent(getView(), event);
				}
			}
		}, 500);
	}

	/**
	 * The name is added first, then the state label, so screen readers hear them in that order.
	 */
	public void dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		CallCardPresenter.dispatchPopulateAccessibilityEvent(event, mPrimaryName);
		CallCardPresenter.dispatchPopulateAccessibilityEvent(event, mCallStateLabel);
	}

	// ===============================================================================================================================================
	// onResume
	// ===============================================================================================================================================

	@Override
	public void onResume() {
		// Mute is refreshed before the presenter's onResume, so the mute button shows the current
		// state on return. The null check covers a missing presenter.
		if (getPresenter() != null) {
			getPresenter().refreshMuteState();
			getPresenter().onResume();
		}
		super.onResume();
	}

	// ===============================================================================================================================================
	// updateAudioButtons
	// ===============================================================================================================================================

	private void updateAudioButtons(int supportedModes) {

		// Three modes. With Bluetooth supported the speaker button is never shown pressed. With
		// only speaker supported it is a toggle whose pressed state mirrors the speaker route.
		// With neither it is disabled. isSupported reads the presenter's mask.
		final boolean audioButtonEnabled;
		final boolean audioButtonChecked;
		final boolean showMoreIndicator;

		final boolean bluetoothSupported = isSupported(CallAudioState.ROUTE_BLUETOOTH);
		final boolean speakerSupported = isSupported(CallAudioState.ROUTE_SPEAKER);

		boolean showBluetoothIcon;
		boolean showSpeakerphoneIcon;
		boolean showHandsetIcon;

		if (bluetoothSupported) {
			Log.d(TAG, "updateAudioButtons - popup menu mode");

			audioButtonEnabled = true;
			audioButtonChecked = false;
			showMoreIndicator = true;

			// The icon flags reflect the current audio mode.
			showBluetoothIcon = false;
			showSpeakerphoneIcon = false;
			showHandsetIcon = false;
			if (isAudio(CallAudioState.ROUTE_BLUETOOTH)) {
				showBluetoothIcon = true;
			}
			else if (isAudio(CallAudioState.ROUTE_SPEAKER)) {
				showSpeakerphoneIcon = true;
			}
			else {
				showHandsetIcon = true;
			}
			// The branch calls only set an early pressed state; the updateButtonState call at the
			// end uses audioButtonChecked and has the last word.
			updateButtonState(btnSpeaker, false);
		}
		else if (speakerSupported) {
			Log.d(TAG, "updateAudioButtons - speaker toggle mode");

			audioButtonEnabled = true;
			showMoreIndicator = false;

			// The audio button is a toggle, in either "earpiece" or
			// "speaker" mode.
			showBluetoothIcon = false;
			showSpeakerphoneIcon = false;
			showHandsetIcon = false;

			final boolean speakerOn = isAudio(CallAudioState.ROUTE_SPEAKER);
			audioButtonChecked = speakerOn;
			updateButtonState(btnSpeaker, speakerOn);
			showSpeakerphoneIcon = true;
		}
		else {
			Log.d(TAG, "updateAudioButtons - disabled...");

			audioButtonEnabled = false;
			audioButtonChecked = false;
			showMoreIndicator = false;

			// The audio button is disabled.
			showBluetoothIcon = false;
			showSpeakerphoneIcon = true;
			showHandsetIcon = false;

			updateButtonState(btnSpeaker, false);
		}

		Log.v(TAG, "audioButtonEnabled: " + audioButtonEnabled);
		Log.v(TAG, "audioButtonChecked: " + audioButtonChecked);
		Log.v(TAG, "showMoreIndicator: " + showMoreIndicator);
		Log.v(TAG, "showBluetoothIcon: " + showBluetoothIcon);
		Log.v(TAG, "showSpeakerphoneIcon: " + showSpeakerphoneIcon);
		Log.v(TAG, "showHandsetIcon: " + showHandsetIcon);

		// Enabled only if the route allows it and setEnabled last passed true.
		btnSpeaker.setEnabled(audioButtonEnabled && mIsEnabled);
		updateButtonState(btnSpeaker, audioButtonChecked);
	}

	/**
	 * Whether the given audio route is in the supported audio mask.
	 */
	private boolean isSupported(int mode) {
		// A mask test: for example a mask of 9 (earpiece 1 + speaker 8) gives 8 & 9 = 8 for
		// ROUTE_SPEAKER, true, and 2 & 9 = 0 for ROUTE_BLUETOOTH, false.
		return (mode == (getPresenter().getSupportedAudio() & mode));
	}

	private boolean isAudio(int mode) {
		// Unlike isSupported, this is exact equality with the presenter's current route, not a bit
		// test.
		return (mode == getPresenter().getAudioMode());
	}

	// ===============================================================================================================================================
	// setAudio
	// ===============================================================================================================================================

	@Override
	public void setAudio(int mode) {
		// Redraws from the presenter's current mask and route.
		updateAudioButtons(getPresenter().getSupportedAudio());
	}

	// ===============================================================================================================================================
	// setSupportedAudio
	// ===============================================================================================================================================

	@Override
	public void setSupportedAudio(int modeMask) {
		updateAudioButtons(modeMask);
	}

	// ===============================================================================================================================================
	// setMute
	// ===============================================================================================================================================

	@Override
	public void setMute(boolean value) {
		// update the mute button state.
		if (btnMute.isPressed() != value) {
			// The mute button's pressed state is the mute indicator; onTouch reads it back to
			// compute the next muteClicked value.
			updateButtonState(btnMute, value);
		}
	}

	// ===============================================================================================================================================
	// displayDialpad
	// ===============================================================================================================================================

	@Override
	public void displayDialpad(boolean value, boolean animate) {
		// Does nothing when detached or hosted elsewhere.
		if (getActivity() != null && getActivity() instanceof InCallActivity) {
			((InCallActivity) getActivity()).showDialpadFragment(value, animate);
		}
	}

	// ===============================================================================================================================================
	// isDialpadVisible
	// ===============================================================================================================================================

	@Override
	public boolean isDialpadVisible() {
		// Reports false whenever the host is missing or is not an InCallActivity.
		return (getActivity() != null && getActivity() instanceof InCallActivity) ? ((InCallActivity) getActivity()).isDialpadVisible() : false;
	}

	// ===============================================================================================================================================
	// getContext
	// ===============================================================================================================================================

	@Override
	public Context getContext() {
		// Returns the host activity, which is null while the fragment is detached.
		return getActivity();
	}

	// ===============================================================================================================================================
	// updateButtonStates
	// ===============================================================================================================================================

	@Override
	public void updateButtonStates() {
	}

	// ===============================================================================================================================================
	// setEnabled
	// ===============================================================================================================================================

	@Override
	public void setEnabled(boolean isEnabled) {
		// Stores the flag for later updateAudioButtons calls and applies it to speaker and mute
		// now; the record button is not changed.
		mIsEnabled = isEnabled;
		btnSpeaker.setEnabled(isEnabled);
		btnMute.setEnabled(isEnabled);
	}

	// ===============================================================================================================================================
	// getContainerView
	// ===============================================================================================================================================

	public View getContainerView() {
		return oParent;
	}

	// ===============================================================================================================================================
	// enableButton
	// ===============================================================================================================================================

	@Override
	public void enableButton(int buttonId, boolean enable) {
		// A null from getButtonById, for an unknown id or a theme without a record button, is
		// ignored.
		View button = getButtonById(buttonId);
		if (button != null) {
			button.setEnabled(enable);
		}
	}

	// ===============================================================================================================================================
	// pressButton
	// ===============================================================================================================================================

	@Override
	public void pressButton(int buttonId, boolean press) {
		View button = getButtonById(buttonId);
		if (button != null) {
			button.setPressed(press);
		}
	}

	// ===============================================================================================================================================
	// getButtonById
	// ===============================================================================================================================================

	public View getButtonById(int id) {
		// The record case returns btnRecord even when it is null, which the callers check for.
		View button = null;

		switch (id) {
			case Buttons.BUTTON_AUDIO:
				button = btnSpeaker;
				break;
			case Buttons.BUTTON_MUTE:
				button = btnMute;
				break;
			case Buttons.BUTTON_RECORD:
				button = btnRecord;
				break;
			default:
				Log.w(TAG, "Invalid button id");
				break;
		}
		return button;
	}

	// ===============================================================================================================================================
	// updateButtonState
	// ===============================================================================================================================================

	public void updateButtonState(ImageButton button, boolean isPressed) {
		// The pressed state shows toggle state. For GLOW and SILVER, un-pressing also runs the
		// release animation so the button looks unpressed.
		button.setPressed(isPressed);
		if (!isPressed &&
				  (mCallTheme == CallTheme.GLOW || mCallTheme == CallTheme.SILVER)) {
			AnimUtils.pressedAnim(button, false);
		}
	}

	/**
	 * Returns whatever drawable the wallpaper image holds, or null before any photo is set.
	 */
	public Drawable getPicture() {
		return mPhoto.getDrawable();
	}

	/**
	 * Angle of a point around the dial centre in degrees, clockwise from straight up, because y is
	 * flipped to grow upward. A point right of centre gives 90, one above gives 0, and one to the
	 * left gives -90. Angles that Function.getQuadrant puts in quadrant 4 are shifted down by 360.
	 */
	private float getAngle(float x, float y, float centerX, float centerY) {
		float angle;

		// These assignments overwrite the deltaX/deltaY fields set at ACTION_DOWN, so after any getAngle
		// call they no longer hold the drag offset.
		deltaX = x - centerX;
		deltaY = centerY - y;
		angle = (float) Math.toDegrees(Math.atan2(deltaX, deltaY));

		switch (Function.getQuadrant(angle)) {
			case 4:
				angle -= 360;
				break;
		}
		return angle;
	}

	/**
	 * When Bluetooth is supported this does nothing, because the speaker button is not used as a
	 * toggle in that mode.
	 */
	private void onAudioButtonClicked() {
		Log.d(TAG, "onAudioButtonClicked: " +
				  CallAudioState.audioRouteToString(getPresenter().getSupportedAudio()));
		if (!isSupported(CallAudioState.ROUTE_BLUETOOTH)) {
			getPresenter().toggleSpeakerphone();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Every event goes to the gesture detector first. onTouch returns true for all of them, so
		// this listener keeps receiving the MOVE and UP events of the gesture.
		mDetector.onTouchEvent(event);

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				hoveredView = null;
				// The id of the view touched at DOWN names the target for the rest of the gesture;
				// UP and MOVE compare against it.
				viewId = v.getId();
				startX = v.getX();
				startY = v.getY();
				deltaX = startX - event.getRawX();
				deltaY = startY - event.getRawY();

				if (v instanceof ImageButton) {
					if (v.isEnabled()) {
						// DARK buttons with a tag show selection while held and clear any pressed
						// state. Other buttons show pressed.
						if (mCallTheme == CallTheme.DARK && v.getTag() != null) {
							if (v.isPressed()) {
								v.setPressed(false);
							}
							v.setSelected(true);
						}
						else {
							v.setPressed(true);
						}
						switch (mCallTheme) {
							case GLOW:
								AnimUtils.pressedAnim(((ImageButton) v), true);
								break;
							case SILVER:
								AnimUtils.pressedAnim(((ImageButton) v), true);
								// For SILVER, startY is replaced by a fixed padding value, so it no
								// longer holds the touch-down y position.
								startY = mContext.getResources().getDimension(R.dimen.item_padding_16);
								break;
						}
					}
				}
				else if (viewId == R.id.dialer_container) { // onTouch smartdialer

					// Children are hit-tested from last to first, so the topmost one under the
					// finger wins, and only enabled ones are taken. Every child is cast to
					// ImageButton, so the dialer may hold only ImageButtons.
					btnGrabbed = null;
					for (int i = vDialer.getChildCount() - 1; i > -1; i--) {
						ImageButton child = (ImageButton) vDialer.getChildAt(i);
						Rect r = new Rect();
						child.getHitRect(r);
						if (r.contains((int) event.getX(), (int) event.getY()) && child.isEnabled()) {
							btnGrabbed = child;
							downAngle = getAngle(event.getX(), event.getY(), vDialerW / 2, vDialerH / 2);
							dialAngle = 0;
							// The stop angle comes from the accept button's x and y position in
							// its parent, measured against the same centre.
							stopAngle = getAngle(btnAccept.getX(), btnAccept.getY(), vDialerW / 2, vDialerH / 2);
							isDialed = false;
							isStopDial = false;
							vDialer.clearAnimation();

							// The accept button blinks as the target, and the hint names the
							// action of the grabbed button.
							btnAccept.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.blink));
							switch (btnGrabbed.getId()) {
								case R.id.endCall_offhook:
									vHintText.setText(R.string.hint_end_call);
									break;
								case R.id.speaker:
									vHintText.setText(R.string.hint_speaker);
									break;
								case R.id.mute:
									vHintText.setText(R.string.hint_mute);
									break;
								case R.id.record:
									vHintText.setText(R.string.hint_record);
									break;
							}

							vHintText.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_from_bottom));
							// Leaves the hit-test loop after the first match, so only one button
							// is grabbed.
							break;
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (v instanceof ImageButton) {

					// GLOW falls through to SILVER, SILVER falls through to DARK
					switch (mCallTheme) {
						case GLOW:
							if (v.getTag() == null || !v.getTag().equals("check")) {
								AnimUtils.pressedAnim(((ImageButton) v), false);
							}
						case SILVER:
							if (v.getTag() == null) {
								AnimUtils.pressedAnim(((ImageButton) v), false);
							}
							v.animate().setDuration(200).x(startX).alpha(1f).start();
						case DARK:
							v.setSelected(false);
							v.setPressed(!v.isPressed());
							break;
					}

					// The action is chosen after the theme switch, because muteClicked gets the
					// inverse of the mute button's pressed state as that switch left it.
					if (viewId == recordId) {
						getPresenter().recordClicked();

					}
					else {
						if (viewId == speakerId) {
							onAudioButtonClicked();
						}
						else {
							if (viewId == muteId) {
								getPresenter().muteClicked(!btnMute.isPressed());
							}
						}
					}

					// Checked apart from the chain above; the button is un-pressed before the call
					// is ended.
					if (viewId == endCallOffhookId) {
						v.setPressed(false);
						mInCallActivity.getCallCardPresenter().endCallClicked();
					}
				}
				else {
					// On release the dial and each button spin back from dialAngle to 0 over 400
					// ms; the buttons use the negated angle, opposite to the dial.
					if (viewId == R.id.dialer_container && btnGrabbed != null) {
						btnAccept.clearAnimation();

						vHintText.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_to_bottom));
						AnimUtils.animate(vDialer, dialAngle, 0, 400);
						AnimUtils.animate(btnEndCall_offhook, -dialAngle, 0, 400);
						AnimUtils.animate(btnSpeaker, -dialAngle, 0, 400);
						AnimUtils.animate(btnMute, -dialAngle, 0, 400);
						AnimUtils.animate(btnRecord, -dialAngle, 0, 400);

						// Only act once the dial has been turned up to the stop position
						if (btnGrabbed != null && !isStopDial) {
							break;
						}

						// These are local R ids, which only the DEFAULT layout uses.
						switch (btnGrabbed.getId()) {
							case R.id.endCall_offhook:
								mInCallActivity.getCallCardPresenter().endCallClicked();
								break;
							case R.id.speaker:
								onAudioButtonClicked();
								break;
							case R.id.mute:
								getPresenter().muteClicked(!btnMute.isPressed());
								break;
							case R.id.record:
								getPresenter().recordClicked();
								break;
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// isDialed is tested against the dialAngle of the previous frame, so latching
				// happens one MOVE event after the angle is reached.
				if (viewId == R.id.dialer_container && btnGrabbed != null) {
					// Once the dial's total angle (touch-down angle plus turned amount) reaches
					// the accept button's angle, isDialed latches true and stays true until the
					// next ACTION_DOWN. For example, with downAngle 30 and stopAngle 120, it latches
					// once dialAngle reaches 90.
					isDialed = (isDialed) ? isDialed : (dialAngle + downAngle >= stopAngle) ? true : isDialed;

					if (!isDialed) {
						previousAngle = dialAngle;
						// dialAngle is the rotation relative to where the finger first landed, so the
						// dial starts at 0 wherever the button was grabbed. previousAngle keeps the
						// previous value so the next frame can animate from it.
						dialAngle = getAngle(event.getX(), event.getY(), vDialerW / 2, vDialerH / 2) - downAngle;

						// The dial only turns forward. A backward move is ignored by keeping the
						// previous angle, so dialAngle never decreases during one drag.
						if (dialAngle >= previousAngle) {
							// A duration of 0 applies the rotation at once, so the dial follows
							// the finger. For example, with downAngle 30 a drag to 75 turns from 0
							// to 45. A later drag back to 60 gives 30, which is below 45, so the
							// dial holds at 45.
							AnimUtils.animate(vDialer, previousAngle, dialAngle, 0);
							AnimUtils.animate(btnEndCall_offhook, -previousAngle, -dialAngle, 0);
							AnimUtils.animate(btnSpeaker, -previousAngle, -dialAngle, 0);
							AnimUtils.animate(btnMute, -previousAngle, -dialAngle, 0);
							AnimUtils.animate(btnRecord, -previousAngle, -dialAngle, 0);
						}
						else {
							dialAngle = previousAngle;
						}
					}
					else {
						// This is the only place isStopDial becomes true, so release fires the
						// grabbed button's action only after a MOVE following the latch.
						isStopDial = true;
					}
				}
				break;
		}
		// Always consumes the event, including for views and actions not handled above.
		return true;
	}
}
