/*
 * Drives the call overlay that ServiceAgent adds to the window manager: ring() and dialOut() feed
 * call states through TelephonyManager's shadow, the outgoing-call broadcast and the listener, and
 * settle() moves the paused main clock in 20 ms steps while background tasks run. Each test reads
 * the presenter's CallUI, the overlay view, the window manager's views and the notifications to
 * see what the screen shows. contact() adds a provider contact and waits for the service's sync to
 * copy it into the Contacts table before setting its picture. reset() clears EventBus state and
 * the static singletons and flags, so tests start without each other's calls.
 */
package com.valvania.peekpics;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.valvania.peekpics.helper.CallRecorder;
import com.valvania.peekpics.helper.CallThemeHelper;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.phonecompat.CallPresenter;
import com.valvania.peekpics.phonecompat.CallUI;
import com.valvania.peekpics.phonecompat.helper.PhoneCallData;
import com.valvania.peekpics.service.BootReceiver;
import com.valvania.peekpics.service.ServiceAgent;
import com.valvania.widget.ResizingTextTextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call overlay of ServiceAgent, driven by call-state changes as Android sends them, and its
 * preview and activity forms. Off-hook and idle reach the listener with "" as the number.
 */
public class CallScreenTest extends AppTest {
	/** A dial turn from a button to the stop marker (the dial is 300 px, centre 150,150). */
	private static final float[][] TURN = {{150, 20}, {260, 100}, {280, 150}, {280, 150}};
	/**
	 * The contacts provider this test fills.
	 */
	private TestContacts contacts;
	/**
	 * Event time for touch(); each event is 50 ms after the last, so gesture velocities and
	 * ordering are consistent.
	 */
	private long time;

	@Before
	public void startService() {
		// Frames come only as the clock moves: the contact-ID card shakes without end.
		ShadowChoreographer.setPaused(true);
		contacts = TestContacts.install();
		// Both call directions get a screen; one test turns incoming off to check that no screen
		// appears.
		app.getPreferences().edit().putBoolean("incoming", true).putBoolean("outgoing", true)
				.putString("delay", "5").putString("duration", "5").commit();
		// Creating the service sets up the listener that ServiceAgent.getListener returns.
		Robolectric.buildService(ServiceAgent.class).create();
	}

	@After
	public void resetSingletons() {
		reset();
	}

	/**
	 * Package-level and static so other tests can clear the same singletons.
	 */
	static void reset() {
		EventBus bus = EventBus.getDefault();
		// Unregistered before its field is cleared, or the old presenter would keep receiving call
		// events.
		if (bus.isRegistered(CallPresenter.getInstance())) bus.unregister(CallPresenter.getInstance());
		bus.removeAllStickyEvents();
		ReflectionHelpers.setStaticField(CallPresenter.class, "sCallPresenter", null);
		ReflectionHelpers.setStaticField(CallRecorder.class, "sCallRecorder", null);
		ReflectionHelpers.setStaticField(CallThemeHelper.class, "sHelper", null);
		ReflectionHelpers.setStaticField(ServiceAgent.class, "mListener", null);
		ReflectionHelpers.setStaticField(ServiceAgent.class, "mSettings", null);
		// The BootReceiver flags go back to false, so each test sees them unset.
		ReflectionHelpers.setStaticField(BootReceiver.class, "isRun", false);
		ReflectionHelpers.setStaticField(BootReceiver.class, "isDefaultDialer", false);
	}

