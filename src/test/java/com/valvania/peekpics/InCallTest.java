package com.valvania.peekpics;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.helper.CallRecorder;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.phone.AnswerFragment;
import com.valvania.peekpics.phone.CallButtonFragment;
import com.valvania.peekpics.phone.InCallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;

public class InCallTest extends AppTest {
	private static final String ANNA = "+15551230001", BOB = "+15551230002";
	private TestContacts contacts;
	private TestTelecom telecom;
	private ActivityController<InCallActivity> screen;
	private InCallActivity a;

	@Before
	public void setUp() throws Exception {
		contacts = TestContacts.install();
		telecom = new TestTelecom();
		contact("Anna Berg", ANNA, "Anna B.", 12);
		contact("Bob Carr", BOB, "Bob C.", 14);
	}

	@After
	public void tearDown() {
		if (screen != null) screen.pause().stop().destroy();
		TestTelecom.reset();
	}

	/** A contact in the provider whose app record has its own name and a picture of width w. */
	private void contact(String name, String number, String appName, int w) throws Exception {
		long id = contacts.add(name, number);
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.DATA_LOOKUP_KEY, "lookup" + id);
		cv.put(DBHelper.DATA_NAME, appName);
		cv.put(DBHelper.DATA_PICTURE, picture("pic" + id, w));
		cv.put(DBHelper.DATA_DEFAULT_PHOTO, 0);
		DBHelper.getInstance(app).getWritableDatabase().insert(DBHelper.TABLE_CONTACTS, null, cv);
	}

	private String picture(String name, int w) throws Exception {
		File pic = new File(app.getFilesDir(), name + ".png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(w, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Stored as the app's writers store it, without the leading "/".
		return pic.getPath().substring(1);
	}

	/** Telecom hands over a call; the screen the service started is shown. */
	private void ring(String id, int state, String number) throws Exception {
		telecom.add(id, state, number);
		screen = Robolectric.buildActivity(InCallActivity.class, telecom.startedActivity()).setup();
		TestTelecom.idle();
		a = screen.get();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int pictureWidth(int id) {
		return ((ImageView) a.findViewById(id)).getDrawable().getIntrinsicWidth();
	}

	private long t = SystemClock.uptimeMillis();

	private void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(t, t += 20, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Drags the knob onto the button with the given id and lets go. */
	private void knobOnto(int buttonId) {
		knob(buttonId, 0.5f, 1);
	}

	/** Drags the knob through the given fractions of the way to the button, and lets go at the last. */
	private void knob(int buttonId, float... way) {
		View knob = a.findViewById(R.id.knob), target = a.findViewById(buttonId);
		View bar = (View) knob.getParent();
		float x = knob.getX() + knob.getWidth() / 2, y = knob.getY() + knob.getHeight() / 2;
		float dx = target.getX() - knob.getX();
		touch(bar, MotionEvent.ACTION_DOWN, x, y);
		for (float f : way) touch(bar, MotionEvent.ACTION_MOVE, x + dx * f, y);
		touch(bar, MotionEvent.ACTION_UP, x + dx * way[way.length - 1], y);
		TestTelecom.idle();
	}

	/** Turns the dial from the given button clockwise over the top to the stop on the right, and lets go. */
	private void dial(int buttonId) {
		View dial = a.findViewById(R.id.dialer_container), b = a.findViewById(buttonId);
		float c = dial.getLayoutParams().width / 2f, r = c * 0.9f;
		touch(dial, MotionEvent.ACTION_DOWN, b.getLeft() + b.getWidth() / 2f, b.getTop() + b.getHeight() / 2f);
		touch(dial, MotionEvent.ACTION_MOVE, c, c - r);
		double stop = Math.toRadians(88);
		for (int i = 0; i < 2; i++)
			touch(dial, MotionEvent.ACTION_MOVE, c + r * (float) Math.sin(stop), c - r * (float) Math.cos(stop));
		touch(dial, MotionEvent.ACTION_UP, c + r * (float) Math.sin(stop), c - r * (float) Math.cos(stop));
		TestTelecom.idle();
	}

	private boolean recording() {
		for (int i = 0; i < 20 && CallRecorder.getInstance(app).getRecorder() == null; i++) TestTelecom.idle();
		return CallRecorder.getInstance(app).getRecorder() != null;
	}

	private boolean shown() {
		return a.getCurrentFragment().getView().getVisibility() == View.VISIBLE;
	}

	// Telecom hands over a ringing call; the answer screen shows the app's name and picture
	// for the contact the provider finds by number, and the number.
	@Test
	public void incomingCallShowsTheCallerFromTheAppAndTheContacts() throws Exception {
		ring("c1", Call.STATE_RINGING, ANNA);
		assertTrue(a.getCurrentFragment() instanceof AnswerFragment);
		assertTrue(shown());
		assertEquals("Anna B.", text(R.id.incomingText));
		assertEquals("+1 555-123-0001", text(R.id.incomingTitle));
		assertEquals(12, pictureWidth(R.id.incoming_screen_wallpaper));
	}

	// The knob dragged onto answer answers through Telecom; once active, the in-call
	// screen shows the elapsed time.
	@Test
	public void knobOntoAnswerAnswersAndShowsTheElapsedTime() throws Exception {
		ring("c1", Call.STATE_RINGING, ANNA);
		knobOnto(R.id.answerCall);
		assertEquals("[answerCall c1]", telecom.requests.toString());
		telecom.update("c1", Call.STATE_ACTIVE, ANNA, System.currentTimeMillis() - 3_725_000, null);
		assertTrue(a.getCurrentFragment() instanceof CallButtonFragment);
		assertTrue(shown());
		assertEquals("Anna B.", text(R.id.offhookText));
		assertTrue(text(R.id.call_time), text(R.id.call_time).startsWith("1:02:"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.call_time).getVisibility());
	}

	// The knob dragged onto decline and back off again does nothing when let go.
	@Test
	public void knobDraggedOntoDeclineAndBackOffDoesNothing() throws Exception {
		ring("c1", Call.STATE_RINGING, ANNA);
		knob(R.id.endCall, 0.5f, 1, 0);
		assertEquals("[]", telecom.requests.toString());
	}

	// With the screen hidden (gui), a fling to the left declines.
	@Test
	public void flingDeclinesWhileTheScreenIsHidden() throws Exception {
		app.getPreferences().edit().putBoolean("gui", true).commit();
		ring("c1", Call.STATE_RINGING, ANNA);
		View root = a.getCurrentFragment().getView();
		assertEquals(View.INVISIBLE, root.findViewById(android.R.id.content).getVisibility());
		touch(root, MotionEvent.ACTION_DOWN, 280, 300);
		touch(root, MotionEvent.ACTION_MOVE, 200, 300);
		touch(root, MotionEvent.ACTION_MOVE, 100, 300);
		touch(root, MotionEvent.ACTION_UP, 40, 300);
		assertEquals("[rejectCall c1]", telecom.requests.toString());
	}

	@Test
	public void outgoingCallShowsDialingThenTheElapsedTime() throws Exception {
		ring("c1", Call.STATE_DIALING, BOB);
		assertTrue(a.getCurrentFragment() instanceof CallButtonFragment);
		assertTrue(shown());
		assertEquals("Bob C.", text(R.id.offhookText));
		assertEquals(a.getString(R.string.card_title_dialing), text(R.id.offhookTitle));
		telecom.update("c1", Call.STATE_ACTIVE, BOB, System.currentTimeMillis() - 600_000, null);
		assertTrue(text(R.id.call_time), text(R.id.call_time).startsWith("10:"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.offhookTitle).getVisibility());
	}

	// Speaker and mute go to Telecom, whose answer shows on the buttons; record starts
	// the recorder.
	@Test
	public void dialTurnsOnSpeakerMuteAndRecording() throws Exception {
		ring("c1", Call.STATE_ACTIVE, ANNA);
		dial(R.id.speaker);
		dial(R.id.mute);
		assertEquals("[setAudioRoute 8, mute true]", telecom.requests.toString());
		assertTrue(a.findViewById(R.id.speaker).isPressed());
		assertTrue(a.findViewById(R.id.mute).isPressed());
		dial(R.id.record);
		assertTrue(recording());
	}

	// With a Bluetooth route the speaker button does not show the speaker on.
	@Test
	public void speakerIsNotShownOnWithABluetoothRoute() throws Exception {
		ring("c1", Call.STATE_ACTIVE, ANNA);
		telecom.audio(CallAudioState.ROUTE_BLUETOOTH,
				CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER | CallAudioState.ROUTE_BLUETOOTH);
		assertFalse(a.findViewById(R.id.speaker).isPressed());
	}

	// End from the dial shows "Hanging up"; Telecom's disconnect shows "Call ended" and
	// closes the screen, as no call is left.
	@Test
	public void endedCallShowsHangingUpCallEndedAndTheScreenCloses() throws Exception {
		ring("c1", Call.STATE_ACTIVE, ANNA);
		dial(R.id.endCall_offhook);
		assertEquals("[disconnectCall c1]", telecom.requests.toString());
		assertEquals("Hanging up", text(R.id.offhookTitle));
		assertFalse(a.isFinishing());
		telecom.update("c1", Call.STATE_DISCONNECTED, ANNA, 0, new DisconnectCause(DisconnectCause.LOCAL));
		assertEquals("Call ended", text(R.id.offhookTitle));
		assertTrue(a.isFinishing());
	}

	// auto_record records the call from when it is active, once: a waiting call that comes and
	// goes does not toggle it; the end of the last call stops and keeps it.
	@Test
	public void autoRecordStartsOnceAndStopsWithTheLastCall() throws Exception {
		app.getPreferences().edit().putBoolean("auto_record", true).commit();
		ring("c1", Call.STATE_DIALING, BOB);
		assertNull(CallRecorder.getInstance(app).getRecorder());
		telecom.update("c1", Call.STATE_ACTIVE, BOB, System.currentTimeMillis(), null);
		assertTrue(recording());
		MediaRecorder recorder = CallRecorder.getInstance(app).getRecorder();
		telecom.add("c2", Call.STATE_RINGING, ANNA);
		telecom.update("c2", Call.STATE_DISCONNECTED, ANNA, 0, null);
		TestTelecom.idle();
		assertSame(recorder, CallRecorder.getInstance(app).getRecorder());
		// nor does the screen made again, as on turning the phone
		screen.recreate();
		for (int i = 0; i < 5; i++) TestTelecom.idle();
		assertSame(recorder, CallRecorder.getInstance(app).getRecorder());
		telecom.update("c1", Call.STATE_DISCONNECTED, BOB, 0, null);
		for (int i = 0; i < 20 && CallRecorder.getInstance(app).getRecorder() != null; i++) TestTelecom.idle();
		assertNull(CallRecorder.getInstance(app).getRecorder());
		assertEquals(1, DBHelper.getInstance(app).getReadableDatabase().query(DBHelper.TABLE_RECORDS,
				null, null, null, null, null, null).getCount());
	}

	// A call that ends unanswered while auto_record is on is not recorded, and leaves nothing
	// armed for the next one.
	@Test
	public void autoRecordSkipsAMissedCallAndFollowsTheSettingAfterIt() throws Exception {
		app.getPreferences().edit().putBoolean("auto_record", true).commit();
		ring("c1", Call.STATE_RINGING, ANNA);
		telecom.update("c1", Call.STATE_DISCONNECTED, ANNA, 0, null);
		assertFalse(recording());
		assertEquals(0, DBHelper.getInstance(app).getReadableDatabase().query(DBHelper.TABLE_RECORDS,
				null, null, null, null, null, null).getCount());
		screen.pause().stop().destroy();
		app.getPreferences().edit().putBoolean("auto_record", false).commit();
		ring("c2", Call.STATE_RINGING, BOB);
		telecom.update("c2", Call.STATE_ACTIVE, BOB, System.currentTimeMillis(), null);
		assertFalse(recording());
	}

	// A second call ringing during a call shows its caller; answering reaches that call.
	@Test
	public void waitingCallShowsItsCallerAndIsTheOneAnswered() throws Exception {
		ring("c1", Call.STATE_ACTIVE, ANNA);
		telecom.add("c2", Call.STATE_RINGING, BOB);
		assertTrue(a.getCurrentFragment() instanceof AnswerFragment);
		assertEquals("Bob C.", text(R.id.incomingText));
		knobOnto(R.id.answerCall);
		assertEquals("[answerCall c2]", telecom.requests.toString());
		telecom.update("c1", Call.STATE_HOLDING, ANNA, System.currentTimeMillis(), null);
		telecom.update("c2", Call.STATE_ACTIVE, BOB, System.currentTimeMillis(), null);
		assertEquals("Bob C.", text(R.id.offhookText));
	}

	// The label of the cause Telecom gives replaces "Call ended".
	@Test
	public void disconnectCauseLabelIsShown() throws Exception {
		ring("c1", Call.STATE_DIALING, BOB);
		telecom.update("c1", Call.STATE_DISCONNECTED, BOB, 0,
				new DisconnectCause(DisconnectCause.BUSY, "Line busy", null, null));
		assertEquals("Line busy", text(R.id.offhookTitle));
	}

	// A number no contact has shows as the name with "Incoming call" and the unknown picture; a
	// withheld number (no handle) shows the same screen without a name, and can be answered.
	@Test
	public void unknownAndWithheldNumbers() throws Exception {
		app.getPreferences().edit().putString("default_unknown", picture("unknown", 9)).commit();
		ring("c1", Call.STATE_RINGING, "+15559998888");
		assertEquals("+1 555-999-8888", text(R.id.incomingText));
		assertEquals("Incoming call", text(R.id.incomingTitle));
		assertEquals(9, pictureWidth(R.id.incoming_screen_wallpaper));
		telecom.update("c1", Call.STATE_DISCONNECTED, "+15559998888", 0, null);
		screen.pause().stop().destroy();

		ring("c2", Call.STATE_RINGING, null);
		assertTrue(shown());
		assertEquals("", text(R.id.incomingText));
		assertEquals("Incoming call", text(R.id.incomingTitle));
		assertEquals(9, pictureWidth(R.id.incoming_screen_wallpaper));
		knobOnto(R.id.answerCall);
		assertEquals("[answerCall c2]", telecom.requests.toString());
	}
}
