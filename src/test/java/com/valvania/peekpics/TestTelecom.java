package com.valvania.peekpics;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import com.valvania.peekpics.helper.CallRecorder;
import com.valvania.peekpics.phone.CallCardPresenter;
import com.valvania.peekpics.phone.CallList;
import com.valvania.peekpics.phone.ContactInfoCache;
import com.valvania.peekpics.phone.InCallPresenter;
import com.valvania.peekpics.phone.ServiceInCall;
import com.valvania.peekpics.phone.SettingsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test side of Telecom: binds ServiceInCall and talks to it through its binder as Telecom does (in-call
 * adapter, calls added and updated as ParcelableCall, audio state). What the app asks of Telecom through
 * the adapter is kept in {@link #requests} ("answerCall c1", "rejectCall c1", "disconnectCall c1",
 * "mute true", "setAudioRoute 8"); mute and route are answered with a new audio state, as Telecom does.
 */
public class TestTelecom {
	public final ServiceInCall service;
	public final List<String> requests = new ArrayList<>();
	private final IInCallService binder;
	private CallAudioState audio = new CallAudioState(false, CallAudioState.ROUTE_EARPIECE,
			CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER);

	public TestTelecom() throws Exception {
		service = Robolectric.setupService(ServiceInCall.class);
		// The shadow gives the service a phone of its own; Telecom's adapter takes its place.
		ReflectionHelpers.setField(service, "mPhone", null);
		binder = IInCallService.Stub.asInterface(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
		binder.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IInCallAdapter.class }, (proxy, method, args) -> {
					onRequest(method.getName(), args);
					return null;
				}));
		binder.onCallAudioStateChanged(audio);
		idle();
	}

	private void onRequest(String name, Object[] args) throws Exception {
		if (name.equals("asBinder")) return;
		requests.add(name + " " + args[0]);
		if (name.equals("mute")) {
			audio = new CallAudioState((Boolean) args[0], audio.getRoute(), audio.getSupportedRouteMask());
			binder.onCallAudioStateChanged(audio);
		} else if (name.equals("setAudioRoute")) {
			audio = new CallAudioState(audio.isMuted(), (Integer) args[0] == CallAudioState.ROUTE_WIRED_OR_EARPIECE
					? CallAudioState.ROUTE_EARPIECE : (Integer) args[0], audio.getSupportedRouteMask());
			binder.onCallAudioStateChanged(audio);
		}
	}

	/** Telecom reports a new audio route and the routes it supports. */
	public void audio(int route, int supported) throws Exception {
		audio = new CallAudioState(audio.isMuted(), route, supported);
		binder.onCallAudioStateChanged(audio);
		idle();
	}

	/** Hands the service a new call (number null: withheld). */
	public void add(String id, int state, String number) throws Exception {
		binder.addCall(call(id, state, number, 0, null));
		idle();
	}

	/** Changes the state of a call; connectTime is when it became active (0: not yet). */
	public void update(String id, int state, String number, long connectTime, DisconnectCause cause) throws Exception {
		binder.updateCall(call(id, state, number, connectTime, cause));
		idle();
	}

	private static ParcelableCall call(String id, int state, String number, long connectTime, DisconnectCause cause) {
		return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
				.setHandle(number == null ? null : Uri.fromParts("tel", number, null))
				.setConnectTimeMillis(connectTime)
				.setDisconnectCause(cause == null ? new DisconnectCause(DisconnectCause.UNKNOWN) : cause)
				.setCannedSmsResponses(new ArrayList<String>()).setChildCallIds(new ArrayList<String>())
				.setConferenceableCallIds(new ArrayList<String>()).createParcelableCall();
	}

	/** The activity the service started, if any. */
	public Intent startedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Runs the main looper in bounded steps, letting background tasks finish between them. */
	public static void idle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clears the in-call singletons that outlive a test. */
	public static void reset() {
		Object calls = CallList.getInstance();
		((Map<?, ?>) ReflectionHelpers.getField(calls, "mCalls")).clear();
		((Map<?, ?>) ReflectionHelpers.getField(calls, "mListeners")).clear();
		InCallPresenter p = InCallPresenter.getInstance();
		((Set<?>) ReflectionHelpers.getField(p, "mListeners")).clear();
		((Set<?>) ReflectionHelpers.getField(p, "mIncomingCallListeners")).clear();
		ReflectionHelpers.setField(p, "mInCallState", InCallPresenter.InCallState.NO_CALLS);
		ReflectionHelpers.setField(p, "mContext", null);
		ReflectionHelpers.setField(p, "mActivity", null);
		ReflectionHelpers.setStaticField(ContactInfoCache.class, "sCache", null);
		ReflectionHelpers.setStaticField(SettingsHelper.class, "sHelper", null);
		ReflectionHelpers.setStaticField(CallCardPresenter.class, "sIsAutoRecord", false);
		ReflectionHelpers.setStaticField(CallRecorder.class, "sCallRecorder", null);
	}
}
