/*
 * Turns the ringing screen's answer and decline actions into telecom actions on CallList's
 * incoming call. With no incoming call, both do nothing.
 */
package com.valvania.peekpics.phone;

import android.content.Context;

/**
 * Answers or rejects the incoming call through TelecomAdapter.
 */
public class AnswerPresenter extends BaseFragment.Presenter<AnswerPresenter.AnswerUi> {

	public interface AnswerUi {
	}

	/**
	 * videoState is passed unchanged to android.telecom.Call.answer; the context is not used.
	 */
	public void onAnswer(int videoState, Context context) {
		Call call = CallList.getInstance().getIncomingCall();
		if (call != null) {
			TelecomAdapter.getInstance().answerCall(call.getId(), videoState);
		}
	}

	public void onDecline(Context context) {
		Call call = CallList.getInstance().getIncomingCall();
		if (call != null) {
			TelecomAdapter.getInstance().rejectCall(call.getId());
		}
	}
}
