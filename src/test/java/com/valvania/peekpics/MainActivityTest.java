/*
 * Drives MainActivity under Robolectric through each way it can start: all permissions granted, a
 * permission denied, a first start with no stored database path, a missing database file, and each
 * choice of add-on pages; then tab clicks, the notification intent, Back and Up with a page in
 * selection mode, the tips dialog and the privacy policy screen. Each test builds the activity
 * through start(), which keeps its controller in ctl and then advances the paused main looper so
 * posted work has run before anything is asserted. Static state left by one start is reset in
 * tearDown before the next test.
 */
package com.valvania.peekpics;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvania.peekpics.helper.Tips;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity, the app's shell: permission gate, database path, pages and tabs, Back/Up, tips; and the
 * privacy policy screen. The dialogs' other uses run in SettingsTest, BackupTest and PlaylistTest.
 */
public class MainActivityTest extends AppTest {
	/**
	 * Controller of the activity the last start() built; tests use it to deliver new intents or to
	 * pause, stop and destroy that activity before starting another.
	 */
	private ActivityController<MainActivity> ctl;

	@Before
	public void setUp() throws Exception {
		// With the file present the activity builds its pages; the tests that want it absent
		// delete it first.
		dbFile.createNewFile();
	}

	@After
	public void tearDown() {
		// The ImageLoader singleton and the static DBPath outlive a test, so both are reset here.
		ImageLoader.getInstance().destroy();
		MainActivity.DBPath = null;
	}

	private MainActivity start() {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		// Dialogs, fragment transactions and page building are posted to the main looper, which
		// runs nothing until it is advanced.
		idle();
		return ctl.get();
	}

	private static void idle() {
		// Runs every task posted to the main looper, including those delayed by up to one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void noTips() {
		// Storing every tip tag as already shown keeps the tips dialog from opening over the page
		// a test checks.
		app.getPreferences().edit().putStringSet("tip_tags", new HashSet<>(Tips.getTipTags())).commit();
	}

	private static <T> T find(MainActivity a, Class<T> type) {
		// Returns the first attached fragment of the given type, or null if none is attached.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return type.cast(f);
		return null;
	}

