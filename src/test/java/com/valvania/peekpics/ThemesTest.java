/*
 * Robolectric tests drive ThemeActivity's two pages: the installed list from ThemeListFragment and
 * the store list from ThemeListAvailableFragment, fed by the package manager shadow and a local
 * StoreServer. setUp marks the app itself as signed with ShadowVendorSigner.SIGNATURE and
 * installed by com.android.vending. It also registers the server's port for play.google.com and
 * saves the JVM-wide HTTPS defaults, which tearDown restores along with the static isThemeClicked
 * flag and the ImageLoader singleton. install builds a real theme APK with aapt and registers it
 * with a chosen signature and installer, so each test decides which themes should pass the check.
 * Background tasks either run freely and are polled with waitFor, or are held in a
 * PausedExecutorService so a test can step them around taps and screen recreation. The views are
 * then read back through fragment, list, cards and checked.
 */
package com.valvania.peekpics;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvania.peekpics.helper.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call themes: the theme screen, the installed list behind the licence check, the store list and its links. */
@Config(shadows = ShadowVendorSigner.class)
public class ThemesTest extends AppTest {
	/**
	 * Prefix of every theme package that install builds and of store entries meant as themes, for
	 * example "com.valvania.peekpics.theme.dark".
	 */
	private static final String THEME = "com.valvania.peekpics.theme.";
	/**
	 * Each install gets its own subfolder here, and the rule deletes everything after every test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Used both to install theme packages and to add a resolving activity for the store web link.
	 */
	private ShadowPackageManager pm;
	private StoreServer store;
	/**
	 * Captured before any test runs so tearDown can put them back; otherwise later tests in the
	 * same JVM would inherit whatever the store page task installed.
	 */
	private SSLSocketFactory sslFactory;
	private HostnameVerifier verifier;

	@Before
	public void setUp() throws Exception {
		pm = shadowOf(app.getPackageManager());
		// The app itself as the store installs it, signed by its maker (the stand-in certificate).
		pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{ShadowVendorSigner.SIGNATURE};
		// Tests pass the same installer for themes that should count as coming from the store, and
		// null for one that should not.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		store = new StoreServer();
		// Points the store host at the local server's port; tearDown removes the route again.
		Routes.route("play.google.com", store.getPort());
		sslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		verifier = HttpsURLConnection.getDefaultHostnameVerifier();
	}

	@After
	public void tearDown() {
		store.stop();
		Routes.clear("play.google.com");
		// The store page task replaces these JVM-wide defaults.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(verifier);
		// Also reset so no JVM-wide SNI setting leaks into the next test.
		System.clearProperty("jsse.enableSNIExtension");
		// A static field survives between tests in one JVM, so it is cleared here for the final
		// test's assertFalse to mean anything.
		ThemeActivity.isThemeClicked = false;
		// The singleton outlives the activity; destroying it lets the next test start from an
		// uninitialised loader.
		ImageLoader.getInstance().destroy();
	}

	@Test
	public void settingsThemeRowOpensTheTwoThemePages() {
		DBHelper.getInstance(app).getWritableDatabase();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SettingsFragment settings = fragment(main, SettingsFragment.class);
		// The click shows a dialog, and its positive button makes MainActivity start the theme
		// screen; idle runs the posted work between the steps.
		settings.findPreference("theme_id").performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ThemeActivity.class.getName(), started.getComponent().getClassName());

