/*
 * Entry point for telecom's call callbacks. The order of steps in onCallAdded matters, because
 * storing a call runs InCallPresenter.updateCallList at once.
 */
package com.valvania.peekpics.phone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

/**
 * Bound by telecom while this app is the default dialer: hands the calls to CallList and shows
 * InCallActivity.
 */
@SuppressLint("NewApi")
public class ServiceInCall extends InCallService {

	@Override
	public void onCallAdded(android.telecom.Call call) {
		// Set first so TelecomAdapter's audio methods work. setUp runs before the call is stored,
		// because storing it notifies listeners that read the settings.
		TelecomAdapter.getInstance().setInCallService(this);
		InCallPresenter.getInstance().setUp(this);
		CallList.getInstance().onCallAdded(call);
		if (InCallPresenter.getInstance().getActivity() == null) {
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service.
			startActivity(new Intent(this, InCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	@Override
	public void onCallRemoved(android.telecom.Call call) {
		CallList.getInstance().onCallRemoved(call);
	}

	@Override
	public void onCallAudioStateChanged(CallAudioState audioState) {
		InCallActivity activity = InCallPresenter.getInstance().getActivity();
		if (activity != null && activity.getCallButtonFragment() != null) {
			// Audio changes are dropped while the answer screen shows; the button presenter can
			// read them later through TelecomAdapter.getAudioState.
			activity.getCallButtonFragment().getPresenter().onAudioStateChanged(audioState);
		}
	}
}
