/*
 * Tests the contacts page of MainActivity on a fake provider. Before each test the provider is
 * installed and preferences are committed synchronously. After each test the static update flag
 * and query of ContactsListFragment are reset and the image loader is shut down, since statics
 * outlive the activity. startOnContacts() starts MainActivity, moves the pager to page 1 and waits
 * until the list shows the expected rows. list(), rows(), icon(), tap() and popup() all read that
 * page, and waitUntil() lets background loads finish while running main-thread callbacks. The
 * tests cover sorting, search, the sort and account popups, the account list with its saved state,
 * and the round trip to ContactDetailActivity.
 */
package com.valvania.peekpics;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvania.peekpics.helper.ContactData;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Tips;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts page of MainActivity on contacts of a test provider. */
public class ContactsTest extends AppTest {
	/**
	 * Fake provider that contacts are added to before the activity starts, or later to test
	 * refreshes.
	 */
	TestContacts contacts;
	/**
	 * Activity under test, set by startOnContacts(); the list helpers all read from it.
	 */
	MainActivity main;

	@Before
	public void setUpContacts() {
		contacts = TestContacts.install();
		// commit() writes synchronously, so both sets are in place before the activity first reads
		// preferences.
		app.getPreferences().edit().putStringSet("addons", new HashSet<String>())
				.putStringSet("tip_tags", new HashSet<>(Tips.getTipTags())).commit();
	}

	@After
	public void resetStatics() {
		// These fields are static and so survive from one test's activity to the next. They are
		// set back to -1 and null so that one test's search or update state cannot change the next
		// test.
		ReflectionHelpers.setStaticField(ContactsListFragment.class, "mUpdateFlag", -1);
		ReflectionHelpers.setStaticField(ContactsListFragment.class, "mQuery", null);
		ImageLoader.getInstance().destroy();
	}

	/** Waits (bounded) for background work, running the main looper in between. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 2000 rounds, each one 10 ms of real sleep (for background threads) plus 10 ms of
		// looper time (for posted main-thread work), so about 20 s in all. The final assertion
		// fails the test if the condition never became true.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(done.getAsBoolean());
	}

	/** MainActivity on the contacts page, once the list shows n rows. */
	void startOnContacts(int n) throws Exception {
		// Creates the database file dbFile before the activity starts, if it is not there yet.
		dbFile.createNewFile();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getPager().setCurrentItem(1);
		// The wait also covers the toolbar menu, so later lookups of menu items find them.
		waitUntil(() -> rows().size() == n && main.mToolbar.getMenu().size() > 0);
	}

	ListView list() {
		// The contacts page is the pager's second child; the list is looked up inside it.
		return (ListView) main.getPager().getChildAt(1).findViewById(android.R.id.list);
	}

	/**
	 * Reads the name text of each child view the list has now. This gives an empty list while the
	 * page has no list yet, so waitUntil() can poll before the page exists.
	 */
	List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListView list = list();
		for (int i = 0; list != null && i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		return rows;
	}

