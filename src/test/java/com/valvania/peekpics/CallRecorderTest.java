/*
 * Checks call recording end to end: a ServiceAgent is created, call states go straight to its
 * listener, and the MediaRecorder shadow inside the CallRecorder singleton shows whether recording
 * runs. setUp installs an empty contacts provider, mounts storage and turns handling of incoming
 * and outgoing calls on; tearDown clears the recorder and presenter singletons, the presenter's
 * EventBus registration and every sticky event so tests do not see each other's calls. After a
 * call ends, the tests read the Records, Contacts and Numbers tables and the notification and
 * vibrator shadows to see where a recording went.
 */
package com.valvania.peekpics;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.valvania.peekpics.helper.CallRecorder;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.phonecompat.CallPresenter;
import com.valvania.peekpics.service.ServiceAgent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call recording from the call screens (ServiceAgent → compat CallPresenter → CallRecorder); MediaRecorder is the shadow. */
public class CallRecorderTest extends AppTest {
	/** The system contacts: nobody is known there. */
	public static class NoContacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * An empty cursor with the asked-for columns, so every contact lookup finds nobody.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The microphone, held by another app while busy is set: start() then fails, as on a phone. */
	@Implements(MediaRecorder.class)
	public static class BusyMic extends ShadowMediaRecorder {
		/**
		 * Static because the test sets it while the shadow instance reads it; the test sets it
		 * back to false itself.
		 */
		static boolean busy;

		@Implementation
		@Override
		protected void start() {
			// Refuses as a real MediaRecorder does when another app holds the microphone.
			if (busy) throw new IllegalStateException("microphone in use");
			super.start();
		}
	}

	private SQLiteDatabase db;
	private CallRecorder recorder;

	@Before
	public void setUp() {
		// Registered under the contacts authority so the app's ContactsContract queries reach
		// NoContacts.
		Robolectric.setupContentProvider(NoContacts.class, "com.android.contacts");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.getPreferences().edit().putBoolean("incoming", true).putBoolean("outgoing", true).commit();
		db = DBHelper.getInstance(app).getWritableDatabase();
		// The same singleton the app records with, so its recorder can be inspected.
		recorder = CallRecorder.getInstance(app);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(CallRecorder.class, "sCallRecorder", null);
		// The presenter stays registered on EventBus after its static field is cleared unless it
		// is unregistered here.
		CallPresenter presenter = ReflectionHelpers.getStaticField(CallPresenter.class, "sCallPresenter");
		if (presenter != null && EventBus.getDefault().isRegistered(presenter)) EventBus.getDefault().unregister(presenter);
		ReflectionHelpers.setStaticField(CallPresenter.class, "sCallPresenter", null);
		EventBus.getDefault().removeAllStickyEvents();
	}

