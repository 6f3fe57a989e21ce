package com.valvania.peekpics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvania.peekpics.phonecompat.CallPresenter;
import com.valvania.peekpics.service.ServiceAgent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Ringtones page (add-on page 2 of MainActivity), the audio file picker and the ringtone rotation. */
public class RingtonesTest extends RingtoneBase {

	/**
	 * Writes an 8x8 PNG into the app's files directory and returns its path, so the media store
	 * entry has a real cover file that the row's image loader can decode.
	 */
	String cover() throws Exception {
		File f = new File(app.getFilesDir(), "cover.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}

	/**
	 * Undoes global state that only these tests touch: the default time zone, the call presenter
	 * singleton and the event bus, so a later test's ring starts from nothing.
	 */
	@After
	public void tearDown() {
		TimeZone.setDefault(null);
		// The presenter is unregistered before its static instance is dropped; otherwise the bus
		// would keep delivering call events to an instance no longer reachable.
		CallPresenter p = CallPresenter.getInstance();
		if (EventBus.getDefault().isRegistered(p)) EventBus.getDefault().unregister(p);
		// Sticky events stay on the bus and would be replayed to the next subscriber that
		// registers in a later test.
		EventBus.getDefault().removeAllStickyEvents();
		ReflectionHelpers.setStaticField(CallPresenter.class, "sCallPresenter", null);
	}

	@Test
	public void pageListsTheCurrentPlaylistAndPreviewsATappedRingtone() throws Exception {
		// A device in a half-hour zone: a duration must not be shifted like a clock time.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		// Arguments are media id, path, title, artist, duration in ms and cover path; 185000 ms is
		// 3 min 5 s.
		media.song(5, "/sdcard/Music/a.mp3", "Alpha", "Ann", 185000, cover());
		// Both playlists hold a file, but only Rock becomes current, so b.mp3 from Pop must not
		// show.
		long rock = playlist("Rock"), pop = playlist("Pop");
		ringtone(rock, 5, "/sdcard/Music/a.mp3", "Ann");
		ringtone(pop, 6, "/sdcard/Music/b.mp3", "Bob");
		current(rock);
		MainActivity a = page();
		RingtoneListFragment f = ringtones(a);
		ListView list = f.getListView();

		// The action bar title names the current playlist.
		assertEquals("Rock", a.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("a.mp3"), names(list));
		assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
		// 185000 ms gives 185 s, that is 3 min and 5 s, so "03:05"; formatting it as a clock time
		// in a +5:30 zone would add the offset.
		assertEquals("03:05", ((TextView) list.getChildAt(0).findViewById(R.id.duration)).getText().toString());
		ImageView cover = (ImageView) list.getChildAt(0).findViewById(android.R.id.icon);
		// The cover is decoded on an image loader thread, so poll (bounded) until the icon holds a
		// LayerDrawable before asserting.
		waitFor(() -> cover.getDrawable() instanceof LayerDrawable);
		assertTrue(cover.getDrawable() instanceof LayerDrawable);

		// Gives the shadow player a 3 s clip at this path, so tapping the row can prepare and
		// start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/a.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		tap(list, 0);
		View player = f.getView().findViewById(R.id.bottom_player);
		CheckBox play = (CheckBox) player.findViewById(R.id.btn_play);
		// A checked play button marks the preview as playing.
		assertTrue(play.isChecked());
		assertEquals("a.mp3", ((TextView) player.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Ann", ((TextView) player.findViewById(android.R.id.text2)).getText().toString());

		// Moving the main looper's clock 4 s runs past the 3 s clip, so the completion callback
		// fires and unchecks the button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(play.isChecked());
	}

	@Test
	public void newPlaylistIsStoredAndBecomesCurrent() {
		// With no current playlist stored the title falls back to "Ringtones".
		MainActivity a = page();
		assertEquals("Ringtones", a.getSupportActionBar().getTitle());
		shadowOf(a).clickMenuItem(R.id.menu_playlist_new);
		settle();
		confirm("Jazz");
		// On an empty table the first playlist gets _id 1, and that id is what current_playlist
		// now holds.
		assertEquals(Arrays.asList("1|Jazz"), rows("select _id, name from Playlists"));
		assertEquals(1, current());
		assertEquals("Jazz", a.getSupportActionBar().getTitle());
		// Once a current playlist exists, the page's add button is enabled.
		assertTrue(a.findViewById(R.id.btn_add).isEnabled());
	}

	/**
	 * Three files in two folders: ids 5 and 6 under /sdcard/Music/ and id 7 under
	 * /sdcard/Ringtones/, lasting 185 s, 61 s and 5 s.
	 */
	void songs() {
		media.song(5, "/sdcard/Music/a.mp3", "Alpha", "Ann", 185000, null);
		media.song(6, "/sdcard/Music/b.mp3", "Beta", "Bob", 61000, null);
		media.song(7, "/sdcard/Ringtones/c.mp3", "Gamma", "Cy", 5000, null);
	}

	/** Taps the page's add button and opens the selection screen it starts. */
	RingtoneSelectActivity select(MainActivity a, Intent[] started) {
		// started is an out-parameter: its first slot keeps the intent so the caller can later
		// deliver the result to the page.
		a.findViewById(R.id.btn_add).performClick();
		// getNextStartedActivity takes the intent off the shadow's queue, so each start can be
		// read once.
		started[0] = shadowOf(a).getNextStartedActivity();
		assertEquals(RingtoneSelectActivity.class.getName(), started[0].getComponent().getClassName());
		// Built from the started intent, so the selection screen gets whatever extras the page put
		// in it.
		RingtoneSelectActivity s = Robolectric.buildActivity(RingtoneSelectActivity.class, started[0]).setup().get();
		settle();
		return s;
	}

	@Test
	public void checkedAudioFilesAreAddedToThePlaylist() {
		songs();
		current(playlist("Rock"));
		MainActivity a = page();
		Intent[] started = new Intent[1];
		RingtoneSelectActivity s = select(a, started);
		ListView list = list(s);
		assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), names(list));
		Spinner spinner = (Spinner) s.findViewById(R.id.spinner);
		// Three folder entries, the third being the Ringtones folder that songs() used.
		assertEquals(3, spinner.getCount());
		assertEquals("/sdcard/Ringtones/", spinner.getItemAtPosition(2));

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/b.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// A tap on a row previews it, shown by the play panel's title, without checking it;
		// checking goes through the row's check box.
		tap(list, 1);
		assertEquals("Beta", ((TextView) s.findViewById(R.id.play_panel).findViewById(android.R.id.text1)).getText().toString());

		check(list, 0);
		check(list, 2);
		// The selection bar title counts checked rows: a.mp3 and c.mp3 give "2".
		assertEquals("2", cabTitle(s));
		// Back finishes the screen with its result instead of dropping the selection.
		s.onBackPressed();
		assertTrue(s.isFinishing());
		deliver(s, a, started[0]);
		assertEquals(Arrays.asList("a.mp3", "c.mp3"), names(ringtones(a).getListView()));
		// Each new row holds playlist id 1, media id, path, file name, duration as text and
		// artist, with album_id equal to the media id.
		assertEquals(Arrays.asList("1|5|/sdcard/Music/a.mp3|a.mp3|185000|Ann|5", "1|7|/sdcard/Ringtones/c.mp3|c.mp3|5000|Cy|7"),
				rows("select id, ringtone_id, ringtone, name, duration, artist, album_id from Ringtones order by name"));
	}

	@Test
	public void onlyRingtonesNotYetInThePlaylistAreAdded() {
		songs();
		long rock = playlist("Rock");
		ringtone(rock, 5, "/sdcard/Music/a.mp3", "Ann");
		current(rock);
		MainActivity a = page();
		Intent[] started = new Intent[1];
		RingtoneSelectActivity s = select(a, started);
		check(list(s), 0);
		check(list(s), 1);
		s.onBackPressed();
		deliver(s, a, started[0]);
		// a.mp3 was already in Rock, so it appears once: checking it again adds no second row.
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), names(ringtones(a).getListView()));
	}