	int count(String sql) {
		// Returns the number of rows a query yields, for checks on Contacts and Numbers.
		Cursor c = DBHelper.getInstance(app).getReadableDatabase().rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The list's open popup (sort or account menu). */
	ListPopupWindow popup() {
		// Idles first, so a popup opened by the preceding click exists. Then it reads the private
		// mPopup field of the second fragment of the manager.
		shadowOf(Looper.getMainLooper()).idle();
		return ReflectionHelpers.getField(main.getSupportFragmentManager().getFragments().get(1), "mPopup");
	}

	void tap(int position) {
		ListView list = list();
		// Positions are those of child views, which match adapter positions only while the list is
		// scrolled to the top.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	@Test
	public void listShowsContactsOnceSortedAndWritesThemToTheDatabase() throws Exception {
		long zoe = contacts.add("Zoe Young", "555-0101", "+15550102");
		contacts.setPhoto(zoe, ContactDetailTest.png(30, 30, Color.BLUE));
		contacts.add("Anna Berg", "555-0103");
		startOnContacts(2);
		assertEquals(Arrays.asList("Anna Berg", "Zoe Young"), rows());
		// Zoe's system photo shows as a round thumbnail, Anna gets the placeholder.
		waitUntil(() -> icon(1) instanceof LayerDrawable && icon(0) != null);
		assertFalse(icon(0) instanceof LayerDrawable);
		// max_count reaching 2 marks that the first sync has written every contact. That gives 2
		// Contacts rows and 3 Numbers rows: Zoe's two numbers plus Anna's one.
		waitUntil(() -> app.getPreferences().getInt("max_count", 0) == 2);
		assertEquals(2, count("SELECT * FROM Contacts"));
		assertEquals(3, count("SELECT * FROM Numbers"));

		// A contact added later gets its row when the list shows it, and max_count follows.
		contacts.add("Carl Dahl", "555-0104");
		// The new contact shows up in the list without a restart, and it is written with lookup
		// key lookup3.
		waitUntil(() -> rows().size() == 3 && app.getPreferences().getInt("max_count", 0) == 3);
		assertEquals(1, count("SELECT * FROM Contacts WHERE name = 'Carl Dahl' AND lookup_key = 'lookup3'"));
	}

	@Test
	public void searchNarrowsAndHighlightsAndAnEmptySearchShowsAll() throws Exception {
		contacts.add("Joanna Smith", "555-0101");
		contacts.add("Bob Brown", "555-0102");
		contacts.add("Anna Berg", "555-0103");
		startOnContacts(3);
		MenuItem item = main.mToolbar.getMenu().findItem(R.id.menu_search);
		item.expandActionView();
		SearchView search = (SearchView) item.getActionView();
		// The search ignores case: "AN" keeps Anna Berg and Joanna Smith and drops Bob Brown.
		search.setQuery("AN", false);
		waitUntil(() -> rows().size() == 2);
		assertEquals(Arrays.asList("Anna Berg", "Joanna Smith"), rows());
		// The highlight marks the first match. In "Joanna Smith", "an" spans indices 2 to 4, after
		// "Jo".
		Spanned name = (Spanned) ((TextView) list().getChildAt(1).findViewById(android.R.id.text1)).getText();
		TextAppearanceSpan span = name.getSpans(0, name.length(), TextAppearanceSpan.class)[0];
		assertEquals(2, name.getSpanStart(span));
		assertEquals(4, name.getSpanEnd(span));

		// An empty query restores all three rows.
		search.setQuery("", false);
		waitUntil(() -> rows().size() == 3);
	}

	@Test
	public void sortPopupSwitchesToTheAlternativeKeyAndKeepsIt() throws Exception {
		contacts.add("Anna Young", "555-0101");
		contacts.add("Zoe Berg", "555-0102");
		startOnContacts(2);
		shadowOf(main).clickMenuItem(R.id.menu_sort);
		// Item 1 of the sort popup shows names last name first. "Berg, Zoe" then sorts before
		// "Young, Anna", and sort_order is stored as 1 so the choice stays.
		popup().performItemClick(1);
		waitUntil(() -> rows().equals(Arrays.asList("Berg, Zoe", "Young, Anna")));
		assertEquals(1, app.getPreferences().getInt("sort_order", 0));
	}

	@Test
	public void accountFilterListsTheAccountsAndTheChoiceNarrowsTheList() throws Exception {
		contacts.addIn("com.work", "Work", "Anna Berg", "555-0101");
		contacts.addIn("com.home", "Home", "Bob Brown", "555-0102");
		startOnContacts(2);
		main.findViewById(R.id.menu_acount_list).performClick();
		// Item 0 of the account popup starts AccountListActivity for a result; the test runs that
		// activity itself.
		popup().performItemClick(0);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		AccountListActivity accounts = Robolectric.buildActivity(AccountListActivity.class, intent).setup().get();
		ListView list = (ListView) accounts.findViewById(android.R.id.list);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			labels.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		// Row 0 is the all-contacts entry. The account types follow, with com.home before
		// com.work.
		assertEquals(Arrays.asList(app.getString(R.string.account_all_contacts), "com.home", "com.work"), labels);

		list.performItemClick(list.getChildAt(2), 2, 2);
		shadowOf(accounts).clickMenuItem(R.id.menu_account_done);
		assertTrue(accounts.isFinishing());
		// Choosing row 2 (com.work) and Done stores a SQL fragment that is added to the list
		// query, then finishes the activity.
		assertEquals(" AND (account_type = 'com.work')", app.getPreferences().getString("selection_query", null));
		// Handing the result back to MainActivity reloads the list with only the Work contact.
		shadowOf(main).receiveResult(intent, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
		waitUntil(() -> rows().equals(Arrays.asList("Anna Berg")));
	}

	@Test
	public void accountListKeepsContactAccountsOnlyAndTicksTheStoredChoice() throws Exception {
		// com.sync and com.mail are served by the sync package, which may write contacts.
		// com.nowrite is served by another package.
		String sync = installSyncApp();
		ShadowAccountManager am = shadowOf(AccountManager.get(app));
		for (String type : new String[] { "com.sync", "com.mail", "com.nowrite" })
			am.addAuthenticator(new AuthenticatorDescription(type, type.equals("com.nowrite") ? "com.other" : sync, 0, 0, 0, 0));
		am.addAccount(new Account("Sync", "com.sync"));
		am.addAccount(new Account("me@example.com", "com.mail"));	// not Google, named like an e-mail: dropped
		am.addAccount(new Account("Other", "com.nowrite"));	// its authenticator cannot write contacts: dropped
		contacts.addIn("com.mail", "me@example.com", "Anna Berg", "555-0101");
		contacts.addIn("com.local", "Phone", "Bob Brown", "555-0102");
		// A stored selection for com.local must come back as the ticked row.
		app.getPreferences().edit().putString("selection_query", " AND (account_type = 'com.local')").commit();

		AccountListActivity a = Robolectric.buildActivity(AccountListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		// Starts at 1 to skip the all-contacts row. Each entry reads the summary text and whether
		// the row's box is ticked.
		for (int i = 1; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(android.R.id.text2)).getText() + " " + ((CheckBox) row.findViewById(R.id.radio_account)).isChecked());
		}
		// Sync is an account with no contacts and stays unticked. Phone comes only from contact
		// data and is ticked by the stored selection. Back without a choice gives RESULT_CANCELED.
		assertEquals(Arrays.asList("Sync false", "Phone true"), rows);
		a.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	/** Anna Berg, whose database row already holds an own picture; returns the picture file. */
	File annaWithOwnPicture() throws Exception {
		contacts.add("Anna Berg", "555-0101", "+15550102");
		File picture = new File(app.getFilesDir(), "Pictures/1.jpeg");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(ContactDetailTest.png(30, 30, Color.RED));
		}
		SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
		db.execSQL("INSERT INTO Contacts (lookup_key, name, picture, default_photo, iconphoto) VALUES ('lookup1', 'Anna Berg', ?, 0, 1)",
				new Object[] { picture.getPath().substring(1) });
		db.execSQL("INSERT INTO Numbers (id, number) VALUES (1, '555-0101')");
		startOnContacts(1);
		waitUntil(() -> icon(0) instanceof LayerDrawable && app.getPreferences().getInt("max_count", 0) == 1);
		// The first sync found the row by its number and updated it.
		assertEquals(1, count("SELECT * FROM Contacts WHERE lookup_key = 'lookup1'"));
		return picture;
	}

	Drawable icon(int position) {
		// Icon of the child view at that position; a LayerDrawable here is the round thumbnail.
		return ((ImageView) list().getChildAt(position).findViewById(android.R.id.icon)).getDrawable();
	}

	@Test
	public void tapOpensTheContactAndBackReturnsTheChangeToTheRow() throws Exception {
		annaWithOwnPicture();
		tap(0);
		// Tapping a contact with an own picture shows a dialog, and its add or change item starts
		// the detail activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_add_change).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("Anna Berg", ((ContactData) intent.getParcelableExtra("EXTRA_RECORDS")).mName);
		// The intent carries the contact's ContactData and all of its numbers, in the order they
		// were added.
		assertEquals(Arrays.asList("555-0101", "+15550102"), intent.getStringArrayListExtra("Number"));

		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
		// Choosing the default photo and going back sends the change to MainActivity. Once the
		// result is handed back, the round icon goes away.
		detail.findViewById(R.id.radio_defaultPhoto).performClick();
		detail.onBackPressed();
		shadowOf(main).receiveResult(intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		waitUntil(() -> !(icon(0) instanceof LayerDrawable));
	}

	@Test
	public void removingTheOwnPictureAsksAndDeletesTheFileAndResetsTheRow() throws Exception {
		File picture = annaWithOwnPicture();
		tap(0);
		// The remove item first asks for confirmation; the looper is idled so the AlertDialog
		// exists before its positive button is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_remove).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !(icon(0) instanceof LayerDrawable));
		assertFalse(picture.exists());
		// After confirming, the file is deleted and the row is reset to the default photo with no
		// icon photo and no picture.
		assertEquals(1, count("SELECT * FROM Contacts WHERE default_photo = 1 AND iconphoto = 0 AND picture IS NULL"));
	}

	@Test
	public void aContactTappedBeforeItsPreviewWroteItsRowOpensWithItsRow() throws Exception {
		contacts.add("Anna Berg", "555-0101");
		// Not the first start: each row's preview task writes the contact's row; they are held back.
		app.getPreferences().edit().putInt("max_count", 1).commit();
		// AsyncTask work is collected here instead of run, so no row's preview task has written
		// the contact before the tap.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		startOnContacts(1);
		tap(0);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ContactData anna = intent.getParcelableExtra("EXTRA_RECORDS");
		assertEquals("Anna Berg", anna.mName);
		// The tap still hands over a ContactData whose mLocalId is an existing Contacts row with
		// key lookup1.
		assertEquals(1, count("SELECT * FROM Contacts WHERE _id = " + anna.mLocalId + " AND lookup_key = 'lookup1'"));
		// Running the held tasks afterwards leaves one row, so the preview task does not add a
		// second row for Anna.
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("SELECT * FROM Contacts"));
	}

	/** Installs a sync app that may write contacts; returns its package name. */
	String installSyncApp() {
		// A package that requests WRITE_CONTACTS and is granted it. Authenticators that name this
		// package pass the account list's check for writing contacts.
		PackageInfo sync = new PackageInfo();
		sync.packageName = "com.example.sync";
		sync.requestedPermissions = new String[] { Manifest.permission.WRITE_CONTACTS };
		sync.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
		shadowOf(app.getPackageManager()).installPackage(sync);
		return sync.packageName;
	}

	/** Rows of the account list: position, then the visibility of icon, title and summary. */
	static List<String> accountRows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add((list.getFirstVisiblePosition() + i) + " " + row.findViewById(android.R.id.icon).getVisibility() + " "
					+ row.findViewById(android.R.id.text1).getVisibility() + " " + row.findViewById(android.R.id.text2).getVisibility());
		}
		return rows;
	}

