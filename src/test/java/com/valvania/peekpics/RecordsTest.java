/*
 * Checks the Records page of MainActivity and RecordDetailActivity against the database the app
 * itself opens. setUp turns on only add-on "0", marks every tip shown and seeds three contacts:
 * Alice with two recordings and a picture, Bob with one recording, Carol with none, writing an
 * empty .amr file for each recording. Tests open the page through its tab or the detail screen
 * through an intent, then check listing, search, the "more" popup, selection, recreation and
 * deletion, which must remove the files, the Records rows and, once none remain, the contact's
 * record_list_id. idle() sleeps between looper rounds so work done on other threads, such as the
 * page's query, can finish.
 */
package com.valvania.peekpics;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.MySettings;
import com.valvania.peekpics.helper.Tips;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Records page (add-on page "0" of MainActivity), a contact's recordings, selection and record settings. */
public class RecordsTest extends AppTest {
	/**
	 * Taken from the same DBHelper instance the app uses, so rows written here are the ones the
	 * screens read.
	 */
	private SQLiteDatabase db;
	/**
	 * Copy of the "in" drawable resource, stored as Alice's picture so her row shows a loaded
	 * image while Bob's shows the fallback.
	 */
	private File alicePic;

	@Before
	public void setUp() throws Exception {
		dbFile.createNewFile();
		// Add-on "0" alone gives the tabs Settings, Contacts and Records, so Records is tab 2;
		// storing every tip tag keeps the tips dialog away.
		app.getPreferences().edit().putStringSet("addons", new HashSet<>(Arrays.asList("0")))
				.putStringSet("tip_tags", new HashSet<>(Tips.getTipTags())).commit();
		db = DBHelper.getInstance(app).getWritableDatabase();
		alicePic = new File(app.getFilesDir(), "alice.png");
		Files.copy(app.getResources().openRawResource(R.drawable.in), alicePic.toPath());
		// Alice gets Alice0 (In, January) and Alice1 (Out, March), Bob gets Bob0; Carol has no
		// recordings and so no record_list_id.
		contact(1, "Alice", "2024-01-02 10:00:00", "In", "2024-03-04 11:00:00", "Out");
		contact(2, "Bob", "2024-02-02 09:00:00", "In");
		contact(3, "Carol");
		ContentValues cv = new ContentValues();
		cv.put("picture", alicePic.getPath());
		// With this picture and default_photo 0, Alice's row shows the picture; Bob, with neither
		// set, gets no_photo.
		cv.put("default_photo", 0);
		db.update("Contacts", cv, "_id = 1", null);
	}

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
		MainActivity.DBPath = null;
		EventBus.getDefault().removeAllStickyEvents();
	}

	/** A contact with recordings given as (timestamp, call type) pairs, each with its file. */
	private void contact(long id, String name, String... recs) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("name", name);
		// Only contacts with recordings get record_list_id, set to their own id; Carol gets none
		// and so is left off the page.
		if (recs.length > 0) cv.put("record_list_id", id);
		db.insert("Contacts", null, cv);
		// recs is read in (timestamp, call type) pairs; the pair index i / 2 names the file, so
		// Alice's second pair becomes Records/Alice1.amr.
		for (int i = 0; i < recs.length; i += 2) {
			File f = new File(app.getFilesDir(), "Records/" + name + i / 2 + ".amr");
			f.getParentFile().mkdirs();
			f.createNewFile();
			cv = new ContentValues();
			cv.put("id", id);
			cv.put("record", f.getPath());
			cv.put("timestamp", recs[i]);
			cv.put("call_type", recs[i + 1]);
			db.insert("Records", null, cv);
		}
	}

	private static File rec(String name) {
		// Builds the same path contact() wrote, so rec("Bob0") names Bob's first recording.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Records/" + name + ".amr");
	}

	private String one(String sql) {
		Cursor c = db.rawQuery(sql, null);
		// Null when there is no row, and also when the first column holds SQL NULL, as a cleared
		// record_list_id does.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	static void idle() {
		// Twenty rounds of a 10 ms sleep and a 100 ms looper advance give other threads real time
		// to post their results, which one looper advance alone would not wait for.
		for (int i = 0; i < 20; i++) {
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private ActivityController<MainActivity> openRecordsPage() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TabLayout tabs = (TabLayout) main.get().findViewById(R.id.tab_layout);
		((View) tabs.getTabAt(2).getCustomView().getParent()).performClick();
		idle();
		return main;
	}

	private static RecordsListFragment page(MainActivity a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof RecordsListFragment) return (RecordsListFragment) f;
		return null;
	}

	private ActivityController<RecordDetailActivity> openDetail(Intent intent) {
		ActivityController<RecordDetailActivity> c = Robolectric.buildActivity(RecordDetailActivity.class, intent).setup();
		idle();
		return c;
	}

	private Intent aliceIntent() {
		return new Intent(app, RecordDetailActivity.class).putExtra("ContactId", "1").putExtra("ContactName", "Alice");
	}

	private static ListView list(Activity a) {
		// On MainActivity the list belongs to the records fragment; on the detail screen it is the
		// activity's android.R.id.list.
		return a instanceof MainActivity ? page((MainActivity) a).getListView() : (ListView) a.findViewById(android.R.id.list);
	}

	private static List<String> rows(Activity a) {
		ListView list = list(a);
		List<String> out = new ArrayList<>();
		// Reads the rows as laid out; these lists are short enough that every row is a child.
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		return out;
	}

	private static void tap(Activity a, int row) {
		ListView list = list(a);
		// Passes the row view, position and id just as a real tap would, so the item click
		// listener gets the same arguments.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		idle();
	}

	private static Drawable icon(Activity a, int row) {
		return ((ImageView) list(a).getChildAt(row).findViewById(android.R.id.icon)).getDrawable();
	}

	private static boolean checked(Activity a, int row) {
		CheckBox check = (CheckBox) list(a).getChildAt(row).findViewById(R.id.radio_account);
		// A hidden checkbox counts as unchecked, so rows outside selection mode never read as
		// checked.
		return check.getVisibility() == View.VISIBLE && check.isChecked();
	}

	/** Opens the "more" popup of the page and chooses one of its entries. */
	private static void more(Activity a, int entry) {
		a.findViewById(R.id.menu_more).performClick();
		idle();
		// The popup entry is chosen by position alone; no row view is needed.
		popupList().performItemClick(null, entry, entry);
		idle();
	}

	private static ListView popupList() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return findList(popup.getContentView());
	}

	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		// Searches the popup's views depth-first and returns the first ListView found, or null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = findList(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	private static Toolbar cab(Activity a) {
		return (Toolbar) a.findViewById(R.id.cab_toolbar);
	}

	private static void cabItem(Activity a, int id) {
		// Runs the selection bar's menu action by its id, without needing a view for the item.
		cab(a).getMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** The delete button of the selection bar, then Yes in the confirm dialog. */
	private static void delete(Activity a) {
		a.findViewById(R.id.btn_delete).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void recordsPageListsTheContactsWithRecordingsWithTheirPictures() {
		MainActivity a = openRecordsPage().get();
		// The picture loads off the main thread, so this waits up to 100 idle rounds for Alice's
		// icon to become a LayerDrawable.
		for (int i = 0; i < 100 && !(icon(a, 0) instanceof LayerDrawable); i++) idle();
		assertEquals(Arrays.asList("Alice", "Bob"), rows(a));
		assertTrue(icon(a, 0) instanceof LayerDrawable);
		assertEquals(R.drawable.no_photo, shadowOf(icon(a, 1)).getCreatedFromResId());
	}

	@Test
	public void searchShowsTheMatchingContactsWithTheMatchHighlighted() {
		MainActivity a = openRecordsPage().get();
		MenuItem search = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
		search.expandActionView();
		SearchView view = (SearchView) search.getActionView();
		// The hint counts the listed contacts, Alice and Bob, and leaves Carol out.
		assertEquals("Search 2 contacts", view.getQueryHint().toString());
		view.setQuery("LI", false);
		idle();
		assertEquals(Arrays.asList("Alice"), rows(a));
		Spanned name = (Spanned) ((TextView) list(a).getChildAt(0).findViewById(android.R.id.text1)).getText();
		TextAppearanceSpan span = name.getSpans(0, name.length(), TextAppearanceSpan.class)[0];
		// "LI" matches "Alice" without regard to case, at characters 1 to 3, and only "li" is
		// highlighted.
		assertEquals(1, name.getSpanStart(span));
		assertEquals(3, name.getSpanEnd(span));
		// with no row the "more" popup offers only the settings
		view.setQuery("zz", false);
		idle();
		assertEquals(0, list(a).getChildCount());
		a.findViewById(R.id.menu_more).performClick();
		idle();
		assertEquals(1, popupList().getAdapter().getCount());
		search.collapseActionView();
		idle();
		assertEquals(Arrays.asList("Alice", "Bob"), rows(a));
	}

	@Test
	public void moreBeforeTheListHasLoadedOffersTheSettings() {
		// The page's query waits behind a write, as on a slow store.
		db.beginTransaction();
		try {
			MainActivity a = openRecordsPage().get();
			a.findViewById(R.id.menu_more).performClick();
			// With the list not yet loaded there are no rows, so the popup holds only the settings
			// entry.
			assertEquals(1, popupList().getAdapter().getCount());
		} finally {
			db.endTransaction();
		}
	}

	@Test
	public void moreOpensTheRecordSettingsWhoseSwitchTheCallScreensRead() {
		MainActivity a = openRecordsPage().get();
		more(a, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordSettingsActivity.class.getName(), next.getComponent().getClassName());
		RecordSettingsActivity settings = Robolectric.buildActivity(RecordSettingsActivity.class, next).setup().get();
		idle();
		// auto_record starts off; clicking the first preference row turns it on, as MySettings
		// reads it back.
		assertFalse(MySettings.getSettings(app, app.getPreferences()).auto_record);
		PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
		f.getListView().getChildAt(0).performClick();
		assertTrue(MySettings.getSettings(app, app.getPreferences()).auto_record);
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void selectingAndDeletingOnTheRecordsPageRemovesTheContactsFilesAndRows() {
		MainActivity a = openRecordsPage().get();
		// Entry 1 opens selection mode with nothing checked, so the title is "0" and delete stays
		// disabled until a row is checked.
		more(a, 1);
		assertEquals(View.VISIBLE, cab(a).getVisibility());
		assertEquals("0", cab(a).getTitle().toString());
		assertFalse(a.findViewById(R.id.btn_delete).isEnabled());
		cabItem(a, R.id.menu_select_check);
		assertEquals("2", cab(a).getTitle().toString());
		assertTrue(checked(a, 0) && checked(a, 1));
		cabItem(a, R.id.menu_select_uncheck);
		assertEquals("0", cab(a).getTitle().toString());
		assertFalse(checked(a, 0) || checked(a, 1));
		tap(a, 1);
		assertEquals("1", cab(a).getTitle().toString());
		assertTrue(a.findViewById(R.id.btn_delete).isEnabled());
		// Bob is the only one checked: his file, his Records rows and his record_list_id go, while
		// Alice's two files stay.
		delete(a);
		assertEquals(Arrays.asList("Alice"), rows(a));
		assertFalse(rec("Bob0").exists());
		assertTrue(rec("Alice0").exists() && rec("Alice1").exists());
		assertEquals("0", one("select count(*) from Records where id = 2"));
		assertNull(one("select record_list_id from Contacts where _id = 2"));
		assertEquals(View.GONE, cab(a).getVisibility());
	}

	@Test
	public void tappingAContactOpensItsRecordings() {
		MainActivity a = openRecordsPage().get();
		tap(a, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(RecordDetailActivity.class.getName(), next.getComponent().getClassName());
		// The contact id travels as the string "1", not as a number.
		assertEquals("1", next.getStringExtra("ContactId"));
		assertEquals("Alice", next.getStringExtra("ContactName"));
	}

	@Test
	public void recordingsAreNewestFirstWithDateAndDirectionAndATapPlaysOne() {
		RecordDetailActivity a = openDetail(aliceIntent()).get();
		assertEquals("Alice", a.getSupportActionBar().getTitle());
		// Newest first: Alice1 (March, Out) sits above Alice0 (January, In).
		assertEquals(Arrays.asList("Alice1.amr", "Alice0.amr"), rows(a));
		View first = list(a).getChildAt(0), second = list(a).getChildAt(1);
		assertEquals(Function.formatDateTime(a, "2024-03-04 11:00:00"), ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
		assertEquals(R.drawable.out, shadowOf(((ImageView) first.findViewById(android.R.id.icon1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.in, shadowOf(((ImageView) second.findViewById(android.R.id.icon1)).getDrawable()).getCreatedFromResId());
		tap(a, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(rec("Alice1")), play.getData());
		assertEquals("audio/*", play.getType());
	}

	@Test
	public void deletingSomeOfAContactsRecordingsKeepsTheContact() {
		RecordDetailActivity a = openDetail(aliceIntent()).get();
		// On the detail screen, entry 0 of the popup starts selection; row 0 is Alice1.
		more(a, 0);
		tap(a, 0);
		delete(a);
		assertEquals(Arrays.asList("Alice0.amr"), rows(a));
		assertFalse(rec("Alice1").exists());
		assertTrue(rec("Alice0").exists());
		assertEquals("1", one("select count(*) from Records where id = 1"));
		// One recording is left, so Alice keeps record_list_id 1 and stays on the Records page.
		assertEquals("1", one("select record_list_id from Contacts where _id = 1"));
	}

	@Test
	public void deletingAllOfAContactsRecordingsTakesItOffTheRecordsPageOnReturn() {
		ActivityController<MainActivity> main = openRecordsPage();
		tap(main.get(), 0);
		RecordDetailActivity d = openDetail(shadowOf(main.get()).getNextStartedActivity()).get();
		// Pausing and stopping the page imitates the detail screen covering it; restart and resume
		// then reload the list without Alice.
		main.pause().stop();
		more(d, 0);
		cabItem(d, R.id.menu_select_check);
		delete(d);
		assertEquals(0, list(d).getChildCount());
		assertFalse(rec("Alice0").exists() || rec("Alice1").exists());
		// With every recording deleted, Alice's record_list_id is cleared, which takes her off the
		// page.
		assertNull(one("select record_list_id from Contacts where _id = 1"));
		d.onBackPressed();
		assertTrue(d.isFinishing());
		main.restart().resume();
		idle();
		assertEquals(Arrays.asList("Bob"), rows(main.get()));
	}

	@Test
	public void backAndUpLeaveSelectionBeforeThePage() {
		MainActivity a = openRecordsPage().get();
		more(a, 1);
		// The first Back only ends selection mode; the second finishes the activity.
		a.onBackPressed();
		idle();
		assertFalse(a.isFinishing());
		assertEquals(View.GONE, cab(a).getVisibility());
		assertFalse(page(a).getActionState());
		a.onBackPressed();
		assertTrue(a.isFinishing());

		RecordDetailActivity d = openDetail(aliceIntent()).get();
		more(d, 0);
		// On the detail screen, Up first ends selection mode and only the next press finishes the
		// activity.
		shadowOf(d).clickMenuItem(android.R.id.home);
		idle();
		assertFalse(d.isFinishing());
		assertEquals(View.GONE, cab(d).getVisibility());
		shadowOf(d).clickMenuItem(android.R.id.home);
		assertTrue(d.isFinishing());
	}

	@Test
	public void selectionIsKeptAcrossRecreation() {
		ActivityController<MainActivity> main = openRecordsPage();
		more(main.get(), 1);
		tap(main.get(), 1);
		// Recreation keeps the selection: only row 1 stays checked and the count stays 1.
		main.recreate();
		idle();
		assertEquals("1", cab(main.get()).getTitle().toString());
		assertTrue(checked(main.get(), 1) && !checked(main.get(), 0));

		ActivityController<RecordDetailActivity> c = openDetail(aliceIntent());
		more(c.get(), 0);
		tap(c.get(), 1);
		c.recreate();
		idle();
		RecordDetailActivity a = c.get();
		assertEquals(View.VISIBLE, cab(a).getVisibility());
		assertEquals("1", cab(a).getTitle().toString());
		assertTrue(checked(a, 1) && !checked(a, 0));
		// Only the restored selection, row 1 (the older Alice0), is deleted, leaving Alice1.
		delete(a);
		assertEquals(Arrays.asList("Alice1.amr"), rows(a));
		assertFalse(rec("Alice0").exists());
	}
}
