/*
 * Drives the in-call buttons. While its Ui is attached it follows InCallPresenter's state, and it
 * forwards speaker, mute and record clicks to TelecomAdapter and CallCardPresenter. It reads the
 * audio route and mute flag back from the InCallService.
 */
package com.valvania.peekpics.phone;

import android.annotation.SuppressLint;
import android.telecom.CallAudioState;

import com.valvania.peekpics.phone.InCallPresenter.InCallState;

/**
 * Speaker, mute and record for the in-call buttons. Telecom reports the audio state back through
 * ServiceInCall.onCallAudioStateChanged.
 */
@SuppressLint("NewApi")
public class CallButtonPresenter extends BaseFragment.Presenter<CallButtonPresenter.CallButtonUi>
		implements InCallPresenter.InCallStateListener {

	public interface CallButtonUi {
		void setEnabled(boolean on);

		void setMute(boolean on);

		void enableButton(int buttonId, boolean enable);

		void pressButton(int buttonId, boolean press);

		void setAudio(int mode);

		void setSupportedAudio(int modeMask);

		void displayDialpad(boolean on, boolean animate);

		boolean isDialpadVisible();

		void updateButtonStates();
	}

	public CallButtonPresenter() {
	}

	@Override
	public void onUiReady(CallButtonUi ui) {
		super.onUiReady(ui);
		InCallPresenter.getInstance().addListener(this);
		// Passes a null old state so the buttons match the current state at once instead of
		// waiting for the next change.
		onStateChange(null, InCallPresenter.getInstance().getInCallState(), CallList.getInstance());
	}

	@Override
	public void onUiUnready(CallButtonUi ui) {
		// The listener is removed before the Ui is cleared, so no state change reaches
		// onStateChange with a null Ui.
		InCallPresenter.getInstance().removeListener(this);
		super.onUiUnready(ui);
	}

	/**
	 * The speaker and mute buttons work while a call is dialing or in progress.
	 */
	@Override
	public void onStateChange(InCallState oldState, InCallState newState, CallList callList) {
		// The buttons are enabled only for OUTGOING (dialing) and INCALL; INCOMING,
		// PENDING_OUTGOING and NO_CALLS disable them.
		getUi().setEnabled(newState == InCallState.OUTGOING || newState == InCallState.INCALL);
	}

	void onAudioStateChanged(CallAudioState audioState) {
		// ServiceInCall can forward an audio change while the fragment exists but its presenter
		// holds no Ui, so the Ui is checked first.
		if (getUi() != null) {
			getUi().setAudio(audioState.getRoute());
			getUi().setSupportedAudio(audioState.getSupportedRouteMask());
			getUi().setMute(audioState.isMuted());
		}
	}

	public int getSupportedAudio() {
		return TelecomAdapter.getInstance().getAudioState().getSupportedRouteMask();
	}

	public int getAudioMode() {
		return TelecomAdapter.getInstance().getAudioState().getRoute();
	}

	public void refreshMuteState() {
		getUi().setMute(TelecomAdapter.getInstance().getAudioState().isMuted());
	}

	public void onResume() {
		getUi().setSupportedAudio(getSupportedAudio());
	}

	/**
	 * Speaker on, or back to the wired headset or the earpiece.
	 */
	public void toggleSpeakerphone() {
		TelecomAdapter.getInstance().setAudioRoute(getAudioMode() == CallAudioState.ROUTE_SPEAKER
				? CallAudioState.ROUTE_WIRED_OR_EARPIECE : CallAudioState.ROUTE_SPEAKER);
	}

	public void muteClicked(boolean checked) {
		TelecomAdapter.getInstance().mute(checked);
	}

	/**
	 * Starts or stops recording the active call.
	 */
	public void recordClicked() {
		InCallActivity activity = InCallPresenter.getInstance().getActivity();
		// The first argument is the negation of the auto_record setting; the call recorded is
		// CallList's first active call.
		CallCardPresenter.startRecord(activity, !InCallPresenter.getInstance().getSettings().auto_record,
				activity.getCallCardPresenter(), CallList.getInstance().getActiveCall());
	}
}
