/*
 * Builds and drives the two call screens, incoming and in-call, as FrameLayouts inflated either
 * from the app's own layouts or from a separately installed theme package whose resource ids are
 * matched by name. The constructor must settle the theme, inflater and theme resources before it
 * creates the Screens, because their constructors read mTheme, mInflater and mResources. Each
 * Screen is its own touch listener, and its onTouch keeps drag and dial state in fields of the
 * outer CallScreen shared by both pages. A draggable knob, a sideways button swipe, a rotary dial
 * and plain taps become calls on the CallPresenter singleton. An optional fling detector adds
 * whole-screen gestures, and getAngle supplies the dial angles.
 */
package com.valvania.peekpics.phonecompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.helper.AnimUtils;
import com.valvania.peekpics.helper.CallTheme;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.MyFactory;
import com.valvania.peekpics.helper.MyImageView;
import com.valvania.peekpics.helper.MySettings;
import com.valvania.peekpics.helper.VibrateAnimation;
import com.valvania.peekpics.peekPICsApp;

public class CallScreen {
	private LayoutInflater mInflater;

	/**
	 * mIncoming is built only when the constructor gets page 0 and is null otherwise; mOffhook is
	 * built on every construction, and both share this object's touch fields.
	 */
	Screen mIncoming, mOffhook;

	TextView idText;
	TextView vIncomingTitle;
	TextView vOffhookTitle;

	private Context mContext;
	private Context mThemeContext;

	/**
	 * Singleton presenter that receives every end, answer, mute, speaker and record action from
	 * this class.
	 */
	private CallPresenter mPresenter;

	private MySettings mSettings;

	/**
	 * Dial button found under the finger on ACTION_DOWN, or null; the move and up steps act on the
	 * dial only while it is set.
	 */
	private ImageButton btnGrabbed;

	private Resources mResources;

	private String mPackName;

	/**
	 * Offset from the raw touch point to the view's position, taken on ACTION_DOWN so that a
	 * dragged view keeps its grab point: its new position is the raw coordinate plus this delta.
	 * getAngle also overwrites both fields.
	 */
	private float deltaX, deltaY;

	/**
	 * View position at ACTION_DOWN, used to put the knob or a swiped button back on release.
	 */
	private float startX, startY;

	/**
	 * While true, onTouch ignores every event but still returns true, so touches are consumed and
	 * do nothing.
	 */
	public boolean isBlock = false;

	/**
	 * Starts as settings.gui and is cleared by an upward fling; onTouch feeds the detector only
	 * while this is true, and mDetector exists whenever settings.gui was set, so the detector is
	 * never null when used.
	 */
	private boolean gui = false;

	private GestureDetectorCompat mDetector;

	/**
	 * Fling thresholds for MyGestureListener: distances in pixels, velocity in pixels per second
	 * as GestureDetector reports it.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 200;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	/**
	 * Dial angles in degrees from getAngle: downAngle at touch down, dialAngle the forward turn
	 * since then, previousAngle the turn at the prior move.
	 */
	private float downAngle;
	private float dialAngle;
	private float previousAngle;

	private float stopAngle;

	/**
	 * Id of the view that got ACTION_DOWN; the move and up steps branch on it rather than on the
	 * view passed in.
	 */
	private int viewId;
	private boolean isDialed;
	private boolean isStopDial;

	/**
	 * Dial container size from its layout params, read once in the offhook constructor; half of
	 * each gives the dial centre passed to getAngle.
	 */
	private int vDialerW;
	private int vDialerH;

	/**
	 * Handler bound to the looper of the thread that builds this object; startRipple posts through
	 * it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * vHovered is the view a release will act on, either an enlarged end or answer icon during a
	 * knob drag or a SILVER button swiped far enough; isBtnChanged records that the icon in
	 * vHovered is scaled up.
	 */
	private View vHovered = null;
	private boolean isBtnChanged = false;

	private AccelerateDecelerateInterpolator interpol = new AccelerateDecelerateInterpolator();

	// INTEGERS REFERENCE FOR REMOTE THEME

	private int recordId;

	/**
	 * The remote ids are filled only by the non-default theme constructors and stay 0 in DEFAULT;
	 * onTouch compares viewId with them.
	 */
	private int speakerId;

	private int endCallId;

	private int muteId;

	private int answerCallId;

	private int endCallOffhookId;

	/**
	 * The constructor may reset this to DEFAULT, and both Screen constructors switch on it, so it
	 * must be settled before they run.
	 */
	CallTheme mTheme;

