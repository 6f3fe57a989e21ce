package com.valvania.peekpics;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Tips;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Ringtones page set-up: the media store stand-in, add-on "1" as page 2, DB rows and UI steps. */
public abstract class RingtoneBase extends AppTest {
	protected TestMedia media;
	protected SQLiteDatabase db;

	@Before
	public void setUpRingtones() {
		media = TestMedia.install();
		// Only the Ringtones add-on (page 2); all tips seen, so no tips dialog covers the page.
		app.getPreferences().edit().putStringSet("addons", Collections.singleton("1"))
				.putStringSet("tip_tags", new HashSet<>(Tips.getTipTags())).commit();
		db = DBHelper.getInstance(app).getWritableDatabase();
	}

	@After
	public void tearDownRingtones() {
		ReflectionHelpers.setStaticField(RingtoneListFragment.class, "mMediaPlayer", null);
		ReflectionHelpers.setStaticField(RingtoneSelectFragment.class, "mMediaPlayer", null);
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
		media.shutdown();
	}

	/**
	 * Lets loaders and image tasks finish on their own threads (bounded) while the main looper
	 * runs 16 ms frames (about 0.3 s of clock: layouts and the 200 ms selection bar animation).
	 */
	static void settle() {
		for (int i = 0; i < 20; i++) {
			try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** Settles until the condition holds (bounded). */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) settle();
	}

	long playlist(String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		return db.insert("Playlists", null, cv);
	}

	/** A Ringtones row as the app writes it for media file id. */
	void ringtone(long playlist, long id, String path, String artist) {
		ContentValues cv = new ContentValues();
		cv.put("id", playlist);
		cv.put("ringtone_id", id);
		cv.put("ringtone", path);
		cv.put("name", path.substring(path.lastIndexOf('/') + 1));
		cv.put("duration", "185000");
		cv.put("artist", artist);
		cv.put("album_id", id);
		db.insert("Ringtones", null, cv);
	}

	void current(long playlist) {
		app.getPreferences().edit().putLong("current_playlist", playlist).commit();
	}

	long current() {
		return app.getPreferences().getLong("current_playlist", -1);
	}

	/** "col|col" per row of a DB query, in the given order. */
	List<String> rows(String sql) {
		List<String> out = new ArrayList<>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) s.append(i > 0 ? "|" : "").append(c.getString(i));
			out.add(s.toString());
		}
		c.close();
		return out;
	}

	/** MainActivity with its Ringtones tab tapped. */
	MainActivity page() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(2).select();
		settle();
		return a;
	}

	RingtoneListFragment ringtones(MainActivity a) {
		return (RingtoneListFragment) a.getPagerAdapter().getFragmentByClassId(3);
	}

	/** text1 of each row of a list. */
	static List<String> names(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		return out;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	static void check(ListView list, int position) {
		list.getChildAt(position).findViewById(R.id.radio_account).performClick();
	}

	static String cabTitle(Activity a) {
		return String.valueOf(((Toolbar) a.findViewById(R.id.cab_toolbar)).getTitle());
	}

	static void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		settle();
	}

	static void longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
				list.getItemIdAtPosition(position));
		settle();
	}

	/** Taps the toolbar's "more" button and the entry at position of the popup that opens. */
	static void more(Activity a, int position) {
		a.findViewById(R.id.menu_more).performClick();
		settle();
		tap((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), position);
	}

	/** Confirms the latest dialog, typing text into its input first when text is not null. */
	static void confirm(String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		if (text != null) ((EditText) d.findViewById(android.R.id.input)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Hands an activity's result back to the page that started it. */
	static void deliver(Activity from, Activity to, Intent started) {
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		settle();
	}
}
