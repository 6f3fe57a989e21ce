/*
 * Exercises the background service through Robolectric's service controller and shadow system
 * services: a boot broadcast starts it, its foreground notification depends on the tray_icon
 * preference, destroying it schedules an alarm that starts it again, and a running instance
 * mirrors contact changes into the app database. Database writes happen on other threads, so they
 * are awaited by polling with CallScreenTest.settle, bounded at 100 rounds, and singletons are
 * reset after each test.
 */
package com.valvania.peekpics;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.service.ServiceAgent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The background service: its start, tray notification, self-restart and contacts sync. */
public class ServiceAgentTest extends AppTest {
	/**
	 * The action the boot path is expected to carry, and the one service() starts with.
	 */
	private static final Intent START = new Intent("SERVICE_START");

	@After
	public void resetSingletons() {
		CallScreenTest.reset();
	}

	private Intent nextStartedService() {
		// The boot broadcast is delivered through the main looper, so it must run before the
		// started-service queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	private ServiceAgent service() {
		// Runs onCreate then onStartCommand (flags 0, start id 1), the path on which the
		// foreground notification is set up.
		return Robolectric.buildService(ServiceAgent.class, START).create().startCommand(0, 1).get();
	}

	@Test
	public void bootStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = nextStartedService();
		assertEquals(ServiceAgent.class.getName(), started.getComponent().getClassName());
		assertEquals("SERVICE_START", started.getAction());
	}

	@Test
	public void trayNotificationOpensSettingsAndContacts() throws Exception {
		// With tray_icon unset the service runs without a foreground notification.
		assertNull(shadowOf(service()).getLastForegroundNotification());
		app.getPreferences().edit().putBoolean("tray_icon", true).commit();
		Notification tray = shadowOf(service()).getLastForegroundNotification();
		ShadowApplication sa = shadowOf(app);
		// Action index and page match: action 0 opens MainActivity with EXTRA_START 0, action 1
		// with EXTRA_START 1.
		for (int page = 0; page < 2; page++) {
			tray.actions[page].actionIntent.send();
			Intent opened = sa.getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals(page, opened.getIntExtra("EXTRA_START", -1));
		}
	}

	@Test
	public void destroyedServiceRestartsThroughTheAlarm() throws Exception {
		Robolectric.buildService(ServiceAgent.class).create().destroy();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// An RTC_WAKEUP alarm fires even while the device sleeps.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		alarm.operation.send();
		assertEquals(ServiceAgent.class.getName(), nextStartedService().getComponent().getClassName());
	}

	private static String name(SQLiteDatabase db, String lookupKey) {
		return DBHelper.getContactData(db, "Contacts", "lookup_key", lookupKey, "name");
	}

	/** Waits (bounded) until the contact's stored name is the given one. */
	private static String await(SQLiteDatabase db, String lookupKey, String expected) throws InterruptedException {
		// String.valueOf turns null into "null" on both sides, so an expected null waits until the
		// row is gone: for a deleted contact "null".equals("null") ends the loop.
		for (int i = 0; i < 100 && !String.valueOf(expected).equals(String.valueOf(name(db, lookupKey))); i++) {
			CallScreenTest.settle(20);
		}
		return name(db, lookupKey);
	}

	@Test
	public void contactChangesReachTheDatabaseAlsoAfterARestart() throws Exception {
		TestContacts contacts = TestContacts.install();
		SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
		ServiceController<ServiceAgent> running = Robolectric.buildService(ServiceAgent.class).create();
		long anna = contacts.add("Anna Berg", "+15551230001");
		assertEquals("Anna Berg", await(db, "lookup" + anna, "Anna Berg"));
		// The numbers are written just after the contact's row.
		for (int i = 0; i < 100 && DBHelper.getContactData(db, "Numbers", "id", "1", "number") == null; i++) {
			CallScreenTest.settle(20);
		}
		assertEquals("+15551230001", DBHelper.getContactData(db, "Numbers", "id", "1", "number"));
		// A second contact, so the rename and delete after the restart each touch a different row.
		long carl = contacts.add("Carl Dahl", "5550002");
		assertEquals("Carl Dahl", await(db, "lookup" + carl, "Carl Dahl"));

		// A new instance must register for changes again, or the later rename and delete would
		// never reach the database.
		running.destroy();
		running = Robolectric.buildService(ServiceAgent.class).create();
		contacts.rename(anna, "Anna Bergman");
		assertEquals("Anna Bergman", await(db, "lookup" + anna, "Anna Bergman"));
		contacts.delete(carl);
		// Deleting the contact removes its row, so the stored name becomes null.
		assertNull(await(db, "lookup" + carl, null));
		running.destroy();
	}
}