		// Built from the very intent MainActivity started, so any extras it carries reach
		// ThemeActivity.
		ThemeActivity themes = Robolectric.buildActivity(ThemeActivity.class, started).setup().get();
		TabLayout tabs = (TabLayout) themes.findViewById(R.id.tab_layout);
		ViewPager pager = (ViewPager) themes.findViewById(R.id.pager);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Installed", themes.getSupportActionBar().getTitle());
		// Switching by tab and switching by pager must each keep the tabs, the pager and the
		// action bar title in step.
		tabs.getTabAt(1).select();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Available", themes.getSupportActionBar().getTitle());
		assertNotNull(fragment(themes, ThemeListAvailableFragment.class));
		pager.setCurrentItem(0);
		idle();
		assertTrue(tabs.getTabAt(0).isSelected());
		assertEquals("Installed", themes.getSupportActionBar().getTitle());
	}

	@Test
	public void installedThemesShowAndATapChoosesOne() throws Exception {
		install("dark", "peekpics004", "Dark", ShadowVendorSigner.SIGNATURE, "com.android.vending");
		RecyclerView list = list(Robolectric.buildActivity(ThemeActivity.class).setup().get(), ThemeListFragment.class);
		// The scan runs in the background, so this polls until both cards show: Default plus Dark.
		waitFor(() -> cards(list).size() == 2);
		assertEquals(Arrays.asList("Default", "Dark"), cards(list));
		// None chosen yet: the app's own theme is the current one.
		assertTrue(checked(list, 0));
		assertFalse(checked(list, 1));

		// Child 1 is Dark's card; tapping it stores Dark's theme_id resource under my_theme_id and
		// moves the check mark.
		list.getChildAt(1).performClick();
		idle();
		assertEquals("peekpics004", app.getPreferences().getString("my_theme_id", null));
		assertFalse(checked(list, 0));
		assertTrue(checked(list, 1));
	}

	@Test
	public void theLicenceCheckHidesThemesNotSignedByTheMakerOrNotFromTheStore() throws Exception {
		// Dark comes from the store but has a different signature, Glow has the maker's signature
		// but no installer, and Silver has both; only Silver may pass.
		install("dark", "peekpics004", "Dark", new Signature("0badc0de"), "com.android.vending");
		install("glow", "peekpics002", "Glow", ShadowVendorSigner.SIGNATURE, null);
		install("silver", "peekpics003", "Silver", ShadowVendorSigner.SIGNATURE, "com.android.vending");
		RecyclerView list = list(Robolectric.buildActivity(ThemeActivity.class).setup().get(), ThemeListFragment.class);
		// Previews load one after another, so the earlier rows are settled once Silver shows.
		waitFor(() -> cards(list).contains("Silver"));
		assertEquals(Arrays.asList("Default", "Silver"), cards(list));
	}

	@Test
	public void aVerifiedThemeMissingAResourceIsLeftOut() throws Exception {
		// A null title leaves theme_name out of the package's resources, so Bare passes the
		// licence check but still must not be listed.
		install("bare", "peekpics005", null, ShadowVendorSigner.SIGNATURE, "com.android.vending");
		install("dark", "peekpics004", "Dark", ShadowVendorSigner.SIGNATURE, "com.android.vending");
		RecyclerView list = list(Robolectric.buildActivity(ThemeActivity.class).setup().get(), ThemeListFragment.class);
		waitFor(() -> cards(list).contains("Dark"));
		assertEquals(Arrays.asList("Default", "Dark"), cards(list));
	}

	/**
	 * A tall, narrow screen lets all six cards be laid out as children at once, since checked
	 * reads rows by child index.
	 */
	@Test
	@Config(qualifiers = "w320dp-h1200dp")
	public void aTapWhileRowsStillLoadLeavesEachRowItsOwnThemeAndOneChecked() throws Exception {
		// Expected names: Default, then Ta to Te with theme ids peekpics1a to peekpics1e.
		List<String> names = new ArrayList<>(Collections.singletonList("Default"));
		for (char c = 'a'; c <= 'e'; c++) {
			install("t" + c, "peekpics1" + c, "T" + c, ShadowVendorSigner.SIGNATURE, "com.android.vending");
			names.add("T" + c);
		}
		// Te is chosen beforehand, so row 5 starts checked; after the tap on Ta only row 1 may
		// stay checked.
		app.getPreferences().edit().putString("my_theme_id", "peekpics1e").commit();
		PausedExecutorService tasks = new PausedExecutorService();
		// From here on, AsyncTasks wait in this queue until runNext or runAll executes them.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		RecyclerView list = list(Robolectric.buildActivity(ThemeActivity.class).setup().get(), ThemeListFragment.class);
		// The scan, then the first two previews; the rest are still loading when Ta is tapped.
		for (int i = 0; i < 3; i++) {
			tasks.runNext();
			idle();
		}
		list.getChildAt(1).performClick();
		// runAll returns how many tasks it ran, so looping until a pass runs none also drains
		// tasks queued by earlier ones.
		waitFor(() -> tasks.runAll() == 0);
		assertEquals(names, cards(list));
		assertTrue(checked(list, 1));
		assertFalse(checked(list, 5));
	}

	@Test
	public void themeListsTurnedWhileLoadingLoadOnTheNewScreen() throws Exception {
		install("dark", "peekpics004", "Dark", ShadowVendorSigner.SIGNATURE, "com.android.vending");
		store.addApp(THEME + "glow", "Glow", png());
		// The same setting storeListMessages uses to allow fetching on any network; without it the
		// store list stays empty.
		app.getPreferences().edit().putStringSet("theme_id", Collections.singleton("1")).commit();
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<ThemeActivity> controller = Robolectric.buildActivity(ThemeActivity.class).setup();
		// Recreated while the scan and the fetch are still queued, so their results must reach the
		// fragments of the new activity.
		controller.recreate();
		RecyclerView installed = list(controller.get(), ThemeListFragment.class);
		RecyclerView available = list(controller.get(), ThemeListAvailableFragment.class);
		waitFor(() -> tasks.runAll() == 0 && cards(installed).size() == 2 && cards(available).size() == 1);
		assertEquals(Arrays.asList("Default", "Dark"), cards(installed));
		assertEquals(Collections.singletonList("Glow"), cards(available));
	}

	@Test
	public void aStoreFetchThatFailsAfterTheScreenTurnedShowsItsMessage() throws Exception {
		app.getPreferences().edit().putStringSet("theme_id", Collections.singleton("1")).commit();
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<ThemeActivity> controller = Robolectric.buildActivity(ThemeActivity.class).setup();
		// Stopped before recreation, so the queued fetch fails and its message has to appear on
		// the recreated page.
		store.stop();
		controller.recreate();
		View page = fragment(controller.get(), ThemeListAvailableFragment.class).getView();
		waitFor(() -> tasks.runAll() == 0 && page.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		assertEquals("The theme list cannot be loaded", ((TextView) page.findViewById(R.id.empty)).getText().toString());
	}

	@Test
	public void anEmptyStoreListKeepsItsMessageWhenTheScreenTurns() throws Exception {
		app.getPreferences().edit().putStringSet("theme_id", Collections.singleton("1")).commit();
		// emptyText leaves its activity in the themes field, and that activity is the one
		// recreated here.
		assertEquals("No themes found", emptyText());
		themes.recreate();
		TextView empty = (TextView) fragment(themes.get(), ThemeListAvailableFragment.class).getView().findViewById(R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No themes found", empty.getText().toString());
	}

	@Test
	public void storeListsThemeAppsOnTheAllowedNetwork() throws Exception {
		store.addApp(THEME + "glow", "Glow", png());
		store.addApp(THEME + "dark", "Dark", png());
		app.getPreferences().edit().putStringSet("theme_id", Collections.singleton("1")).commit();
		RecyclerView list = list(Robolectric.buildActivity(ThemeActivity.class).setup().get(), ThemeListAvailableFragment.class);
		waitFor(() -> cards(list).size() == 2);
		assertEquals(Arrays.asList("Glow", "Dark"), cards(list));
	}

	@Test
	public void storeListMessages() throws Exception {
		// Wi-Fi only (the default) on a mobile network: nothing is fetched.
		assertEquals("No network connection", emptyText());
		// Any network, but no theme in the store.
		app.getPreferences().edit().putStringSet("theme_id", Collections.singleton("1")).commit();
		// This package lacks the THEME prefix, so the store answers but no theme is found.
		store.addApp("com.example.clock", "Clock", png());
		assertEquals("No themes found", emptyText());
		// The store cannot be reached.
		store.stop();
		assertEquals("The theme list cannot be loaded", emptyText());
	}

	@Test
	public void aStoreCardOpensItsStorePageAndTheInstalledListRescansOnReturn() throws Exception {
		store.addApp(THEME + "glow", "Glow", png());
		app.getPreferences().edit().putStringSet("theme_id", Collections.singleton("1")).commit();
		ActivityController<ThemeActivity> controller = Robolectric.buildActivity(ThemeActivity.class).setup();
		ThemeActivity themes = controller.get();
		RecyclerView available = list(themes, ThemeListAvailableFragment.class);
		waitFor(() -> cards(available).size() == 1);

		available.getChildAt(0).performClick();
		assertEquals(Uri.parse("market://details?id=" + THEME + "glow"), shadowOf(themes).getNextStartedActivity().getData());
		// Where no store app handles market://, the store's web page opens.
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + THEME + "glow"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		pm.addResolveInfoForIntent(web, browser);
		shadowOf(app).checkActivities(true);
		available.getChildAt(0).performClick();
		assertEquals(web.getData(), shadowOf(themes).getNextStartedActivity().getData());

		// The theme is installed from the store; back on the screen the installed list shows it.
		install("glow", "peekpics002", "Glow", ShadowVendorSigner.SIGNATURE, "com.android.vending");
		// Pausing and resuming stands for returning to the screen, which must rescan installed
		// packages.
		controller.pause().resume();
		RecyclerView installed = list(themes, ThemeListFragment.class);
		waitFor(() -> cards(installed).contains("Glow"));
		assertFalse(ThemeActivity.isThemeClicked);
	}

	/**
	 * Set by emptyText so a test can act on the same activity afterwards.
	 */
	private ActivityController<ThemeActivity> themes;

	/**
	 * Each call builds a new ThemeActivity, waits until the store page's progress view hides,
	 * checks that the empty view is shown and returns its text, so storeListMessages sees the
	 * state after each change.
	 */
	private String emptyText() throws Exception {
		themes = Robolectric.buildActivity(ThemeActivity.class).setup();
		Fragment page = fragment(themes.get(), ThemeListAvailableFragment.class);
		TextView empty = (TextView) page.getView().findViewById(R.id.empty);
		View progress = page.getView().findViewById(R.id.progress);
		waitFor(() -> progress.getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, empty.getVisibility());
		return empty.getText().toString();
	}

	/** A theme package with its own resources (cover, theme_id, theme_name unless title is null), built by aapt, installed as given. */
	private void install(String name, String id, String title, Signature signer, String installer) throws Exception {
		// TemporaryFolder.newFolder fails if the folder already exists, so each name can be
		// installed only once per test.
		File dir = tmp.newFolder(name);
		new File(dir, "res/values").mkdirs();
		write(new File(dir, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + THEME + name + "\"/>");
		// The cover is a plain colour drawable; theme_id always goes in, while theme_name goes in
		// only when a title is given.
		write(new File(dir, "res/values/theme.xml"), "<resources><string name=\"theme_id\">" + id + "</string>"
				+ (title == null ? "" : "<string name=\"theme_name\">" + title + "</string>") + "<drawable name=\"cover\">#ff336699</drawable></resources>");
		File apk = new File(dir, name + ".apk");
		// Needs aapt on the PATH and the framework resources at this fixed path; start throws if
		// aapt cannot be run, and a non-zero exit fails the assertion below.
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-S", "res",
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getName())
				.directory(dir).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		PackageInfo pi = new PackageInfo();
		pi.packageName = THEME + name;
		pi.signatures = new Signature[]{signer};
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		// Pointing both source paths at the built APK lets the app open the theme's resources from
		// it.
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getAbsolutePath();
		pm.installPackage(pi);
		// A null installer registers the package with no installer at all.
		app.getPackageManager().setInstallerPackageName(pi.packageName, installer);
	}

	private static void write(File file, String text) throws Exception {
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
	}

	/**
	 * An 8x8 bitmap compressed to PNG, used as the icon bytes for store entries.
	 */
	static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static <T extends Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
		// Idling first lets pending fragment transactions commit; the result is the first fragment
		// of the type, or null.
		idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
		}
		return null;
	}

	private static RecyclerView list(ThemeActivity activity, Class<? extends Fragment> page) {
		return (RecyclerView) fragment(activity, page).getView().findViewById(android.R.id.list);
	}

	/** Names on the cards that are shown (filled and revealed), in list order. */
	private static List<String> cards(RecyclerView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View card = list.getChildAt(i);
			// Cards are hidden until their row has loaded, so waiting on a count or a name also
			// waits for loading to finish.
			if (card.getVisibility() == View.VISIBLE) {
				names.add(((TextView) card.findViewById(android.R.id.text1)).getText().toString());
			}
		}
		return names;
	}

	private static boolean checked(RecyclerView list, int position) {
		// The check mark is the left compound drawable of the name; its presence alone counts as
		// checked.
		return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getCompoundDrawables()[0] != null;
	}

	static void idle() {
		// Runs only what is posted to the main looper; background threads are not waited for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work (AsyncTask, image loader, servers) finish: bounded, then the main looper runs. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 400 rounds of 25 ms, about ten seconds; the failure message carries the last
		// toast to show what the screen reported.
		for (int i = 0; i < 400; i++) {
			idle();
			if (done.call()) return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
