/*
 * Wraps one android.telecom.Call, gives it a process-wide id and keeps a translated state. The
 * registered callback refreshes that state and reports it to CallList.onUpdate, which makes
 * InCallPresenter recompute its own state. The ringing translation reads CallList's other calls,
 * so a call's state depends on the calls already listed.
 */
package com.valvania.peekpics.phone;

import android.annotation.SuppressLint;
import android.telecom.DisconnectCause;
import android.text.TextUtils;

/**
 * Wraps an android.telecom.Call with its own id and the state codes the call card uses:
 * 2 idle, 3 active, 4 incoming, 5 call waiting, 6 dialing, 8 on hold, 9 disconnecting,
 * 10 disconnected, 13 connecting.
 */
@SuppressLint("NewApi")
public class Call {

	/**
	 * Ids count up from 0 within a process: the first call is Call_0, the next Call_1, and so on.
	 * The counter only grows, so no id repeats.
	 */
	private static int sIdCounter = 0;

	private final android.telecom.Call mTelecomCall;
	private final String mId;
	private int mState;
	private int mSessionModificationState = 0;

	private final android.telecom.Call.Callback mCallback = new android.telecom.Call.Callback() {
		@Override
		public void onStateChanged(android.telecom.Call call, int state) {
			mState = translateState(state);
			CallList.getInstance().onUpdate(Call.this);
		}
	};

	public Call(android.telecom.Call telecomCall) {
		mTelecomCall = telecomCall;
		mId = "Call_" + sIdCounter++;
		// This translation runs before CallList.onCallAdded stores the call, so a ringing call is
		// tested only against calls already in the list.
		mState = translateState(telecomCall.getState());
		telecomCall.registerCallback(mCallback);
	}

	private static int translateState(int state) {
		switch (state) {
			case android.telecom.Call.STATE_NEW:
				return 2;
			case android.telecom.Call.STATE_ACTIVE:
				return 3;
			case android.telecom.Call.STATE_RINGING:
				// Ringing while another call is active or held is a waiting call.
				CallList callList = CallList.getInstance();
				return (callList.getActiveCall() != null || callList.getBackgroundCall() != null) ? 5 : 4;
			case android.telecom.Call.STATE_DIALING:
				return 6;
			case android.telecom.Call.STATE_HOLDING:
				return 8;
			case android.telecom.Call.STATE_DISCONNECTING:
				return 9;
			case android.telecom.Call.STATE_DISCONNECTED:
				return 10;
			case android.telecom.Call.STATE_CONNECTING:
			case android.telecom.Call.STATE_SELECT_PHONE_ACCOUNT:
				return 13;
			default:
				// Unknown states become 0, which no CallList query asks for. Such a call still
				// counts in hasCalls, so InCallPresenter shows INCALL for it.
				return 0;
		}
	}

	android.telecom.Call getTelecomCall() {
		return mTelecomCall;
	}

	public String getId() {
		return mId;
	}

	/**
	 * The caller's number; empty for a withheld number (no handle).
	 */
	public String getNumber() {
		return mTelecomCall.getDetails().getHandle() == null ? ""
				: mTelecomCall.getDetails().getHandle().getSchemeSpecificPart();
	}

	public int getState() {
		return mState;
	}

	/**
	 * A local state, kept until telecom reports the next one.
	 */
	public void setState(int state) {
		mState = state;
	}

	public void setSessionModificationState(int state) {
		// Setting the current value again notifies nobody.
		if (state != mSessionModificationState) {
			mSessionModificationState = state;
			CallList.getInstance().onSessionModificationStateChange(this, state);
		}
	}

	public DisconnectCause getDisconnectCause() {
		DisconnectCause cause = mTelecomCall.getDetails().getDisconnectCause();
		// Callers never get null: a missing cause becomes UNKNOWN.
		return cause == null ? new DisconnectCause(DisconnectCause.UNKNOWN) : cause;
	}

	public boolean isConferenceCall() {
		return mTelecomCall.getDetails().hasProperty(android.telecom.Call.Details.PROPERTY_CONFERENCE);
	}

	public long getConnectTimeMillis() {
		return mTelecomCall.getDetails().getConnectTimeMillis();
	}

	public static boolean areSame(Call call1, Call call2) {
		if (call1 == null || call2 == null) {
			// Two nulls are the same; a null against a call is not.
			return call1 == call2;
		}
		return call1.getId().equals(call2.getId());
	}

	public static boolean areSameNumber(Call call1, Call call2) {
		if (call1 == null || call2 == null) {
			return call1 == call2;
		}
		// TextUtils.equals treats two withheld numbers, both empty, as the same number.
		return TextUtils.equals(call1.getNumber(), call2.getNumber());
	}

	@Override
	public String toString() {
		return "[" + mId + ", state " + mState + "]";
	}
}
