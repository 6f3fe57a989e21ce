/*
 * Singleton that turns the presenters' call ids into android.telecom.Call actions through
 * CallList. It routes mute and audio-route requests to the InCallService that ServiceInCall sets.
 */
package com.valvania.peekpics.phone;

import android.annotation.SuppressLint;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.util.Log;

/**
 * Sends call actions to telecom: to the calls of CallList and to the InCallService that
 * ServiceInCall hands over.
 */
@SuppressLint("NewApi")
public class TelecomAdapter {

	private static final String TAG = TelecomAdapter.class.getSimpleName();

	private static final TelecomAdapter sInstance = new TelecomAdapter();

	private InCallService mInCallService;

	public static TelecomAdapter getInstance() {
		return sInstance;
	}

	void setInCallService(InCallService inCallService) {
		mInCallService = inCallService;
	}

	private android.telecom.Call getTelecomCall(String callId) {
		Call call = CallList.getInstance().getCallById(callId);
		if (call == null) {
			Log.e(TAG, "No call with id " + callId);
			// An unknown id, such as that of a call already removed, is logged and the action is
			// skipped.
			return null;
		}
		return call.getTelecomCall();
	}

	void answerCall(String callId, int videoState) {
		android.telecom.Call call = getTelecomCall(callId);
		if (call != null) {
			call.answer(videoState);
		}
	}

	void rejectCall(String callId) {
		android.telecom.Call call = getTelecomCall(callId);
		if (call != null) {
			// false means no text message is sent to the rejected caller.
			call.reject(false, null);
		}
	}

	public void disconnectCall(String callId) {
		android.telecom.Call call = getTelecomCall(callId);
		if (call != null) {
			call.disconnect();
		}
	}

	void mute(boolean shouldMute) {
		// Needs setInCallService first: before any call was added, mInCallService is null and the
		// audio methods throw NullPointerException.
		mInCallService.setMuted(shouldMute);
	}

	void setAudioRoute(int route) {
		mInCallService.setAudioRoute(route);
	}

	CallAudioState getAudioState() {
		return mInCallService.getCallAudioState();
	}
}