	private static List<String> tabTitles(MainActivity a) {
		TabLayout tabs = (TabLayout) a.findViewById(R.id.tab_layout);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			View v = tabs.getTabAt(i).getCustomView();
			// Each tab must also carry an icon, so a tab built without one fails every test that
			// reads the titles.
			assertNotNull(((ImageView) v.findViewById(R.id.bb_icon)).getDrawable());
			titles.add(((TextView) v.findViewById(R.id.bb_title)).getText().toString());
		}
		return titles;
	}

	private static String title(MainActivity a) {
		return a.getSupportActionBar().getTitle().toString();
	}

	private static void clickPositive(AlertDialogFragment f) {
		((AlertDialog) f.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String alertText(AlertDialogFragment f) {
		return ((TextView) f.getDialog().findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void allPermissionsGrantedBuildsThePagesWithTheirTabs() {
		noTips();
		MainActivity a = start();
		// Tab order follows pager order, and the first page, Settings, starts current with its
		// name as the action bar title.
		assertEquals(4, a.getPager().getAdapter().getCount());
		assertEquals(Arrays.asList("Settings", "Contacts", "Records", "Ringtones"), tabTitles(a));
		assertEquals(0, a.getPager().getCurrentItem());
		assertEquals("Settings", title(a));
		assertNotNull(find(a, SettingsFragment.class));
		assertNotNull(find(a, ContactsListFragment.class));
	}

	@Test
	public void aDeniedPermissionShowsTheAlertWhoseButtonFinishes() {
		// With one permission denied the activity asks for its permissions instead of building
		// pages, so the pager stays null until the results arrive.
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		MainActivity a = start();
		ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		assertEquals(4, req.requestedPermissions.length);
		assertNull(a.getPager());
		// Only the first result is set to denied; the other three stay 0, which is
		// PERMISSION_GRANTED, so a single denial is enough to bring up the alert.
		int[] results = new int[4];
		results[0] = PackageManager.PERMISSION_DENIED;
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
		idle();
		AlertDialogFragment alert = find(a, AlertDialogFragment.class);
		assertEquals(app.getString(R.string.no_permissions_summary), alertText(alert));
		assertNull(a.getPager());
		// Back leaves the alert open: only its button closes it.
		alert.getDialog().onBackPressed();
		idle();
		assertTrue(alert.getDialog().isShowing());
		clickPositive(alert);
		assertTrue(a.isFinishing());

		// All four granted at the prompt: the pages are built.
		MainActivity b = start();
		req = shadowOf(b).getLastRequestedPermission();
		// A fresh int[4] is all zeros, meaning every permission was granted at the prompt.
		b.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[4]);
		idle();
		assertEquals(4, b.getPager().getAdapter().getCount());
	}

	@Test
	public void firstStartCreatesTheDatabaseFileAndStoresItsPath() {
		// Deleting the file and the stored db_path imitates a first start: the activity creates
		// the file and stores its path both in the preferences and in the static DBPath.
		assertTrue(dbFile.delete());
		app.getPreferences().edit().remove("db_path").commit();
		MainActivity a = start();
		assertEquals(dbFile.getAbsolutePath(), app.getPreferences().getString("db_path", null));
		assertEquals(dbFile.getAbsolutePath(), MainActivity.DBPath);
		assertTrue(dbFile.exists());
		assertEquals(4, a.getPager().getAdapter().getCount());
	}

	@Test
	public void aMissingDatabaseFileShowsTheAlertAndNoPages() {
		// Unlike the first-start case, db_path is not removed here; with the file gone the
		// activity shows the no-database alert and leaves the file uncreated.
		assertTrue(dbFile.delete());
		MainActivity a = start();
		assertNull(a.getPager());
		AlertDialogFragment alert = find(a, AlertDialogFragment.class);
		assertEquals(app.getString(R.string.no_database_summary), alertText(alert));
		assertFalse(dbFile.exists());
		clickPositive(alert);
		assertTrue(a.isFinishing());
	}

	@Test
	public void theAddonsPreferenceChoosesTheExtraPages() {
		noTips();
		// sets[i] pairs with tabs[i]: "0" adds Records and "1" adds Ringtones, and {"1", "0"}
		// still yields Records before Ringtones, so the tab order follows the add-on number.
		String[][] sets = { {}, { "0" }, { "1" }, { "1", "0" } };
		String[][] tabs = { {}, { "Records" }, { "Ringtones" }, { "Records", "Ringtones" } };
		for (int i = 0; i < sets.length; i++) {
			app.getPreferences().edit().putStringSet("addons", new HashSet<>(Arrays.asList(sets[i]))).commit();
			MainActivity a = start();
			List<String> expected = new ArrayList<>(Arrays.asList("Settings", "Contacts"));
			expected.addAll(Arrays.asList(tabs[i]));
			assertEquals(expected, tabTitles(a));
			assertEquals(expected.size(), a.getPager().getAdapter().getCount());
			if (sets[i].length > 0) {
				// Index 2 is the first add-on page in every non-empty case, so its title is
				// tabs[i][0].
				a.getPager().setCurrentItem(2, false);
				idle();
				assertEquals(tabs[i][0], title(a));
				Class<?> page = tabs[i][0].equals("Records") ? RecordsListFragment.class : RingtoneListFragment.class;
				assertNotNull(find(a, page));
			}
			// The next loop pass overwrites ctl, so this activity is torn down first.
			ctl.pause().stop().destroy();
		}
	}

	@Test
	public void selectingATabMovesThePagerAndSetsTheTitle() {
		noTips();
		MainActivity a = start();
		TabLayout tabs = (TabLayout) a.findViewById(R.id.tab_layout);
		((View) tabs.getTabAt(1).getCustomView().getParent()).performClick();
		idle();
		assertEquals(1, a.getPager().getCurrentItem());
		assertEquals("Contacts", title(a));
		((View) tabs.getTabAt(3).getCustomView().getParent()).performClick();
		idle();
		assertEquals(3, a.getPager().getCurrentItem());
		assertEquals("Ringtones", title(a));
	}

	@Test
	public void theNotificationIntentOpensSettingsOrContacts() {
		noTips();
		MainActivity a = start();
		// Both the action and the extra are read: action "EXTRA_START" with extra 1 opens
		// Contacts, while ACTION_VIEW carrying the same extra moves nothing.
		ctl.newIntent(new Intent("EXTRA_START").putExtra("EXTRA_START", 1));
		idle();
		assertEquals(1, a.getPager().getCurrentItem());
		assertEquals("Contacts", title(a));
		// Another action leaves the page alone.
		ctl.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("EXTRA_START", 0));
		idle();
		assertEquals(1, a.getPager().getCurrentItem());
		ctl.newIntent(new Intent("EXTRA_START").putExtra("EXTRA_START", 0));
		idle();
		assertEquals(0, a.getPager().getCurrentItem());
		assertEquals("Settings", title(a));
	}

	/** Opens the records page and puts it in selection mode. */
	private RecordsListFragment recordsInSelectionMode(MainActivity a) {
		a.getPager().setCurrentItem(2, false);
		idle();
		RecordsListFragment records = find(a, RecordsListFragment.class);
		records.showCAB();
		idle();
		assertTrue(records.getActionState());
		return records;
	}

	@Test
	public void backOnAnAddonPageLeavesSelectionModeThenFinishes() {
		noTips();
		MainActivity a = start();
		RecordsListFragment records = recordsInSelectionMode(a);
		// The first Back only ends selection mode on the records page; the second, with no
		// selection left, finishes the activity.
		a.onBackPressed();
		idle();
		assertFalse(records.getActionState());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void upMirrorsBack() {
		noTips();
		MainActivity a = start();
		RecordsListFragment records = recordsInSelectionMode(a);
		// Up ends selection mode just as Back does; on the Contacts page, with nothing to undo, it
		// finishes the activity.
		shadowOf(a).clickMenuItem(android.R.id.home);
		idle();
		assertFalse(records.getActionState());
		assertFalse(a.isFinishing());
		a.getPager().setCurrentItem(1, false);
		idle();
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	private static TipsDialogFragment tips(MainActivity a) {
		TipsDialogFragment f = find(a, TipsDialogFragment.class);
		// A fragment whose dialog is gone or hidden counts as no tips, so a closed dialog still
		// held by the fragment manager reads as null.
		return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
	}

	private static String tipsText(TipsDialogFragment f, int id) {
		return ((TextView) f.getDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void tipsArePagedAndAShownTipIsNotShownAgain() {
		// No noTips() here: nothing is stored as shown, so both tips are offered and showing a tip
		// stores its tag in "tip_tags".
		MainActivity a = start();
		TipsDialogFragment f = tips(a);
		assertEquals("Tip 1 ", tipsText(f, R.id.current_page));
		assertEquals("of 2", tipsText(f, R.id.total_pages));
		assertEquals(app.getString(R.string.tip_default_phone_app), tipsText(f, android.R.id.text1));
		assertEquals(new HashSet<>(Arrays.asList(Tips.DEFAULT_PHONE_APP.mTag)),
				app.getPreferences().getStringSet("tip_tags", null));

		View next = f.getDialog().findViewById(R.id.btn_next);
		next.performClick();
		idle();
		assertEquals("Tip 2 ", tipsText(f, R.id.current_page));
		// On the last page Next is disabled, and by now both tags are stored.
		assertFalse(next.isEnabled());
		assertTrue(f.getDialog().findViewById(R.id.btn_before).isEnabled());
		assertEquals(new HashSet<>(Tips.getTipTags()), app.getPreferences().getStringSet("tip_tags", null));
		f.getDialog().findViewById(R.id.btn_close).performClick();
		idle();
		assertNull(tips(a));

		ctl.pause().stop().destroy();
		// After the first activity is destroyed, a new start finds every tag stored and shows no
		// dialog.
		assertNull(tips(start()));
	}

	@Test
	public void onlyTheTipsNotYetShownAreOffered() {
		// With the default-phone-app tip already stored, only the dialpad tip is left, so the
		// pager reads "of 1".
		app.getPreferences().edit().putStringSet("tip_tags", new HashSet<>(Arrays.asList(Tips.DEFAULT_PHONE_APP.mTag))).commit();
		TipsDialogFragment f = tips(start());
		assertEquals("of 1", tipsText(f, R.id.total_pages));
		assertEquals(app.getString(R.string.tip_dialpad), tipsText(f, android.R.id.text1));
	}

	@Test
	public void thePrivacyPolicyScreenShowsThePolicy() {
		PrivacyPolicyActivity p = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
		String text = ((TextView) p.findViewById(android.R.id.text1)).getText().toString();
		// Each section word must appear, and no "<" may remain, so the policy's markup is rendered
		// and not shown as raw text.
		for (String part : new String[] { "Contact pictures", "Call recordings", "Settings", "Dropbox" })
			assertTrue(part, text.contains(part));
		assertFalse(text.contains("<"));
		shadowOf(p).clickMenuItem(android.R.id.home);
		assertTrue(p.isFinishing());
	}
}
