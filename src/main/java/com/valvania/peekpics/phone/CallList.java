/*
 * Singleton registry of call wrappers. ServiceInCall feeds it additions and removals, each Call
 * reports its state changes to onUpdate, and every change ends in InCallPresenter.updateCallList,
 * which rebuilds its state from the queries here. Per-call listeners, kept by call id, hear only
 * about their own call.
 */
package com.valvania.peekpics.phone;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The calls telecom has handed to ServiceInCall, in the order they came, keyed by id.
 */
public class CallList {

	public interface CallUpdateListener {
		void onCallChanged(Call call);

		void onSessionModificationStateChange(int sessionModificationState);

		void onLastForwardedNumberChange();

		void onChildNumberChange();
	}

	private static final CallList sInstance = new CallList();

	/**
	 * Insertion order makes the position in getCallWithState mean arrival order.
	 */
	private final LinkedHashMap<String, Call> mCalls = new LinkedHashMap<>();
	private final HashMap<String, Set<CallUpdateListener>> mListeners = new HashMap<>();

	public static CallList getInstance() {
		return sInstance;
	}

	void onCallAdded(android.telecom.Call telecomCall) {
		Call call = new Call(telecomCall);
		mCalls.put(call.getId(), call);
		InCallPresenter.getInstance().updateCallList();
	}

	void onCallRemoved(android.telecom.Call telecomCall) {
		for (Call call : mCalls.values()) {
			if (call.getTelecomCall() == telecomCall) {
				// Breaking right after the removal ends the iteration before it could throw
				// ConcurrentModificationException.
				mCalls.remove(call.getId());
				break;
			}
		}
		// This runs even when no call matched.
		InCallPresenter.getInstance().updateCallList();
	}

	Call getCallById(String callId) {
		return mCalls.get(callId);
	}

	boolean hasCalls() {
		return !mCalls.isEmpty();
	}

	/**
	 * Publishes a changed call to its listeners and to InCallPresenter.
	 */
	public void onUpdate(Call call) {
		Set<CallUpdateListener> listeners = mListeners.get(call.getId());
		if (listeners != null) {
			for (CallUpdateListener listener : listeners) {
				listener.onCallChanged(call);
			}
		}
		// The per-call listeners hear first, then the global state is recomputed.
		InCallPresenter.getInstance().updateCallList();
	}

	void onSessionModificationStateChange(Call call, int state) {
		Set<CallUpdateListener> listeners = mListeners.get(call.getId());
		if (listeners != null) {
			for (CallUpdateListener listener : listeners) {
				listener.onSessionModificationStateChange(state);
			}
		}
	}

	public void addCallUpdateListener(String callId, CallUpdateListener listener) {
		Set<CallUpdateListener> listeners = mListeners.get(callId);
		if (listeners == null) {
			listeners = new HashSet<>();
			mListeners.put(callId, listeners);
		}
		listeners.add(listener);
	}

	public void removeCallUpdateListener(String callId, CallUpdateListener listener) {
		Set<CallUpdateListener> listeners = mListeners.get(callId);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Returns the call at the given position among the calls in this state, or null.
	 */
	private Call getCallWithState(int state, int position) {
		for (Call call : mCalls.values()) {
			// The post-decrement counts only matching calls, since && skips it for the others.
			// With position 1, the first match sees 1 and leaves 0; the second match sees 0 and is
			// returned.
			if (call.getState() == state && position-- == 0) {
				return call;
			}
		}
		return null;
	}

	public Call getIncomingCall() {
		Call call = getCallWithState(4, 0);
		// A plain incoming call wins over a waiting call (4 before 5).
		return call != null ? call : getCallWithState(5, 0);
	}

	public Call getOutgoingCall() {
		Call call = getCallWithState(6, 0);
		// A dialing call (6) comes first, then a connecting one (13).
		return call != null ? call : getCallWithState(13, 0);
	}

	public Call getPendingOutgoingCall() {
		return getCallWithState(13, 0);
	}

	public Call getActiveCall() {
		return getCallWithState(3, 0);
	}

	public Call getDisconnectingCall() {
		return getCallWithState(9, 0);
	}

	public Call getDisconnectedCall() {
		return getCallWithState(10, 0);
	}

	public Call getBackgroundCall() {
		return getCallWithState(8, 0);
	}

	public Call getSecondBackgroundCall() {
		// Position 1 is the second held call in arrival order.
		return getCallWithState(8, 1);
	}
}