	/** Lets background tasks run while the main clock moves on, in 20 ms steps. */
	static void settle(int ms) throws InterruptedException {
		// Runs ms / 20 rounds: settle(300) gives 15, and any value below 20 gives none.
		for (int i = 0; i < ms / 20; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** A contact in the provider, written into the app's database by the service's contact sync. */
	private long contact(String name, String number, String picture) throws InterruptedException {
		long id = contacts.add(name, number);
		SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
		String[] key = {"lookup" + id};
		// Waits up to 500 rounds for the service's sync to write the row keyed "lookup" plus the
		// provider id.
		for (int i = 0; i < 500 && DatabaseUtils.queryNumEntries(db, "Contacts", "lookup_key = ?", key) == 0; i++) {
			settle(20);
		}
		ContentValues cv = new ContentValues();
		cv.put("picture", picture);
		// No picture marks the contact as using the default photo.
		cv.put("default_photo", picture == null ? 1 : 0);
		db.update("Contacts", cv, "lookup_key = ?", key);
		return id;
	}

	private File picture(String name, int size) throws Exception {
		File f = new File(app.getFilesDir(), name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank square PNG; its width tells which picture the screen loaded.
			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static int width(android.widget.ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	private void ring(String number) throws InterruptedException {
		// The shadow hands the state and number to the registered listener, as Android does.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(CALL_STATE_RINGING, number);
		settle(300);
		// The caller's picture comes from a background task: wait for it, bounded, on a busy machine.
		for (int i = 0; i < 500 && ui() != null && ui().mIncoming != null
				&& ui().mIncoming.iWallpaper.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void state(int state) throws InterruptedException {
		ServiceAgent.getListener().onCallStateChanged(state, "");
		settle(100);
	}

	private void dialOut(String number) throws InterruptedException {
		// The broadcast carries the dialled number before off-hook reaches the listener.
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idle();
		state(CALL_STATE_OFFHOOK);
		settle(200);
	}

	private static CallUI ui() {
		return CallPresenter.getInstance().mUI;
	}

	private List<View> windows() {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		// Every view currently added to the window manager.
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	private static View overlay() {
		return ServiceAgent.getListener().getOverlay();
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** A finger down at the first point, moved through the others and lifted at the last. */
	private void touch(View v, float[]... points) {
		for (int i = 0; i < points.length; i++) {
			// First point goes down, last goes up, every point between moves.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			time += 50;
			v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, points[i][0], points[i][1], 0));
		}
	}

	/** What EventBus caught from the call screen's handlers. */
	private static List<String> caught() {
		List<String> out = new ArrayList<>();
		// EventBus logs an exception thrown by a subscriber at error level under its tag; each
		// such message is kept.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("EventBus")) if (l.type == Log.ERROR) out.add(l.msg);
		return out;
	}

	private void dial(float x, float y) {
		View dial = ui().mOffhook.vDialerContainer;
		// The last point is repeated so the finger lifts on the stop marker after moving onto it.
		touch(dial, new float[] {x, y}, TURN[0], TURN[1], TURN[2], TURN[3], TURN[3]);
	}

	@Test
	public void incomingCallShowsTheCallerThenTheTimerThenSlidesAway() throws Exception {
		// substring(1) drops the path's leading '/', the form the Contacts table stores; a 10 px
		// picture marks this contact's own.
		contact("Anna Berg", "+15551230001", picture("own", 10).getPath().substring(1));
		ring("+15551230001");
		// The overlay is the only view added to the window manager.
		assertEquals(Collections.singletonList(overlay()), windows());
		assertEquals(0, ui().mPager.getCurrentItem());
		assertEquals(View.VISIBLE, ui().mPager.getVisibility());
		assertTrue(ui().mIncoming.iText instanceof ResizingTextTextView);
		assertEquals("Anna Berg", ui().mIncoming.iText.getText().toString());
		assertEquals("+1 555-123-0001", ui().vIncomingTitle.getText().toString());
		// Width 10 shows the contact's own picture was loaded, not a default.
		assertEquals(10, width(ui().mIncoming.iWallpaper));

		state(CALL_STATE_OFFHOOK);
		assertEquals(1, ui().mPager.getCurrentItem());
		assertEquals(View.VISIBLE, ui().mOffhook.vCallTime.getVisibility());
		assertEquals("Anna Berg", ui().mOffhook.oText.getText().toString());

		state(CALL_STATE_IDLE);
		// After idle the title reads "Call ended" and the timer hides.
		assertEquals("Call ended", ui().vOffhookTitle.getText().toString());
		assertEquals(View.INVISIBLE, ui().mOffhook.vCallTime.getVisibility());
		settle(600);
		// The screen is sliding down after the first 600 ms, and is gone after the next.
		assertTrue(overlay().getY() > 0);
		settle(600);
		assertTrue(windows().isEmpty());
		assertNull(overlay());
		// Dismissing the screen clears the presenter's UI.
		assertNull(ui());
	}

	@Test
	public void outgoingCallShowsTheDialledNumberOffHook() throws Exception {
		dialOut("5550123");
		assertEquals(Collections.singletonList(overlay()), windows());
		assertNull(ui().mIncoming);
		assertEquals("5550123", ui().mOffhook.oText.getText().toString());
		assertTrue(ui().mOffhook.btnMute.isEnabled());
		assertEquals(View.VISIBLE, ui().mOffhook.vCallTime.getVisibility());
	}

	@Test
	public void dialTurnsSpeakerAndMuteOnUntilTheCallEndsAndStartsRecording() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		dialOut("5550123");
		// Turns from the button at (24,150) to the marker switch the speaker on; notification 4
		// shows it.
		dial(24, 150);
		assertTrue(audio.isSpeakerphoneOn());
		assertNotNull(notification(4));
		// From (24,276) the turn mutes the microphone; notification 5 shows it.
		dial(24, 276);
		assertTrue(audio.isMicrophoneMute());
		assertNotNull(notification(5));
		// From (150,276) the turn starts recording; the recorder is created in the background,
		// hence the bounded wait.
		dial(150, 276);
		for (int i = 0; i < 50 && CallRecorder.getInstance(app).getRecorder() == null; i++) settle(20);
		assertNotNull(CallRecorder.getInstance(app).getRecorder());

		state(CALL_STATE_IDLE);
		// Ending the call switches speaker and mute off and cancels both notifications.
		assertFalse(audio.isSpeakerphoneOn());
		assertFalse(audio.isMicrophoneMute());
		assertNull(notification(4));
		assertNull(notification(5));
		settle(1200);
		assertTrue(windows().isEmpty());
	}

	@Test
	public void secondCallShowsABannerThatLeavesOnSwitchOrHidesTheScreen() throws Exception {
		contact("Carl Dahl", "5550999", null);
		dialOut("5550123");
		ring("5550999");
		// The second call's banner sits in widget_frame inside the overlay.
		View banner = overlay().findViewById(android.R.id.widget_frame);
		assertEquals("Carl Dahl", ((TextView) banner.findViewById(android.R.id.text1)).getText().toString());
		state(CALL_STATE_OFFHOOK);
		settle(300);
		// Answering the second call removes the banner but keeps the screen.
		assertNull(overlay().findViewById(android.R.id.widget_frame));
		assertEquals(View.VISIBLE, overlay().getVisibility());

		ring("5550999");
		// Answering from the banner removes it and hides the screen, leaving notification 6 to
		// bring it back.
		overlay().findViewById(R.id.answer2nd).performClick();
		assertNull(overlay().findViewById(android.R.id.widget_frame));
		assertEquals(View.GONE, overlay().getVisibility());
		assertNotNull(notification(6));
		// the screen restored from its notification, the second call's off-hook arrives
		notification(6).contentIntent.send();
		settle(700);
		// This off-hook belongs to the second call and must not throw in any handler, checked
		// through caught().
		state(CALL_STATE_OFFHOOK);
		assertEquals(View.VISIBLE, overlay().getVisibility());
		assertEquals(Collections.emptyList(), caught());
	}

	@Test
	public void hideButtonPressedAgainWhileItsFadeReversesHidesTheScreen() throws Exception {
		ring("5550001");
		View hide = ui().mIncoming.iHide;
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		// Down on the button, up after moving off it so the fade starts reversing, then down and
		// up again while it reverses.
		int[] x = {5, -50, 5, 5}, wait = {100, 20, 300, 0};
		for (int i = 0; i < 4; i++) {
			hide.dispatchTouchEvent(MotionEvent.obtain(time, time += 50, actions[i], x[i], 5, 0));
			settle(wait[i]);
		}
		assertEquals(View.GONE, overlay().getVisibility());
	}

	@Test
	public void oneBackPressReachesTheOverlaysCallbackOnce() {
		com.valvania.peekpics.helper.WindowOverlay window = new com.valvania.peekpics.helper.WindowOverlay(app);
		int[] backs = {0};
		// Counts each time the overlay reports a back press.
		window.setCallback(() -> backs[0]++);
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Down and up of the one press make a single callback.
		assertEquals(1, backs[0]);
	}

	@Test
	public void hiddenScreenComesBackFromItsNotification() throws Exception {
		ring("5550001");
		// A tap on the hide button.
		touch(ui().mIncoming.iHide, new float[] {5, 5}, new float[] {5, 5});
		assertEquals(View.GONE, overlay().getVisibility());
		notification(6).contentIntent.send();
		settle(700);
		assertEquals(View.VISIBLE, overlay().getVisibility());
		// The restored screen is back at the top of the window.
		assertEquals(0f, overlay().getY(), 0f);

		// Back hides the screen but keeps its notification while the call lasts.
		overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, overlay().getVisibility());
		assertNotNull(notification(6));
		state(CALL_STATE_IDLE);
		settle(1200);
		// The call's end removes notification 6.
		assertNull(notification(6));
	}

	@Test
	public void knobAnswersAndDialEndsBlockingTheScreen() throws Exception {
		ring("5550001");
		View knob = ui().mIncoming.knob;
		// The knob is dragged by the distance to the answer button, so the drag ends on it.
		float dx = ui().mIncoming.btnAnswerCall.getX() - knob.getX();
		touch(knob, new float[] {200, 100}, new float[] {200 + dx / 2, 100}, new float[] {200 + dx, 100}, new float[] {200 + dx, 100});
		// The screen blocks while the answer is pending, until off-hook arrives.
		assertTrue(ui().mCallScreen.isBlock);
		state(CALL_STATE_OFFHOOK);
		assertFalse(ui().mCallScreen.isBlock);
		assertEquals(1, ui().mPager.getCurrentItem());
		// A turn from the top-left button ends the call, which blocks the screen again.
		dial(24, 24);
		assertTrue(ui().mCallScreen.isBlock);
	}

	@Test
	public void knobDraggedOntoEndAndBackOffDoesNothing() throws Exception {
		ring("5550001");
		View knob = ui().mIncoming.knob;
		float dx = ui().mIncoming.btnEndCall.getX() - knob.getX();
		// Reaching the end button and dragging back before the lift must neither end nor answer.
		touch(knob, new float[] {200, 100}, new float[] {200 + dx, 100}, new float[] {200, 100}, new float[] {200, 100});
		assertFalse(ui().mCallScreen.isBlock);
		assertEquals(0, ui().mPager.getCurrentItem());
	}

	@Test
	public void contactIdCardCoversTheScreenUntilAFlingUp() throws Exception {
		// Turns on the contact-ID card with blue background and yellow text.
		app.getPreferences().edit().putBoolean("gui", true).putBoolean("contact_id", true).putString("duration", "0")
				.putInt("id_bg_color", Color.BLUE).putInt("id_text_color", Color.YELLOW).commit();
		contact("Anna Berg", "+15551230001", null);
		ring("+15551230001");
		TextView name = (TextView) ui().mIncoming.findViewById(android.R.id.text1);
		assertEquals("Anna Berg", name.getText().toString());
		assertEquals(Color.YELLOW, name.getCurrentTextColor());
		CardView card = (CardView) ui().mIncoming.findViewById(R.id.id_card_view);
		assertEquals(Color.BLUE, card.getCardBackgroundColor().getDefaultColor());
		// The picture's parent stays hidden under the card.
		assertEquals(View.INVISIBLE, ui().mIncoming.iParent.getVisibility());

		// Dragging down across the card hides the screen.
		touch(ui().mIncoming, new float[] {160, 100}, new float[] {160, 200}, new float[] {160, 300}, new float[] {160, 400});
		assertEquals(View.GONE, overlay().getVisibility());
		notification(6).contentIntent.send();
		settle(20);
		// Dragging up after the restore removes the card and shows the picture.
		touch(ui().mIncoming, new float[] {160, 400}, new float[] {160, 300}, new float[] {160, 200}, new float[] {160, 100});
		assertEquals(View.VISIBLE, overlay().getVisibility());
		assertEquals(View.VISIBLE, ui().mIncoming.iParent.getVisibility());
		// Vibration is off once the card is gone.
		assertFalse(ui().mIncoming.getVibrate().mVibrateEnabled);
	}

	@Test
	public void previewFromTheContactShowsBothPagesUntilHidden() throws Exception {
		long id = contact("Anna Berg", "+15551230001", null);
		Intent detail = new Intent(app, ContactDetailActivity.class)
				.putExtra("EXTRA_RECORDS", DBHelper.getContact(DBHelper.getInstance(app).getWritableDatabase(), "lookup_key", "lookup" + id))
				.putStringArrayListExtra("Number", new ArrayList<>(Collections.singletonList("+15551230001")));
		// The preview button opens the call screen in a dialog.
		Robolectric.buildActivity(ContactDetailActivity.class, detail).setup().get().findViewById(R.id.radio_preview).performClick();
		settle(300);
		android.app.Dialog preview = ShadowDialog.getLatestDialog();
		// The dialog keeps its call screen in this field.
		CallUI screen = ReflectionHelpers.getField(preview, "screenContainer");
		assertEquals("Anna Berg", screen.mIncoming.iText.getText().toString());
		// A swipe left across the pager moves to the off-hook page.
		touch(screen.mPager, new float[] {280, 200}, new float[] {250, 200}, new float[] {200, 200}, new float[] {120, 200}, new float[] {40, 200}, new float[] {30, 200});
		settle(600);
		assertEquals(1, screen.mPager.getCurrentItem());
		// A tap on the off-hook page's hide button closes the preview.
		touch(screen.mOffhook.oHide, new float[] {5, 5}, new float[] {5, 5});
		assertFalse(preview.isShowing());
	}

	@Test
	public void callActivityShowsTheCallScreenOfItsCall() throws Exception {
		contact("Anna Berg", "+15551230001", null);
		// The activity takes the overlay that the service's listener made; no route starts it.
		ReflectionHelpers.callInstanceMethod(ServiceAgent.getListener(), "newOverlay",
				ReflectionHelpers.ClassParameter.from(Context.class, app));
		// Sticky, so the activity receives the ringing state when it registers.
		EventBus.getDefault().postSticky(new PhoneCallData(CALL_STATE_RINGING, "+15551230001", false));
		ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class).setup();
		CallActivity activity = controller.get();
		settle(300);
		// The activity shows the overlay's own pager, not a copy.
		assertSame(activity.mUI.mPager, ((android.view.ViewGroup) overlay()).getChildAt(0));
		assertEquals("Anna Berg", activity.mUI.mIncoming.iText.getText().toString());
		EventBus.getDefault().post(new PhoneCallData(CALL_STATE_OFFHOOK, "", false));
		assertEquals(1, activity.mUI.mPager.getCurrentItem());
		EventBus.getDefault().post(new PhoneCallData(CALL_STATE_IDLE, "", false));
		settle(1200);
		assertNull(overlay());
		// The call's end removes the overlay and finishes the activity.
		assertTrue(activity.isFinishing());
		controller.destroy();
	}

	@Test
	public void contactsWithoutOwnPictureAndUnknownNumbersGetTheSettingsPictures() throws Exception {
		// Default pictures of 30 px for contacts without a photo and 40 px for unknown numbers;
		// long_names "1" makes long names scroll.
		app.getPreferences().edit().putString("delay", "0").putString("duration", "0")
				.putStringSet("long_names", Collections.singleton("1"))
				.putString("default_no_photo", picture("nophoto", 30).getPath().substring(1))
				.putString("default_unknown", picture("unknown", 40).getPath().substring(1)).commit();
		long photo = contact("Anna Berg", "5550001", null);
		// A 20 px system photo for the first contact only.
		contacts.setPhoto(photo, java.nio.file.Files.readAllBytes(picture("system", 20).toPath()));
		// No where clause, but only the first contact exists yet, so only it gets the photo's id.
		DBHelper.getInstance(app).getWritableDatabase().execSQL("update Contacts set photo_file = ?", new Object[] {photo});
		contact("Carl Dahl", "5550002", null);
		// Widths expected for the system photo, the no-photo default and the unknown default, in
		// that order.
		int[] expected = {20, 30, 40};
		String[] numbers = {"5550001", "5550002", "5550003"};
		for (int i = 0; i < 3; i++) {
			// Ends the previous call before the next ring.
			if (i > 0) state(CALL_STATE_IDLE);
			ring(numbers[i]);
			assertEquals(expected[i], width(ui().mIncoming.iWallpaper));
			// With long_names on, the name text sits in a HorizontalScrollView.
			assertTrue(ui().mIncoming.iText.getParent() instanceof HorizontalScrollView);
		}
		assertEquals("5550003", ui().mIncoming.iText.getText().toString());
		// An unknown number shows itself as the name and leaves the title empty.
		assertEquals("", ui().vIncomingTitle.getText().toString());
	}

	@Test
	public void callWhileTheLastScreenSlidesAwayGetsItsOwnScreen() throws Exception {
		// A longer duration keeps the first screen sliding when the second call rings.
		app.getPreferences().edit().putString("duration", "20").commit();
		ring("5550001");
		state(CALL_STATE_IDLE);
		settle(800);
		assertTrue(overlay().getY() > 0);
		ring("5550002");
		settle(2000);
		// The second call gets a single fresh overlay at the top, not the one sliding away.
		assertEquals(Collections.singletonList(overlay()), windows());
		assertEquals(0f, overlay().getY(), 0f);
		assertEquals("5550002", ui().mIncoming.iText.getText().toString());
		state(CALL_STATE_IDLE);
		settle(2600);
		assertTrue(windows().isEmpty());
	}

	@Test
	public void noScreenWhenIncomingIsOffOrTheNumberIsAServiceCode() throws Exception {
		// With incoming off, neither ringing nor off-hook shows a screen.
		app.getPreferences().edit().putBoolean("incoming", false).commit();
		ring("5550001");
		state(CALL_STATE_OFFHOOK);
		assertTrue(windows().isEmpty());
		state(CALL_STATE_IDLE);
		// A dialled service code gets no screen either.
		dialOut("*#06#");
		assertTrue(windows().isEmpty());
	}
}
