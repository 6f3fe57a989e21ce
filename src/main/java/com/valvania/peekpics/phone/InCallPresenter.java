/*
 * Singleton that turns CallList's calls into one InCallState and switches InCallActivity's
 * fragment to match. It notifies the state listeners on every update, and the incoming-call
 * listeners on entering INCOMING. setUp must run before the first call is stored, because
 * listeners read the settings and theme it loads. When the last call ends, the activity is
 * finished, recording is handled on a worker thread and setUp can run again.
 */
package com.valvania.peekpics.phone;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valvania.peekpics.helper.CallRecorder;
import com.valvania.peekpics.helper.CallTheme;
import com.valvania.peekpics.helper.MySettings;
import com.valvania.peekpics.peekPICsApp;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;

/**
 * Keeps the in-call state derived from CallList, tells its listeners about changes, switches the
 * fragments of InCallActivity and finishes it after the last call.
 */
public class InCallPresenter {

	public enum InCallState {
		NO_CALLS, INCOMING, PENDING_OUTGOING, OUTGOING, INCALL
	}

	public interface InCallStateListener {
		void onStateChange(InCallState oldState, InCallState newState, CallList callList);
	}

	public interface IncomingCallListener {
		void onIncomingCall(InCallState oldState, InCallState newState, Call call);
	}

	private static final InCallPresenter sInstance = new InCallPresenter();

	/**
	 * Copy-on-write sets let a listener add or remove itself while updateCallList iterates over
	 * them.
	 */
	private final Set<InCallStateListener> mListeners = new CopyOnWriteArraySet<>();
	private final Set<IncomingCallListener> mIncomingCallListeners = new CopyOnWriteArraySet<>();
	/**
	 * A single AnswerPresenter, handed out to every caller of getAnswerPresenter.
	 */
	private final AnswerPresenter mAnswerPresenter = new AnswerPresenter();
	private InCallState mInCallState = InCallState.NO_CALLS;
	private Context mContext;
	private MySettings mSettings;
	private CallTheme mCallTheme;
	private Context mThemeContext;
	private InCallActivity mActivity;

	public static InCallPresenter getInstance() {
		return sInstance;
	}

	/**
	 * Reads the settings and the call theme once per run of calls. A theme package that cannot be
	 * loaded falls back to DEFAULT, which is written back, as in phonecompat.CallScreen.
	 */
	void setUp(Context context) {
		// A non-null context means setUp already ran for the current run of calls; updateCallList
		// clears it after the last call.
		if (mContext != null) {
			return;
		}
		mContext = context.getApplicationContext();
		mSettings = MySettings.getSettings(mContext, peekPICsApp.getInstance().getPreferences());
		mCallTheme = CallTheme.getTheme(mSettings.themeId);
		mThemeContext = null;
		if (mCallTheme != CallTheme.DEFAULT) {
			try {
				// The theme lives in a separate package, named as this app's package plus the
				// theme's suffix.
				mThemeContext = mContext.createPackageContext(mContext.getPackageName() + mCallTheme.mPackName,
						Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// commit writes synchronously, so the next read of my_theme_id already sees the
				// default.
				peekPICsApp.getInstance().getPreferences().edit()
						.putString("my_theme_id", CallTheme.DEFAULT.mThemeId).commit();
				mCallTheme = CallTheme.DEFAULT;
			}
		}
	}

	public MySettings getSettings() {
		return mSettings;
	}

	public CallTheme getCallTheme() {
		return mCallTheme;
	}

	Context getThemeContext() {
		return mThemeContext;
	}

	public InCallState getInCallState() {
		return mInCallState;
	}

	public InCallActivity getActivity() {
		return mActivity;
	}

	void setActivity(InCallActivity activity) {
		mActivity = activity;
	}

	public AnswerPresenter getAnswerPresenter() {
		return mAnswerPresenter;
	}

	public void addListener(InCallStateListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(InCallStateListener listener) {
		mListeners.remove(listener);
	}

	public void addIncomingCallListener(IncomingCallListener listener) {
		mIncomingCallListeners.add(listener);
	}

	public void removeIncomingCallListener(IncomingCallListener listener) {
		mIncomingCallListeners.remove(listener);
	}

	/**
	 * Recomputes the state from CallList and notifies the activity and the listeners.
	 */
	public void updateCallList() {
		CallList callList = CallList.getInstance();
		InCallState oldState = mInCallState;
		InCallState newState;
		if (callList.getIncomingCall() != null) {
			newState = InCallState.INCOMING;
		} else if (callList.getPendingOutgoingCall() != null) {
			newState = InCallState.PENDING_OUTGOING;
		} else if (callList.getOutgoingCall() != null) {
			newState = InCallState.OUTGOING;
		} else if (callList.hasCalls()) {
			// Any other calls left count as INCALL, such as held, disconnecting, disconnected or
			// unknown-state calls. For example, one held call plus one disconnected call gives
			// INCALL.
			newState = InCallState.INCALL;
		} else {
			newState = InCallState.NO_CALLS;
		}
		mInCallState = newState;

		// NO_CALLS switches no fragment, because the activity is finished below.
		if (mActivity != null && newState != InCallState.NO_CALLS) {
			mActivity.showFragment(newState);
		}
		// Incoming listeners fire only on the transition into INCOMING, not on every update while
		// a call rings.
		if (newState == InCallState.INCOMING && oldState != InCallState.INCOMING) {
			for (IncomingCallListener listener : mIncomingCallListeners) {
				listener.onIncomingCall(oldState, newState, callList.getIncomingCall());
			}
		}
		for (InCallStateListener listener : mListeners) {
			listener.onStateChange(oldState, newState, callList);
		}

		if (newState == InCallState.NO_CALLS && oldState != InCallState.NO_CALLS) {
			if (mActivity != null) {
				mActivity.finish();
			}
			// This runs before mContext is cleared, because the thread keeps this context.
			stopRecording(mContext);
			// The next call reads the settings again.
			mContext = null;
		}
	}

	/**
	 * Stops a recording still running at the end of the last call and shows the summary, as
	 * phonecompat.CallPresenter does at call end.
	 */
	private static void stopRecording(final Context context) {
		// Uses a worker thread because waiting on the record's future blocks.
		new Thread() {
			@Override
			public void run() {
				CallRecorder recorder = CallRecorder.getInstance(context);
				if (recorder.getRecorder() != null) {
					recorder.startRecord();
					try {
						recorder.getCurrentRecord().get();
					} catch (InterruptedException | ExecutionException e) {
						e.printStackTrace();
					}
				}
				// Notifications are shown only when more than one record is counted.
				if (recorder.getRecordsCount() > 1) {
					recorder.showNotifications();
				}
			}
		}.start();
	}
}