	/**
	 * For currentPage 0 both pages are built, for any other value only the offhook page; the
	 * inflater and its factory must be ready before either Screen is created.
	 */
	public CallScreen(Context context, int currentPage, MySettings settings, CallTheme theme) {
		mPresenter = CallPresenter.getInstance();
		mContext = context;
		mSettings = settings;
		mTheme = theme;
		gui = settings.gui;
		switch (theme) {
			case DEFAULT:
				// The default theme inflates from the app's own package; cloning gives an inflater
				// of its own, on which the factory below is set.
				mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mInflater = mInflater.cloneInContext(mContext);
				break;

			default:
				// Theme packages are named by appending the theme's suffix to this app's package
				// name.
				mPackName = mContext.getPackageName() + theme.mPackName;
				try {
					// The package context gives access to the theme's resources and layouts, which
					// the remote Screen paths inflate.
					mThemeContext = mContext.createPackageContext(mPackName, Context.CONTEXT_IGNORE_SECURITY);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// A missing theme package leaves mThemeContext null, so the code falls back to the
				// default theme rather than inflating with no resources.
				if (mThemeContext != null) {
					mResources = mThemeContext.getResources();
					mInflater = LayoutInflater.from(mThemeContext);
					mInflater = mInflater.cloneInContext(mThemeContext);
				}
				else {
					switchToDefaultTheme();
				}
				break;
		}

		// Installs MyFactory unless one is already set; its argument is true when long_names is 0.
		LayoutInflater.Factory factory = mInflater.getFactory();
		if (factory != null) {
			if (!(factory instanceof MyFactory)) {
				LayoutInflaterCompat.setFactory(mInflater, new MyFactory(mSettings.long_names == 0));
			}
		}
		else {
			LayoutInflaterCompat.setFactory(mInflater, new MyFactory(mSettings.long_names == 0));
		}
		// Without settings.gui no detector is made, and onTouch then never touches mDetector
		// because gui is false too.
		if (settings.gui) {
			mDetector = new GestureDetectorCompat(mContext, new MyGestureListener());
		}
		if (currentPage == 0) {
			mIncoming = new Screen(mContext, settings.direction);
		}
		mOffhook = new Screen(mContext);
	}

	/**
	 * Maps an id from this app's R class to the theme package by name: R.id.speaker becomes the
	 * entry "speaker" of type "id" looked up in mPackName, and getIdentifier gives 0 when the
	 * theme has no such entry. It needs mResources, which is set only for a non-default theme with
	 * a found package.
	 */
	private int getRemoteId(int resId) {
		String name = mContext.getResources().getResourceEntryName(resId);
		String type = mContext.getResources().getResourceTypeName(resId);
		return mResources.getIdentifier(name, type, mPackName);
	}

	/**
	 * Saves DEFAULT as the chosen theme with a synchronous commit and switches this instance to
	 * it, so the Screens built next inflate from the app's own layouts.
	 */
	private void switchToDefaultTheme() {
		SharedPreferences.Editor editor = peekPICsApp.getInstance().getPreferences().edit();
		editor.putString("my_theme_id", CallTheme.DEFAULT.mThemeId);
		editor.commit();
		mTheme = CallTheme.DEFAULT;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * One FrameLayout per call page: the one-argument constructor inflates the offhook page and
	 * the two-argument one the incoming page, and each instance leaves the other page's fields
	 * null. Its onTouch reaches the other page through mIncoming and mOffhook.
	 */
	public class Screen extends FrameLayout implements View.OnTouchListener {

		private ViewGroup vOffhookScreen;

		public ViewGroup oParent;

		private Animation mPulse;

		public ImageView oWallpaper;

		public Chronometer vCallTime;

		public ImageView oProfilePic;

		public TextView oText;

		public TextView vOffhookTitle;

		public ImageButton btnMute, btnSpeaker, btnRecord;

		public ImageButton oHide;

		public ViewGroup oTopContainer, oBottomContainer;

		private ImageButton btnEndCall_offhook;

		public ViewGroup vDialerContainer;

		private ViewGroup vDialer;

		private TextView vHintText;

		private ImageButton btnAccept;

		private Animation mSlideFromBottom;

		private ViewGroup vIncomingScreen;

		public ViewGroup iParent;

		public ImageView iWallpaper;

		public ImageView iProfilePic;

		public TextView iText;

		public TextView vIncomingTitle;

		public ViewGroup iBottomContainer;

		public View btnEndCall, btnAnswerCall;

		public ImageButton iHide;

		public ViewGroup iTopContainer;

		public View knob;

		private Animation mSlideLeft;

		private Animation mSlideRight;

		private Animation mSlideBottom;

		private View iconEnd;

		private View iconAnswer;

		private MyImageView rippleAnim;

		private VibrateAnimation mVibrate;

		public ViewGroup mContactId;

		public TextView mContactIdName;

		private ValueAnimator rippleAnimator;

		/**
		 * Runs after the contact card is first laid out, so the saved Y offset and the
		 * VibrateAnimation apply to a view that already has its layout position; it removes itself
		 * first so it runs only once.
		 */
		private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mContactId.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// A stored top of exactly 16.0F keeps the card where the layout put it.
				if (mSettings.top != 16.0F) {
					mContactId.setY(mSettings.top);
				}
				mVibrate = new VibrateAnimation(mContext);
				mVibrate.init(mContactId);
			}
		};

		/**
		 * In DEFAULT the offhook buttons sit on a rotary dial handled through the dial container;
		 * in other themes each button gets this listener directly and the dial views stay null.
		 */
		public Screen(Context context) {
			super(context);

			HorizontalScrollView scroll;
			switch (mTheme) {
				case DEFAULT: {
					// attachToRoot is true, so the returned root is this Screen and lookups search
					// the whole inflated tree.
					vOffhookScreen = (ViewGroup) mInflater.inflate(R.layout.offhook_call_screen, this, true);
					oParent = (ViewGroup) vOffhookScreen.findViewById(android.R.id.content);
					oWallpaper = (ImageView) vOffhookScreen.findViewById(R.id.offhook_screen_wallpaper);
					vCallTime = (Chronometer) vOffhookScreen.findViewById(R.id.call_time);
					oProfilePic = (ImageView) vOffhookScreen.findViewById(R.id.offhook_profilePic);
					scroll = (HorizontalScrollView) vOffhookScreen.findViewById(R.id.scroll);
					oText = (TextView) vOffhookScreen.findViewById(R.id.offhookText);
					vOffhookTitle = (TextView) vOffhookScreen.findViewById(R.id.offhookTitle);
					btnEndCall_offhook = (ImageButton) vOffhookScreen.findViewById(R.id.endCall_offhook);
					btnSpeaker = (ImageButton) vOffhookScreen.findViewById(R.id.speaker);
					btnMute = (ImageButton) vOffhookScreen.findViewById(R.id.mute);
					// Mute starts disabled: the dial search skips disabled buttons and ACTION_DOWN
					// leaves a disabled button unpressed.
					btnMute.setEnabled(false);
					btnRecord = (ImageButton) vOffhookScreen.findViewById(R.id.record);
					oHide = (ImageButton) vOffhookScreen.findViewById(R.id.hide);

					vDialerContainer = (ViewGroup) vOffhookScreen.findViewById(R.id.dialer_container);
					vDialerContainer.setOnTouchListener(this);

					// The layout params size is read because the container has not been measured
					// yet at construction.
					vDialerW = vDialerContainer.getLayoutParams().width;
					vDialerH = vDialerContainer.getLayoutParams().height;

					vDialer = (ViewGroup) vOffhookScreen.findViewById(R.id.dialer);
					vHintText = (TextView) vOffhookScreen.findViewById(R.id.offhook_hint_text);
					btnAccept = (ImageButton) vOffhookScreen.findViewById(R.id.accept);

					mSlideFromBottom = AnimationUtils.loadAnimation(mContext, R.anim.slide_from_bottom);
				}
				break;

				default: {

					// The theme layout comes as an XML parser from the theme's resources, and ids
					// inside it are the theme's own, hence getRemoteId on every lookup.
					vOffhookScreen = (ViewGroup) mInflater.inflate(
							mResources.getLayout(getRemoteId(R.layout.offhook_call_screen)), this, true);
					oParent = (ViewGroup) vOffhookScreen.findViewById(android.R.id.content);
					oWallpaper = (ImageView) vOffhookScreen.findViewById(getRemoteId(R.id.offhook_screen_wallpaper));
					vCallTime = (Chronometer) vOffhookScreen.findViewById(getRemoteId(R.id.call_time));
					oProfilePic = (ImageView) vOffhookScreen.findViewById(getRemoteId(R.id.offhook_profilePic));
					scroll = (HorizontalScrollView) vOffhookScreen.findViewById(getRemoteId(R.id.scroll));
					oText = (TextView) vOffhookScreen.findViewById(getRemoteId(R.id.offhookText));
					vOffhookTitle = (TextView) vOffhookScreen.findViewById(getRemoteId(R.id.offhookTitle));
					// These ids are kept in fields because onTouch compares the touched view's id
					// with them.
					endCallOffhookId = getRemoteId(R.id.endCall_offhook);
					btnEndCall_offhook = (ImageButton) vOffhookScreen.findViewById(endCallOffhookId);
					speakerId = getRemoteId(R.id.speaker);
					btnSpeaker = (ImageButton) vOffhookScreen.findViewById(speakerId);
					muteId = getRemoteId(R.id.mute);
					btnMute = (ImageButton) vOffhookScreen.findViewById(muteId);
					btnMute.setEnabled(false);
					oHide = (ImageButton) vOffhookScreen.findViewById(getRemoteId(R.id.hide));
					// The containers have no id in this app's R, so they are looked up by literal
					// name; in DEFAULT they stay null.
					oTopContainer = (ViewGroup) vOffhookScreen.findViewById(mResources.getIdentifier("offhook_TopContainer", "id",
							mPackName));
					oBottomContainer = (ViewGroup) vOffhookScreen.findViewById(mResources.getIdentifier("offhook_BottomContainer", "id",
							mPackName));

					btnEndCall_offhook.setOnTouchListener(this);
					btnSpeaker.setOnTouchListener(this);
					btnMute.setOnTouchListener(this);
					// Only DARK looks up a record button; other non-default themes leave btnRecord
					// null.
					switch (mTheme) {
						case DARK:
							recordId = getRemoteId(R.id.record);
							btnRecord = (ImageButton) vOffhookScreen.findViewById(recordId);
							btnRecord.setOnTouchListener(this);
							break;
						case SILVER:
						case GLOW:
							Function.hideActive(btnMute);
							Function.hideActive(btnEndCall_offhook);
							Function.hideActive(btnSpeaker);
							Function.hideActive(oHide);
							break;
						default:
							break;
					}
				}
				break;
			}

			// The page root also reports touches, so a tap on empty space still runs the common
			// steps of onTouch, such as closing a second call, feeding the fling detector and
			// shaking the knob.
			vOffhookScreen.setOnTouchListener(this);

			if (mPulse == null) {
				mPulse = AnimationUtils.loadAnimation(mContext, R.anim.blink);
			}
			// With long_names set, the caller text moves from its layout parent into the
			// horizontal scroll view.
			if (mSettings.long_names != 0) {
				ViewGroup parent = (ViewGroup) oText.getParent();
				parent.removeView(oText);
				scroll.addView(oText);
			}
		}

		/**
		 * direction true mirrors the end and answer buttons left to right.
		 */
		public Screen(Context context, boolean direction) {
			super(context);

			HorizontalScrollView scroll;
			switch (mTheme) {
				case DEFAULT: {
					vIncomingScreen = (ViewGroup) mInflater.inflate(R.layout.incoming_call_screen, this, true);
					iParent = (ViewGroup) vIncomingScreen.findViewById(android.R.id.content);
					iWallpaper = (ImageView) vIncomingScreen.findViewById(R.id.incoming_screen_wallpaper);
					iProfilePic = (ImageView) vIncomingScreen.findViewById(R.id.profilePic);
					scroll = (HorizontalScrollView) vIncomingScreen.findViewById(R.id.scroll);
					iText = (TextView) vIncomingScreen.findViewById(R.id.incomingText);
					vIncomingTitle = (TextView) vIncomingScreen.findViewById(R.id.incomingTitle);
					iBottomContainer = (ViewGroup) vIncomingScreen.findViewById(R.id.incoming_BottomContainer);
					btnEndCall = vIncomingScreen.findViewById(R.id.endCall);
					btnAnswerCall = vIncomingScreen.findViewById(R.id.answerCall);
					iHide = (ImageButton) vIncomingScreen.findViewById(R.id.hide);
					vIncomingScreen.setOnTouchListener(this);
					knob = vIncomingScreen.findViewById(R.id.knob);
					knob.setOnTouchListener(this);

					mSlideLeft = AnimationUtils.loadAnimation(mContext, R.anim.slide_left);
					mSlideRight = AnimationUtils.loadAnimation(mContext, R.anim.slide_right);
					mSlideBottom = AnimationUtils.loadAnimation(mContext, R.anim.slide_bottom);
					// The knob's slide-in ends by starting the ripple, so the ripple begins only
					// after startAnim plays that slide.
					mSlideBottom.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							rippleAnimator.start();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});

					iconEnd = vIncomingScreen.findViewById(R.id.endCall_icon);
					iconAnswer = vIncomingScreen.findViewById(R.id.answerCall_icon);
					rippleAnim = (MyImageView) vIncomingScreen.findViewById(R.id.rippleAnim);

					DisplayMetrics metrics = getResources().getDisplayMetrics();
					int width = metrics.widthPixels;
					float density = metrics.density;
					// Ripple geometry in pixels: full screen width, half the bottom area height,
					// and the border width as gap.
					int height = (int) getResources().getDimension(R.dimen.bottom_height) / 2;
					int gap = (int) getResources().getDimension(R.dimen.border_width);

					rippleAnim.init(gap, width, height, density);

					// Feeds values from 1 to 255 into the ripple view once every 1.5 s, repeating
					// until cancelled.
					rippleAnimator = ObjectAnimator.ofInt(1, 255);
					rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator valueAnimator) {
							int value = (Integer) valueAnimator.getAnimatedValue();
							rippleAnim.setAttrs(value);
							rippleAnim.invalidate();
						}
					});
					// A cancel calls end(), which jumps the animator to its final value and stops
					// the repeats; grabbing the knob cancels it and startRipple starts it again.
					rippleAnimator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationCancel(Animator animation) {
							animation.end();
						}
					});
					rippleAnimator.setRepeatCount(ValueAnimator.INFINITE);
					rippleAnimator.setDuration(1500L);
				}
				break;

				default: {
					vIncomingScreen = (ViewGroup) mInflater.inflate(mResources.getLayout(getRemoteId(R.layout.incoming_call_screen)),
							this, true);
					iParent = (ViewGroup) vIncomingScreen.findViewById(android.R.id.content);
					iWallpaper = (ImageView) vIncomingScreen.findViewById(getRemoteId(R.id.incoming_screen_wallpaper));
					iProfilePic = (ImageView) vIncomingScreen.findViewById(getRemoteId(R.id.profilePic));
					scroll = (HorizontalScrollView) vIncomingScreen.findViewById(getRemoteId(R.id.scroll));
					iText = (TextView) vIncomingScreen.findViewById(getRemoteId(R.id.incomingText));
					vIncomingTitle = (TextView) vIncomingScreen.findViewById(getRemoteId(R.id.incomingTitle));
					iBottomContainer = (ViewGroup) vIncomingScreen.findViewById(getRemoteId(R.id.incoming_BottomContainer));
					endCallId = getRemoteId(R.id.endCall);
					btnEndCall = vIncomingScreen.findViewById(endCallId);
					answerCallId = getRemoteId(R.id.answerCall);
					btnAnswerCall = vIncomingScreen.findViewById(answerCallId);
					iHide = (ImageButton) vIncomingScreen.findViewById(getRemoteId(R.id.hide));
					iTopContainer = (ViewGroup) vIncomingScreen.findViewById(mResources.getIdentifier("incoming_TopContainer", "id",
							mPackName));

					// Theme buttons take touches directly; this path sets no knob or ripple, so
					// those fields stay null.
					btnEndCall.setOnTouchListener(this);
					btnAnswerCall.setOnTouchListener(this);

					// GLOW falls through into SILVER, so iHide is passed to Function.hideActive
					// twice.
					switch (mTheme) {
						case DARK:
							break;
						case GLOW:
							Function.hideActive((ImageButton) btnEndCall);
							Function.hideActive((ImageButton) btnAnswerCall);
							Function.hideActive(iHide);
							// falls through
						case SILVER:
							Function.hideActive(iHide);
							break;
						default:
							break;
					}
				}
				break;
			}

			// End moves to the right edge and answer to the left, and each swaps its start and end
			// margins; an end button with start 24 and end 0 ends with start 0 and end 24. Both
			// buttons need RelativeLayout params.
			if (direction) {
				RelativeLayout.LayoutParams paramsE = (RelativeLayout.LayoutParams) btnEndCall.getLayoutParams();
				paramsE.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				paramsE.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				int startMX = MarginLayoutParamsCompat.getMarginStart(paramsE);
				int endMX = MarginLayoutParamsCompat.getMarginEnd(paramsE);
				MarginLayoutParamsCompat.setMarginStart(paramsE, endMX);
				MarginLayoutParamsCompat.setMarginEnd(paramsE, startMX);
				btnEndCall.setLayoutParams(paramsE);

				RelativeLayout.LayoutParams paramsA = (RelativeLayout.LayoutParams) btnAnswerCall.getLayoutParams();
				paramsA.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				paramsA.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				startMX = MarginLayoutParamsCompat.getMarginStart(paramsA);
				endMX = MarginLayoutParamsCompat.getMarginEnd(paramsA);
				MarginLayoutParamsCompat.setMarginStart(paramsA, endMX);
				MarginLayoutParamsCompat.setMarginEnd(paramsA, startMX);
				btnAnswerCall.setLayoutParams(paramsA);

				// The mirrored knob drawable is set only for DEFAULT, the only theme with a knob.
				if (mTheme == CallTheme.DEFAULT) {
					knob.setBackgroundResource(R.drawable.knob_revert);
				}
			}

			vIncomingScreen.setOnTouchListener(this);

			// The contact card is added only when both gui and contact_id are set; otherwise
			// mVibrate stays null.
			if (mSettings.gui && mSettings.contact_id) {
				bindContactId();
			}

			mPulse = AnimationUtils.loadAnimation(mContext, R.anim.blink);

			if (mSettings.long_names != 0) {
				ViewGroup parent = (ViewGroup) iText.getParent();
				parent.removeView(iText);
				scroll.addView(iText);
			}
		}

		/**
		 * Stops the contact card's vibration when one was set up, then starts the incoming
		 * entrance animations.
		 */
		public void onShowUi() {
			if (mVibrate != null) {
				mVibrate.stopVibrate();
			}
			startAnim();
		}

		/**
		 * It reads incoming-page fields, so it works only on the incoming Screen. In DEFAULT the
		 * end and answer slide directions swap with settings.direction to match the mirrored
		 * layout.
		 */
		public void startAnim() {
			switch (mTheme) {
				case DEFAULT:
					vIncomingTitle.startAnimation(mPulse);
					knob.startAnimation(mSlideBottom);
					btnEndCall.startAnimation(mSettings.direction ? mSlideRight : mSlideLeft);
					btnAnswerCall.startAnimation(mSettings.direction ? mSlideLeft : mSlideRight);
					break;
				case GLOW:
					AnimUtils.textGlowAnim(mContext, vIncomingTitle);
					break;
				default:
					vIncomingTitle.startAnimation(mPulse);
					break;
			}
		}

		public VibrateAnimation getVibrate() {
			return mVibrate;
		}

		/**
		 * Uses the system inflater, not the theme inflater, so the card comes from this app's
		 * layouts without MyFactory. The parent is passed only for layout params, and adding the
		 * card last makes it draw above the page.
		 */
		private void bindContactId() {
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

		/**
		 * Shared handler for every view a Screen registers: ACTION_DOWN records what was touched
		 * and where, ACTION_MOVE drags the knob, swipes a SILVER button or turns the dial, and
		 * ACTION_UP acts on vHovered, a tapped button or a finished dial turn. It always returns
		 * true, so the views' own touch handling never runs and pressed and selected states change
		 * only here.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (!isBlock) {

				// Any touch while a second call is active closes that call first.
				if (mPresenter.is2ndActive) {
					mPresenter.close2ndCall();
				}

				if (gui) {
					mDetector.onTouchEvent(event);
				}

				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:

						vHovered = null;

						// Later steps compare this id, so every check in the move and up steps
						// refers to the view first touched.
						viewId = v.getId();

						startX = v.getX();
						startY = v.getY();
						deltaX = startX - event.getRawX();
						deltaY = startY - event.getRawY();

						// Buttons leave the switch here, before the knob and dial steps; a
						// disabled one leaves before any state change.
						if (v instanceof ImageButton) {
							if (!v.isEnabled()) {
								break;
							}

							// In DARK a tagged button shows selected while held instead of
							// pressed; ACTION_UP clears selected again.
							if (mTheme == CallTheme.DARK && v.getTag() != null) {
								if (v.isPressed()) {
									v.setPressed(false);
								}
								v.setSelected(true);
							}
							else {
								v.setPressed(true);
							}
							switch (mTheme) {
								case GLOW:
									AnimUtils.pressedAnim((ImageButton) v, true);
									break;
								case SILVER:
									if (viewId != endCallId && viewId != answerCallId) {
										AnimUtils.pressedAnim((ImageButton) v, true);
									}
									// In the SILVER theme startY is reused to hold a padding in pixels
									// rather than the start Y. The swipe in ACTION_MOVE reads it
									// that way, and the release restores only X.
									startY = mContext.getResources().getDimension(R.dimen.item_padding_16);
									break;

								default:
									break;
							}
							break;
						}

						// Grabbing the knob ends the ripple and fades the knob out over 200 ms;
						// any other down, when an incoming page exists, shakes the knob instead.
						if (viewId == R.id.knob) {
							mIncoming.rippleAnimator.cancel();
							v.animate().setDuration(200).alpha(0).start();
						}
						else if (mIncoming != null) {
							if (mIncoming.knob != null) {
								mIncoming.knob.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.vibro));
							}
						}

						if (viewId == R.id.dialer_container) {
							btnGrabbed = null;
							// Children are searched from last to first, since later children draw
							// on top, and the first enabled button whose hit rectangle holds the
							// point is grabbed.
							for (int i = mOffhook.vDialer.getChildCount() - 1; i > -1; i--) {
								ImageButton item = (ImageButton) mOffhook.vDialer.getChildAt(i);
								Rect bounds = new Rect();
								item.getHitRect(bounds);
								if (bounds.contains((int) event.getX(), (int) event.getY())) {
									if (item.isEnabled()) {
										btnGrabbed = item;
										break;
									}
								}
							}

							if (btnGrabbed != null) {
								// downAngle is where the finger first touched, so dialAngle starts at 0
								// and counts only the turn made since then. stopAngle is the
								// accept button's angle around the same centre.
								downAngle = getAngle(event.getX(), event.getY(), vDialerW / 2, vDialerH / 2);
								dialAngle = 0;
								stopAngle = getAngle(mOffhook.btnAccept.getX(), mOffhook.btnAccept.getY(), vDialerW / 2, vDialerH / 2);
								isDialed = false;
								isStopDial = false;
								mOffhook.vDialer.clearAnimation();
								// While a button is held the accept button pulses, and the hint
								// text names the action the dial will trigger.
								mOffhook.btnAccept.startAnimation(mPulse);
								switch (btnGrabbed.getId()) {
									case R.id.endCall_offhook:
										mOffhook.vHintText.setText(R.string.hint_end_call);
										break;

									case R.id.mute:
										mOffhook.vHintText.setText(R.string.hint_mute);
										break;

									case R.id.speaker:
										mOffhook.vHintText.setText(R.string.hint_speaker);
										break;

									case R.id.record:
										mOffhook.vHintText.setText(R.string.hint_record);
										break;

									default:
										break;
								}
								mOffhook.vHintText.startAnimation(mSlideFromBottom);
							}
						}

						break;

					case MotionEvent.ACTION_MOVE:

						// Moves on a page root are ignored.
						if (v instanceof Screen) {
							break;
						}

						if (v instanceof ImageButton) {
							switch (mTheme) {
								case SILVER:
									if (viewId == endCallId || viewId == answerCallId) {

										// Only the horizontal position follows the finger. With
										// parent width 800 and padding 16, swipe is (800 - 32) / 2
										// = 384, the middle of the padded row.
										float x = event.getRawX() + deltaX;
										int w = ((View) v.getParent()).getWidth();

										float swipe = Math.abs((w - 2 * startY) / 2);

										boolean toLeft = false;
										// A button starting right of the middle has its bound cut
										// by half its width, so with width 64 it may move left to
										// 352. A button at or left of the middle (toLeft) moves
										// right up to 384, and its divisor is cut afterwards.
										if (startX > swipe) {
											swipe -= v.getWidth() / 2;
										}
										else {
											toLeft = true;
										}

										// Moves outside the range between the start and the bound
										// are dropped, leaving the button where it last was.
										if ((toLeft && startX < x && x <= swipe) || (!toLeft && startX > x && x >= swipe)) {

											if (startX < swipe) {
												swipe -= v.getWidth() / 2;
											}

											// Alpha falls with the distance moved. At 0.1 or below
											// the button becomes vHovered, and ACTION_UP acts on it.
											// Example: with swipe reduced to 352, a move of 317 px
											// gives about 0.1.
											float alpha = 1 - Math.abs(startX - x) / swipe;

											v.animate().setDuration(0).x(x).alpha(alpha).start();
											vHovered = alpha <= 0.1f ? v : null;
										}

									}
									break;

								default:
									break;
							}
						}

						if (viewId == R.id.knob) {

							// The knob follows the finger at the offset taken on ACTION_DOWN.
							float x = event.getRawX() + deltaX;
							float y = event.getRawY() + deltaY;
							v.animate().setDuration(0).x(x).y(y).start();

							boolean hovered = false;
							// Hover is tested with the knob's new bounds, not the touch point, and
							// end is checked before answer.
							RectF r = new RectF(x, y, x + v.getWidth(), y + v.getHeight());

							hovered = Function.isHovered(mIncoming.btnEndCall, r);
							if (!isBtnChanged) {
								vHovered = hovered ? mIncoming.iconEnd : null;
							}

							if (!hovered) {
								hovered = Function.isHovered(mIncoming.btnAnswerCall, r);
								if (!isBtnChanged) {
									vHovered = hovered ? mIncoming.iconAnswer : null;
								}
							}

							// isBtnChanged means an icon is enlarged, and vHovered then stays pointed at
							// it so it can be shrunk back. A new gesture starts with vHovered null, so a
							// flag left over from the previous gesture is dropped here.
							if ((vHovered == null) && isBtnChanged) {
								isBtnChanged = false;
								hovered = isBtnChanged;
							}

							// The hovered icon doubles in size over 100 ms and returns to normal
							// size when the knob leaves it.
							if (hovered && !isBtnChanged) {
								vHovered.animate().setInterpolator(interpol).setDuration(100).scaleX(2).scaleY(2).start();
								isBtnChanged = true;
							}
							else if (!hovered && isBtnChanged) {
								vHovered.animate().setInterpolator(interpol).setDuration(100).scaleX(1).scaleY(1).start();
								isBtnChanged = false;
								vHovered = null;
							}
						}

						if (viewId == R.id.dialer_container && btnGrabbed != null) {
							// isDialed latches once the previous move's angle plus the start angle
							// reaches stopAngle, and only ACTION_DOWN clears it. Because it reads
							// dialAngle from the previous move, at least one more move after crossing
							// the stop is needed before isStopDial is set and the action can fire.
							isDialed = ((dialAngle + downAngle) >= stopAngle) ? true : isDialed;
							if (!isDialed) {
								previousAngle = dialAngle;
								// The angle is relative to where the finger went down, so the
								// first move gives a small turn.
								dialAngle = getAngle(event.getX(), event.getY(), vDialerW / 2, vDialerH / 2) - downAngle;
								// The dial only turns forward. A move that would lower the angle
								// restores dialAngle and leaves the views in place. The buttons turn
								// by the negated angle, so their icons keep their orientation
								// while the dial spins.
								if (dialAngle >= previousAngle) {
									AnimUtils.animate(mOffhook.vDialer, previousAngle, dialAngle, 0);
									AnimUtils.animate(mOffhook.btnEndCall_offhook, -previousAngle, -dialAngle, 0);
									AnimUtils.animate(mOffhook.btnSpeaker, -previousAngle, -dialAngle, 0);
									AnimUtils.animate(mOffhook.btnMute, -previousAngle, -dialAngle, 0);
									AnimUtils.animate(mOffhook.btnRecord, -previousAngle, -dialAngle, 0);
								}
								else {
									dialAngle = previousAngle;
								}
							}
							else {
								isStopDial = true;
							}
						}

						break;

					case MotionEvent.ACTION_UP:

						// Releases from a page root do nothing.
						if (v instanceof Screen) {
							break;
						}

						// A knob dropped on an enlarged icon, or a SILVER button swiped far
						// enough, ends the call when the hovered id is an end id and answers it
						// otherwise.
						if (vHovered != null) {
							int id = vHovered.getId();
							if (id == R.id.endCall_icon || id == endCallId) {
								mPresenter.endCall(mContext);
							}
							else {
								mPresenter.answerCall(mContext);
							}
						}

						if (v instanceof ImageButton) {
							switch (mTheme) {
								// GLOW runs its own step and then SILVER's and DARK's, and SILVER
								// runs its own and DARK's. GLOW and SILVER slide the button back
								// to startX at full alpha, and all three clear selected and flip
								// pressed, so an untagged button pressed on down is released.
								case GLOW:
									if (v.getTag() == null || !v.getTag().equals("check")) {
										AnimUtils.pressedAnim((ImageButton) v, false);
									}
									// falls through
								case SILVER:
									if (v.getTag() == null && mPresenter.mCurrPage == 1) {
										AnimUtils.pressedAnim((ImageButton) v, false);
									}
									v.animate().setDuration(200).x(startX).alpha(1).start();
									// falls through
								case DARK:
									v.setSelected(false);
									v.setPressed(!v.isPressed());
									break;

								default:
									break;
							}

							// These toggles run on every release of the record, speaker or mute
							// button, wherever the finger is lifted.
							if (viewId == recordId) {
								mPresenter.startRecord(mContext);
							}
							else if (viewId == speakerId) {
								mPresenter.switchSpeaker(mOffhook.btnSpeaker);

							}
							else if (viewId == muteId) {
								mPresenter.switchMute(mOffhook.btnMute, false);
							}

							// On the incoming page the silver theme ends or answers by swiping
							if (mTheme == CallTheme.SILVER && mPresenter.mCurrPage == 0) {
								break;
							}

							// Only the end and answer buttons are left here: the release clears
							// the pressed state and then ends or answers the call.
							if (viewId == endCallId || viewId == endCallOffhookId) {
								v.setPressed(false);
								mPresenter.endCall(mContext);
								break;
							}

							if (viewId == answerCallId) {
								v.setPressed(false);
								mPresenter.answerCall(mContext);
							}
							break;
						}

						// A knob dropped away from both icons snaps back to its start position,
						// fades in over 200 ms and restarts the ripple after the same delay.
						if (viewId == R.id.knob && vHovered == null) {
							v.animate().setDuration(0).setInterpolator(new DecelerateInterpolator()).x(startX).y(startY).start();
							v.animate().setDuration(200).setInterpolator(new DecelerateInterpolator()).alpha(1).start();
							startRipple(200);
						}

						// Every dial release turns the dial and its buttons back to 0 over 400 ms;
						// the grabbed button's action runs only when the turn reached the stop.
						if (viewId == R.id.dialer_container && btnGrabbed != null) {
							mOffhook.btnAccept.clearAnimation();
							mOffhook.vHintText.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_to_bottom));
							AnimUtils.animate(mOffhook.vDialer, dialAngle, 0, 400);
							AnimUtils.animate(mOffhook.btnEndCall_offhook, -dialAngle, 0, 400);
							AnimUtils.animate(mOffhook.btnSpeaker, -dialAngle, 0, 400);
							AnimUtils.animate(mOffhook.btnMute, -dialAngle, 0, 400);
							AnimUtils.animate(mOffhook.btnRecord, -dialAngle, 0, 400);
							if (btnGrabbed != null) {
								if (!isStopDial) {
									break;
								}
							}
							switch (btnGrabbed.getId()) {
								case R.id.endCall_offhook:
									mPresenter.endCall(mContext);
									break;

								case R.id.mute:
									mPresenter.switchMute(mOffhook.btnMute, false);
									break;

								case R.id.speaker:
									mPresenter.switchSpeaker(mOffhook.btnSpeaker);
									break;

								case R.id.record:
									mPresenter.startRecord(mContext);
									break;

								default:
									break;
							}
						}

						break;
				}
			}

			return true;
		}

		/**
		 * Shows the call time and counts from now; calling it again restarts the count.
		 */
		public void startTimer() {
			vCallTime.setVisibility(VISIBLE);
			vCallTime.setBase(SystemClock.elapsedRealtime());
			vCallTime.start();
		}

		/**
		 * Only a visible timer is stopped and hidden, so a second call does nothing.
		 */
		public void stopTimer() {
			if (vCallTime.getVisibility() == VISIBLE) {
				vCallTime.stop();
				vCallTime.setVisibility(INVISIBLE);
			}
		}
	}

	/**
	 * Whole-screen fling gestures, fed from onTouch while gui is true. Vertical flings reveal the
	 * page or hide the window; horizontal ones end or answer the call, with sides set by
	 * settings.direction.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean isAct = false;
			// A fling from (500, 900) to (520, 700) at -1200 px/s passes: speed is over 300,
			// sideways drift 20 is under 200, and the 200 px rise is over 120.
			if (Math.abs(velocityY) >= SWIPE_THRESHOLD_VELOCITY && Math.abs(e1.getX() - e2.getX()) <= SWIPE_MAX_OFF_PATH) {
				if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) {
					isAct = true;
					// Clearing gui stops onTouch from feeding the detector, so after an upward
					// fling only direct touches work. On the incoming page both page roots are
					// shown and the incoming entrance animations start.
					gui = false;
					if (mPresenter.mCurrPage == 0) {
						AnimUtils.fadeIn(mPresenter.mUI.mIncoming.iParent, -1);
						mPresenter.mUI.mOffhook.oParent.setVisibility(View.VISIBLE);
						mPresenter.mUI.mIncoming.onShowUi();
					}
					else {
						AnimUtils.fadeIn(mPresenter.mUI.mOffhook.oParent, -1);
					}
				}
				// A downward fling of more than 120 px hides the window.
				if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) {
					isAct = true;
					mPresenter.hideWindow();
				}
			}
			// This test is separate from the vertical one, so a fling that moves more than 120 px
			// both ways while drifting no more than 200 px in each can act vertically and
			// horizontally at once.
			if (Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY && Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH) {
				// A left fling ends the call when direction is false; when direction is true it
				// answers, but only on the incoming page. A right fling mirrors this.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
					isAct = true;
					if (!mSettings.direction) {
						mPresenter.endCall(mContext);
					}
					else if (mPresenter.mCurrPage == 0) {
						mPresenter.answerCall(mContext);
					}
				}
				if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
					isAct = true;
					if (mSettings.direction) {
						mPresenter.endCall(mContext);
					}
					else if (mPresenter.mCurrPage == 0) {
						mPresenter.answerCall(mContext);
					}
				}
			}
			// Any fling that acted gives a 50 ms vibration.
			if (isAct) {
				((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
			}
			return true;
		}
	}

	/**
	 * Starts the ripple after delay ms on the handler's thread; used when the knob is released
	 * without choosing.
	 */
	private void startRipple(int delay) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIncoming.rippleAnimator.start();
			}
		}, delay);
	}

	/**
	 * Returns the angle of (x, y) around (centerX, centerY) in degrees. It is 0 straight up and
	 * grows clockwise, because deltaY is flipped against the downward screen y. Example with centre
	 * (100, 100): (200, 100) gives 90, (100, 200) gives 180 and (0, 100) gives -90. It also
	 * overwrites the deltaX and deltaY fields, which the knob and swipe drags use as touch offsets.
	 */
	private float getAngle(float x, float y, float centerX, float centerY) {
		// deltaY is centre minus y because screen y grows downward.
		deltaX = x - centerX;
		deltaY = centerY - y;
		float ang = (float) Math.toDegrees(Math.atan2(deltaX, deltaY));
		int quadrant = Function.getQuadrant(ang);
		// Only quadrant 4 changes the angle; for every other value from Function.getQuadrant,
		// atan2's result between -180 and 180 degrees is returned as it is.
		switch (quadrant) {
			case 4:
				ang -= 360;
				break;
		}
		return ang;
	}
}