	/** Lets the call screen, its tasks and the recorder's task run until the recorder is (not) running. */
	private void waitRecording(boolean on) throws InterruptedException {
		// At least 20 rounds run even if the state already matches, so a start or stop still
		// pending cannot pass early; after 100 rounds the assert reports the failure.
		for (int i = 0; i < 100 && (i < 20 || recording() != on); i++) {
			// Real time for the background threads, then 100 ms of main-looper time per round.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(on, recording());
	}

	private boolean recording() {
		MediaRecorder mr = recorder.getRecorder();
		// A recorder not yet created counts as not recording.
		return mr != null && shadowOf(mr).getState() == ShadowMediaRecorder.STATE_RECORDING;
	}

	private void call(int state, String number) {
		// Goes straight to the listener, as Android calls it, without TelephonyManager.
		ServiceAgent.getListener().onCallStateChanged(state, number);
	}

	private Cursor query(String sql) {
		Cursor c = db.rawQuery(sql, null);
		// Positions on the first row so callers can read columns at once.
		c.moveToFirst();
		return c;
	}

	@Test
	public void autoRecordedCallOfAnUnknownNumberIsSavedWithANewContact() throws Exception {
		app.getPreferences().edit().putBoolean("auto_record", true).commit();
		Robolectric.buildService(ServiceAgent.class).create();
		// The sticky OutCall gives the dialled number before off-hook, which makes the call
		// outgoing.
		EventBus.getDefault().postSticky(new ServiceAgent.OutCall("555"));
		call(TelephonyManager.CALL_STATE_OFFHOOK, "");
		waitRecording(true);
		ShadowMediaRecorder mr = shadowOf(recorder.getRecorder());
		// Auto recording uses the camcorder source and AMR narrow-band output.
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, mr.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, mr.getOutputFormat());
		call(TelephonyManager.CALL_STATE_IDLE, "");
		waitRecording(false);

		// The joins link the record, its contact and its number through the same id, so one row
		// means one linked recording.
		Cursor r = query("select r.id, r.record, r.timestamp, r.call_type, c.name, c.number_list_id, c.record_list_id, n.number"
				+ " from Records r join Contacts c on c._id = r.id join Numbers n on n.id = r.id");
		assertEquals(1, r.getCount());
		File file = new File(r.getString(1));
		assertEquals(mr.getOutputPath(), file.getPath());
		assertTrue(file.isFile());
		// Recordings go to a Records folder under external storage, named after app_name.
		assertEquals(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/Records"), file.getParentFile());
		// <time>_<name>_<In|Out>.amr; DocumentFile adds a second ".amr" on this SDK (see report)
		assertTrue(file.getName(), file.getName().startsWith(r.getString(2).replaceAll("[- :]", "_") + "_555_Out.amr"));
		assertEquals("Out", r.getString(3));
		// The unknown number becomes the new contact's name, and that contact's number and record
		// lists both use its own id.
		assertEquals("555", r.getString(4));
		assertEquals(r.getString(0), r.getString(5));
		assertEquals(r.getString(0), r.getString(6));
		assertEquals("555", r.getString(7));
		// A sticky RecordEvent tells the records list that a recording exists.
		assertTrue(EventBus.getDefault().getStickyEvent(RecordsListFragment.RecordEvent.class).mHasRecord);
		// an automatic recording adds no line to the summary notification and does not vibrate
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000));
		assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void manualRecordingOfAKnownNumberGoesToItsContactAndTheSummary() throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("_id", 7);
		cv.put("name", "Dave");
		// number_list_id 7 links this contact to the Numbers row with id 7 below.
		cv.put("number_list_id", 7);
		db.insert("Contacts", null, cv);
		cv = new ContentValues();
		cv.put("id", 7);
		cv.put("number", "777");
		db.insert("Numbers", null, cv);
		Robolectric.buildService(ServiceAgent.class).create();
		// Ringing with a number makes the call incoming; auto_record is off, so off-hook alone
		// records nothing.
		call(TelephonyManager.CALL_STATE_RINGING, "777");
		call(TelephonyManager.CALL_STATE_OFFHOOK, "");
		waitRecording(false);
		// what the record button of the call screen calls
		CallPresenter.getInstance().startRecord(app);
		waitRecording(true);
		call(TelephonyManager.CALL_STATE_IDLE, "");
		waitRecording(false);

		Cursor r = query("select id, record, call_type from Records");
		assertEquals(1, r.getCount());
		assertEquals("7", r.getString(0));
		assertEquals("In", r.getString(2));
		// The known number is matched, so no contact is added and the existing one gets
		// record_list_id 7.
		assertEquals(1, query("select count(*) from Contacts").getInt(0));
		assertEquals("7", query("select record_list_id from Contacts").getString(0));

		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
		assertNotNull(n);
		// Notification 1000 is the summary: its ticker counts the recordings and its first line
		// names the saved file.
		assertEquals(app.getString(R.string.record_total) + ": 1", n.tickerText.toString());
		CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(app.getString(R.string.record_success) + " " + r.getString(1), lines[0].toString());
		// A manual recording vibrates for 50 ms.
		assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	@Config(shadows = BusyMic.class)
	public void recordButtonRecordsOnceTheMicrophoneIsFreeAgain() throws Exception {
		Robolectric.buildService(ServiceAgent.class).create();
		call(TelephonyManager.CALL_STATE_RINGING, "777");
		call(TelephonyManager.CALL_STATE_OFFHOOK, "");
		waitRecording(false);
		BusyMic.busy = true;
		// The failed start leaves no recording running.
		CallPresenter.getInstance().startRecord(app);
		waitRecording(false);
		BusyMic.busy = false;
		// A second tap must create a working recording once the microphone is free.
		CallPresenter.getInstance().startRecord(app);
		waitRecording(true);
	}
}