	@Test
	public void accountRowsKeepTheirOwnLookWhenScrolledAndTheListSurvivesARotation() throws Exception {
		String sync = installSyncApp();
		ShadowAccountManager am = shadowOf(AccountManager.get(app));
		am.addAuthenticator(new AuthenticatorDescription("com.sync", sync, 0, 0, 0, 0));
		am.addAccount(new Account("Sync", "com.sync"));	// no label: its row has no title
		// Makes 30 accounts, com.t10 to com.t39. With the all-contacts row and Sync, the list has
		// 32 rows.
		for (int i = 10; i < 40; i++) contacts.addIn("com.t" + i, "Account " + i, "Name " + i, "555-01" + i);
		app.getPreferences().edit().putString("selection_query", " AND (account_type = 'com.t12')").commit();
		ActivityController<AccountListActivity> c = Robolectric.buildActivity(AccountListActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) c.get().findViewById(android.R.id.list);
		// Scrolled down and back up a row at a time, rows go out of sight and their views come back for others.
		for (int step = 0; step < 40; step++) {
			list.scrollListBy(step < 20 ? 60 : -60);
			shadowOf(Looper.getMainLooper()).idle();
			for (String row : accountRows(list)) {
				int pos = Integer.parseInt(row.split(" ")[0]);
				// Row 0 (all contacts) shows only a title, "8 0 8". Row 1 (Sync) has an icon and
				// summary but no title, "0 8 0". Every other row shows all three. The check runs
				// after each 60-pixel step, first 20 steps down and then 20 back up, so recycled
				// views must not keep another row's look.
				assertEquals(pos + (pos == 0 ? " 8 0 8" : pos == 1 ? " 0 8 0" : " 0 0 0"), row);
			}
		}
		assertEquals(0, list.getFirstVisiblePosition());

		// The system keeps the saved state in a parcel across the rotation.
		Bundle state = new Bundle();
		// The state is saved, and the activity is taken down as a rotation would.
		c.saveInstanceState(state).pause().stop().destroy();
		Parcel p = Parcel.obtain();
		state.writeToParcel(p, 0);
		p.setDataPosition(0);
		// Writing the bundle to a parcel and reading it back means only parcelable state survives,
		// as it does across a real rotation.
		Bundle restored = p.readBundle(getClass().getClassLoader());
		AccountListActivity again = Robolectric.buildActivity(AccountListActivity.class).setup(restored).get();
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) again.findViewById(android.R.id.list);
		assertEquals(32, list.getCount());
		// Position 4 is com.t12, after the all-contacts row, Sync, com.t10 and com.t11. It stays
		// ticked after the restore.
		assertTrue(((CheckBox) list.getChildAt(4).findViewById(R.id.radio_account)).isChecked());
		assertEquals("com.t12", ((TextView) list.getChildAt(4).findViewById(android.R.id.text1)).getText().toString());
	}
}