	@Test
	public void folderFilterListsOneFolderAndKeepsTheSelectionBar() {
		songs();
		current(playlist("Rock"));
		MainActivity a = page();
		Intent[] started = new Intent[1];
		RingtoneSelectActivity s = select(a, started);
		s.findViewById(R.id.spinner_panel).performClick();
		((Spinner) s.findViewById(R.id.spinner)).setSelection(2);
		settle();
		// Only c.mp3 lies in /sdcard/Ringtones/, so the filtered list has one row.
		assertEquals(Arrays.asList("c.mp3"), names(list(s)));
		assertEquals(View.VISIBLE, s.findViewById(R.id.cab_toolbar).getVisibility());
		((Toolbar) s.findViewById(R.id.cab_toolbar)).getMenu()
				.performIdentifierAction(R.id.menu_select_check, 0);
		// Check-all acts on the filtered rows only: one visible row gives "1".
		assertEquals("1", cabTitle(s));
		s.onBackPressed();
		deliver(s, a, started[0]);
		// The result carries only what was checked under the filter.
		assertEquals(Arrays.asList("c.mp3"), names(ringtones(a).getListView()));
	}

	@Test
	public void checkedRingtonesAreDeletedThroughTheSelectionBar() {
		long rock = playlist("Rock");
		ringtone(rock, 5, "/sdcard/Music/a.mp3", "Ann");
		ringtone(rock, 6, "/sdcard/Music/b.mp3", "Bob");
		// The same file in another playlist stays there.
		long pop = playlist("Pop");
		ringtone(pop, 5, "/sdcard/Music/a.mp3", "Ann");
		current(rock);
		MainActivity a = page();
		RingtoneListFragment f = ringtones(a);
		// The second entry of the more popup opens selection mode on the page.
		more(a, 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.cab_toolbar).getVisibility());
		// In selection mode a tap checks the row instead of starting a preview.
		tap(f.getListView(), 0);
		assertEquals("1", cabTitle(a));
		a.findViewById(R.id.btn_delete).performClick();
		settle();
		// The delete confirmation has no text field, hence null.
		confirm(null);
		assertEquals(Arrays.asList("b.mp3"), names(f.getListView()));
		// Only Rock's a.mp3 row is gone: deletion is limited to the current playlist's id, and Pop
		// keeps its copy. Ordering by id puts Rock first since it was inserted first.
		assertEquals(Arrays.asList(rock + "|b.mp3", pop + "|a.mp3"), rows("select id, name from Ringtones order by id"));
		// The selection bar closes once the delete is done.
		assertEquals(View.GONE, a.findViewById(R.id.cab_toolbar).getVisibility());
	}

	@Test
	public void moreBeforeThePlaylistHasLoadedOffersItsFirstEntry() {
		long rock = playlist("Rock");
		ringtone(rock, 5, "/sdcard/Music/a.mp3", "Ann");
		current(rock);
		// The page's query waits behind a write, as on a slow store.
		db.beginTransaction();
		try {
			// The page opens while the query cannot finish, so the popup is read before any
			// playlist data has arrived.
			MainActivity a = page();
			a.findViewById(R.id.menu_more).performClick();
			ListView popup = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
			// Just one entry is offered until the playlist has loaded.
			assertEquals(1, popup.getAdapter().getCount());
		} finally {
			// Ending the transaction without marking it successful rolls back nothing here, since
			// nothing was written; it lets the blocked query run.
			db.endTransaction();
		}
	}

	@Test
	public void theSelectionScreenFollowsTheMediaStore() {
		songs();
		current(playlist("Rock"));
		MainActivity a = page();
		Intent[] started = new Intent[1];
		RingtoneSelectActivity s = select(a, started);
		// a.mp3 is checked before the store changes, to show that its check survives the reload.
		check(list(s), 0);
		// A file of over an hour arrives while the screen is open; it sorts first.
		media.song(4, "/sdcard/Music/0.mp3", "Zero", "Zed", 3903000, null);
		ListView list = list(s);
		// The list reloads on its own after the media store change; wait (bounded) for the fourth
		// row.
		waitFor(() -> list.getCount() == 4);
		// Scrolls back to the top so child 0 is the first row in the list.
		list.setSelection(0);
		settle();
		assertEquals(Arrays.asList("0.mp3", "a.mp3"), names(list).subList(0, 2));
		// 3903000 ms is 3903 s, 1 h 5 min 3 s; past an hour the hours are shown too.
		assertEquals("1:05:03", ((TextView) list.getChildAt(0).findViewById(R.id.duration)).getText().toString());
		// The check follows the file, not the position: the new row 0 is unchecked and a.mp3, now
		// row 1, is still checked.
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.radio_account)).isChecked());
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.radio_account)).isChecked());
		s.onBackPressed();
		deliver(s, a, started[0]);
		// The new file was never checked, so only a.mp3 is added.
		assertEquals(Arrays.asList("a.mp3"), names(ringtones(a).getListView()));
	}

	@Test
	public void aFileThatCannotBeOpenedIsNotPlayed() {
		songs();
		long rock = playlist("Rock");
		ringtone(rock, 5, "/sdcard/Music/a.mp3", "Ann");
		current(rock);
		// The shadow player throws this IOException when given that path, as for a file removed
		// after being listed.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/a.mp3"), new IOException("removed"));
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/b.mp3"), new IOException("removed"));
		MainActivity a = page();
		tap(ringtones(a).getListView(), 0);
		// After the failed open the play button stays off instead of showing playback.
		assertFalse(((CheckBox) a.findViewById(R.id.btn_play)).isChecked());
		RingtoneSelectActivity s = select(a, new Intent[1]);
		// Row 1 of the selection list is b.mp3, which fails the same way.
		tap(list(s), 1);
		assertFalse(((CheckBox) s.findViewById(R.id.btn_play)).isChecked());
	}

	@Test
	public void thePreviewEndsWhenItsScreenIsRecreated() {
		songs();
		long rock = playlist("Rock");
		ringtone(rock, 5, "/sdcard/Music/a.mp3", "Ann");
		current(rock);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/a.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainActivity a = page();
		RingtoneSelectActivity s = select(a, new Intent[1]);
		tap(list(s), 0);
		// The selection fragment keeps its player in a static field; reading it lets the test
		// follow that player after the screen is rebuilt.
		MediaPlayer q = ReflectionHelpers.getStaticField(RingtoneSelectFragment.class, "mMediaPlayer");
		assertTrue(q.isPlaying());
		s.recreate();
		settle();
		// State.END is reached only through release(), so recreating the screen released the
		// playing preview.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(q).getState());
		tap(ringtones(a).getListView(), 0);
		// The list fragment keeps its own static player, checked the same way when MainActivity is
		// rebuilt.
		MediaPlayer p = ReflectionHelpers.getStaticField(RingtoneListFragment.class, "mMediaPlayer");
		assertTrue(p.isPlaying());
		a.recreate();
		settle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
	}

	/** An incoming call as the telephony host gives it, with the call screen's service running. */
	void ring() {
		TestContacts.install();
		app.getPreferences().edit().putBoolean("incoming", true).commit();
		Robolectric.buildService(ServiceAgent.class).create();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow telephony manager reports the new state to registered listeners, which is how
		// the service learns of the call.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550001");
		settle();
	}

	String systemRingtone() {
		// Reads the system "ringtone" setting; null means the app has not written it.
		return Settings.System.getString(app.getContentResolver(), "ringtone");
	}

	@Test
	public void withTheSwitchOnAnIncomingCallSetsARingtoneOfThePlaylist() {
		long rock = playlist("Rock");
		ringtone(rock, 5, "/sdcard/Music/a.mp3", "Ann");
		ringtone(playlist("Pop"), 6, "/sdcard/Music/b.mp3", "Bob");
		current(rock);
		MainActivity a = page();
		// The first entry of the more popup opens the ringtone settings screen.
		more(a, 0);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(RingtoneSettingsActivity.class.getName(), started.getComponent().getClassName());
		RingtoneSettingsActivity s = Robolectric.buildActivity(RingtoneSettingsActivity.class, started).setup().get();
		settle();
		((RecyclerView) s.findViewById(R.id.list)).getChildAt(0).performClick();
		// Tapping the first settings row turns the "ringtone" preference on.
		assertTrue(app.getPreferences().getBoolean("ringtone", false));
		ring();
		// The ringtone is written off the main thread, so wait (bounded) until the setting
		// appears.
		waitFor(() -> systemRingtone() != null);
		// The media store's audio URI of the playlist's only ringtone (file id 5).
		assertTrue(systemRingtone(), systemRingtone().matches("content://media/\\w+/audio/media/5"));
	}

	@Test
	public void anEmptyCurrentPlaylistLeavesTheRingtoneAndTheCallScreenAlone() {
		final List<Throwable> crashes = new ArrayList<>();
		// Exceptions thrown on background threads are collected here instead of only ending their
		// thread, so the test can fail on them.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// The switch is on, but the current playlist Rock has no rows.
		app.getPreferences().edit().putBoolean("ringtone", true).commit();
		current(playlist("Rock"));
		ring();
		settle();
		// No thread failed while handling a call with an empty playlist.
		assertEquals(Collections.emptyList(), crashes);
		// The system ringtone setting was never written.
		assertNull(systemRingtone());
	}
}
