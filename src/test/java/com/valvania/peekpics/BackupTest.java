/*
 * Runs backup and restore end to end through the app's own activities, against a local
 * DropboxServer that every Dropbox host is routed to. setUp builds the external peekPICs folder
 * with a database and one picture, stores the preferences the backup reads and inserts one
 * contact, so each test can check what a zip holds or what a restore brings back. Helpers chain
 * the usual flow: signedIn stores the token and waits for the account name, backUp taps Backup and
 * derives the zip name from backup_date, and pickFromList opens the file list BackupActivity asks
 * for. tearDown stops the server and clears the static state the SDK and the app keep between
 * tests.
 */
package com.valvania.peekpics;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.DropboxClient;
import com.valvania.peekpics.helper.ZipManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import standin.DropboxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valvania.peekpics.ThemesTest.idle;
import static com.valvania.peekpics.ThemesTest.png;
import static com.valvania.peekpics.ThemesTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Backup and restore through Dropbox, against the replacement server (standin.DropboxServer). */
@Config(shadows = BackupTest.ShadowTargetSdkCompat.class)
public class BackupTest extends AppTest {
	/**
	 * The token the server is built with; tests store it as ACCESS_SECRET or expect the sign-in
	 * flow to leave it there.
	 */
	private static final String TOKEN = "sl.test-token";
	/**
	 * These hosts are routed to the server's port in setUp and unrouted in tearDown; the sign-in
	 * test expects its page on the last one.
	 */
	private static final String[] HOSTS = {"api.dropboxapi.com", "content.dropboxapi.com", "www.dropbox.com"};
	private DropboxServer server;
	private File root, db, picture;

	@Before
	public void setUp() throws Exception {
		// Token, account id, display name, e-mail and photo of the account; the tests expect this
		// name and this id back from the app, and png() gives the photo bytes.
		server = new DropboxServer(TOKEN, "4711", "Ada Lovelace", "ada@example.org", png());
		// Routing has to be in place before any Dropbox client is built, so it comes first.
		for (String host : HOSTS) Routes.route(host, server.getPort());
		// The backup works under external storage, so the shadow must report it mounted before the
		// folders below are created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The relative paths under this folder are the entry names the backup test expects in the
		// zip, such as Database/ContactsPictures.db and Pictures/contact_1.jpg.
		root = new File(Environment.getExternalStorageDirectory(), "peekPICs");
		db = new File(root, "Database/ContactsPictures.db");
		db.getParentFile().mkdirs();
		picture = new File(root, "Pictures/contact_1.jpg");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(png());
		}
		// duration "7" is the value a restore must bring back or keep. data_backup "1" lets the
		// backup use the mobile network the shadow reports; the first test sets "0" to see the
		// Wi-Fi-only refusal.
		app.getPreferences().edit().putString("db_path", db.getAbsolutePath()).putString("duration", "7")
				.putStringSet("data_backup", Collections.singleton("1")).commit();
		ContentValues contact = new ContentValues();
		contact.put(DBHelper.DATA_LOOKUP_KEY, "lookup-1");
		contact.put(DBHelper.DATA_NAME, "Grace");
		contact.put(DBHelper.DATA_PICTURE, picture.getAbsolutePath());
		// One contact pointing at the picture; the restore test later reads its lookup key back
		// from the restored database.
		DBHelper.getInstance(app).getWritableDatabase().insert(DBHelper.TABLE_CONTACTS, null, contact);
	}

	@After
	public void tearDown() {
		server.stop();
		Routes.clear(HOSTS);
		// Without this, a sign-in result left by one test would be picked up when another test's
		// BackupActivity resumes.
		AuthActivity.result = null;
		MainActivity.DBPath = null;
		// Clearing the cached client makes the next test build a new one against its own server.
		ReflectionHelpers.setStaticField(DropboxClient.class, "sDbxClient", null);
		// Universal Image Loader keeps its configuration in a singleton; destroying it lets the
		// next test's activities set it up again.
		ImageLoader.getInstance().destroy();
	}

	@Test
	public void settingsRowOpensBackupWhichKeepsToTheAllowedNetwork() throws Exception {
		// With the token already stored, the network is the only reason left for the sign-in page
		// to stay.
		app.getPreferences().edit().putStringSet("data_backup", Collections.singleton("0")).putString("ACCESS_SECRET", TOKEN).commit();
		Intent started = openFromSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(db.getAbsolutePath(), started.getStringExtra("db_path"));
		// Wi-Fi only, on the mobile network that is active: it says so and stays on the sign-in page.
		BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, started).setup().get();
		// The toast is checked first to show the refusal came from the network rule and not from a
		// missing token.
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(backup) instanceof DropboxAuthFragment);
		// On Wi-Fi the signed-in account's page opens.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network replaces the mobile one as the active network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A new activity from the same intent runs its start-up checks again, now on Wi-Fi.
		backup = Robolectric.buildActivity(BackupActivity.class, started).setup().get();
		assertTrue(shown(backup) instanceof DataManagementFragment);
	}

	@Test
	public void signInShowsTheAccountNameAndPhoto() throws Exception {
		// No token is stored here, so the sign-in fragment with auth_button is what shows.
		ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class, intent()).setup();
		BackupActivity backup = controller.get();
		// The click starts the SDK's AuthActivity, which is then built from the started intent.
		backup.findViewById(R.id.auth_button).performClick();
		// The SDK's sign-in activity opens the sign-in page; the stand-in page approves and redirects back.
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
				shadowOf(backup).getNextStartedActivity()).setup();
		// AuthActivity opens the sign-in page only after its start-up work runs on the main
		// looper.
		idle();
		Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
		assertEquals("www.dropbox.com", page.getHost());
		// The test acts as the browser: it fetches the sign-in URL but does not follow redirects,
		// so the 302 and its Location can be read.
		HttpURLConnection browser = (HttpURLConnection) new URL(page.toString()).openConnection();
		browser.setInstanceFollowRedirects(false);
		assertEquals(302, browser.getResponseCode());
		// The Location is the redirect back into the app; delivering it as a new VIEW intent is
		// how a browser returns to AuthActivity, which then finishes.
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
		assertTrue(auth.get().isFinishing());
		// BackupActivity takes the sign-in result when it resumes, so a pause and resume is needed
		// before the token is stored.
		controller.pause().resume();

		assertEquals(TOKEN, app.getPreferences().getString("ACCESS_SECRET", null));
		TextView name = (TextView) backup.findViewById(R.id.user_name);
		// Name and photo are fetched in the background; once the photo's preference is written,
		// the name is already shown.
		waitFor(() -> app.getPreferences().getString("dropbox_user_pic", null) != null);
		assertEquals("Ada Lovelace", name.getText().toString());
		assertEquals("Ada Lovelace", app.getPreferences().getString("dropbox_user_name", null));
		// The stored value is a file URI; its path must point at a non-empty downloaded photo.
		assertTrue(new File(Uri.parse(app.getPreferences().getString("dropbox_user_pic", null)).getPath()).length() > 0);
		assertNotNull(((android.widget.ImageView) backup.findViewById(R.id.user_pic)).getDrawable());
	}

	@Test
	public void backupZipsSettingsDbAndPicturesToBackups() throws Exception {
		BackupActivity backup = signedIn(intent());
		String name = backUp(backup);
		assertEquals("Backup completed", ShadowToast.getTextOfLatestToast());
		List<String> entries = new ArrayList<>();
		// getFile returns the bytes the server holds at that path; every entry name is collected
		// from them.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.getFile("/Backups/" + name)))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
		}
		// settings.peekpics is the serialized preferences; the other two entries keep their paths
		// relative to the peekPICs folder.
		assertTrue(entries.toString(), entries.contains("settings.peekpics"));
		assertTrue(entries.toString(), entries.contains("Database/ContactsPictures.db"));
		assertTrue(entries.toString(), entries.contains("Pictures/contact_1.jpg"));
		// The zip is built inside the peekPICs folder and must be removed once it is uploaded.
		assertFalse(new File(root, name).exists());
		assertNotNull(app.getPreferences().getString("backup_date", null));
		// The zip's progress, then the upload's.
		boolean zipProgress = false, uploadProgress = false;
		// The zip's bar is a ProgressDialog's android.R.id.progress and the upload's bar is the
		// app's R.id.progress; each shown dialog is checked, and both kinds must have appeared.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			zipProgress |= d.findViewById(android.R.id.progress) != null && d.findViewById(android.R.id.progress).getVisibility() == View.VISIBLE;
			uploadProgress |= d.findViewById(R.id.progress) != null && d.findViewById(R.id.progress).getVisibility() == View.VISIBLE;
		}
		assertTrue(zipProgress && uploadProgress);
	}

	@Test
	public void restoreBringsBackSettingsDbAndPicturesAndRestartsTheApp() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Starting BackupActivity from MainActivity's settings leaves MainActivity waiting for its
		// result, which is delivered at the end.
		Intent started = openFromSettings(main);
		BackupActivity backup = signedIn(started);
		String name = backUp(backup);
		// Changed after the backup.
		app.getPreferences().edit().putString("duration", "3").putString("extra", "x").commit();
		assertTrue(picture.delete());
		DBHelper.getInstance(app).getWritableDatabase().delete(DBHelper.TABLE_CONTACTS, null, null);

		Activity list = pickFromList(backup);
		RecyclerView files = (RecyclerView) list.findViewById(android.R.id.list);
		// The backups folder holds only the zip just made, so it is the first row.
		assertEquals(name, ((TextView) files.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		files.getChildAt(0).performClick();
		assertTrue(list.isFinishing());
		// Robolectric does not pass results between separately built activities, so the list's
		// result is handed to BackupActivity by hand.
		shadowOf(backup).receiveResult(shadowOf(backup).getNextStartedActivityForResult().intent,
				shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The download and unzip run in the background; BackupActivity sets RESULT_OK once they
		// are done.
		waitFor(() -> shadowOf(backup).getResultCode() == Activity.RESULT_OK);

		assertEquals("Restore completed", ShadowToast.getTextOfLatestToast());
		assertEquals("7", app.getPreferences().getString("duration", null));
		// "extra" is gone, so restored settings replace the preferences rather than merge into
		// them.
		assertFalse(app.getPreferences().contains("extra"));
		assertEquals(TOKEN, app.getPreferences().getString("ACCESS_SECRET", null));
		assertTrue(picture.exists());
		SQLiteDatabase restored = DBHelper.getInstance(app).getReadableDatabase();
		// Column 1 of each getContacts row holds the lookup key; the one contact inserted in setUp
		// is back.
		assertEquals("lookup-1", DBHelper.getContacts(restored).get(0)[1]);
		// The downloaded zip is removed from the peekPICs folder after unzipping.
		assertFalse(new File(root, name).exists());
		// The app restarts with what came back.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logoutClearsTheTokenAndShowsTheLoginAgain() throws Exception {
		ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class, intent()).setup();
		// Back from the sign-in, with the token it hands back.
		AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", TOKEN).putExtra("UID", "4711");
		BackupActivity backup = controller.pause().resume().get();
		waitFor(() -> app.getPreferences().getString("dropbox_user_pic", null) != null);
		// The photo file is kept to check that logout deletes it.
		File pic = new File(Uri.parse(app.getPreferences().getString("dropbox_user_pic", null)).getPath());
		assertTrue(shown(backup) instanceof DataManagementFragment);
		backup.findViewById(R.id.logout).performClick();
		// The switch back to the sign-in fragment is a fragment transaction that runs on the main
		// looper.
		idle();
		assertTrue(shown(backup) instanceof DropboxAuthFragment);
		assertNotNull(backup.findViewById(R.id.auth_button));
		assertNull(app.getPreferences().getString("ACCESS_SECRET", null));
		assertNull(app.getPreferences().getString("dropbox_user_name", null));
		assertFalse(pic.exists());
	}

	@Test
	public void restoreRefusesSettingsWithAClassNotAllowed() throws Exception {
		BackupActivity backup = signedIn(intent());
		// A String is allowed in settings but a Date is not; the whole map must be refused, so
		// even "9" never reaches duration.
		HashMap<String, Object> settings = new HashMap<>();
		settings.put("duration", "9");
		settings.put("when", new Date());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("settings.peekpics"));
			new ObjectOutputStream(zip).writeObject(settings);
		}
		// The crafted zip is uploaded through the app's own client, which is already signed in,
		// into the folder the list reads.
		DropboxClient.getClient().files().uploadBuilder("/Backups/crafted.zip")
				.withMode(com.dropbox.core.v2.files.WriteMode.OVERWRITE).uploadAndFinish(new ByteArrayInputStream(bytes.toByteArray()));

		Activity list = pickFromList(backup);
		((RecyclerView) list.findViewById(android.R.id.list)).getChildAt(0).performClick();
		shadowOf(backup).receiveResult(shadowOf(backup).getNextStartedActivityForResult().intent,
				shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The restore reports errors instead of completing.
		waitFor(() -> "Restore completed with errors".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("7", app.getPreferences().getString("duration", null));
		// Not RESULT_OK, so MainActivity would not restart after this restore.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(backup).getResultCode());
	}

	@Test
	public void aFailedUploadSaysSoAndRemovesTheLocalZip() throws Exception {
		BackupActivity backup = signedIn(intent());
		// With the server stopped after sign-in, the upload has nothing to connect to.
		server.stop();
		backup.findViewById(R.id.backup).performClick();
		waitFor(() -> "Network error".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(app.getPreferences().getString("backup_date", null));
		// No zip may be left in the peekPICs folder after the failure.
		assertEquals(0, root.listFiles((dir, n) -> n.endsWith(".zip")).length);
	}

	@Test
	public void anEmptyBackupsFolderGivesAnEmptyListAndBackCancels() throws Exception {
		BackupActivity backup = signedIn(intent());
		Activity list = pickFromList(backup);
		assertEquals(0, ((RecyclerView) list.findViewById(android.R.id.list)).getAdapter().getItemCount());
		// With no rows, the list's empty view is shown.
		assertTrue(list.findViewById(R.id.empty).isShown());
		list.onBackPressed();
		// Leaving with Back must tell BackupActivity no backup was picked.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}

	@Test
	public void aRestoreWhoseFolderIsGoneSaysSo() throws Exception {
		BackupActivity backup = signedIn(intent());
		backUp(backup);
		// The peekPICs folder is moved away after the backup, so the restore has no folder to
		// unpack into.
		assertTrue(root.renameTo(new File(root.getParentFile(), "moved")));
		Activity list = pickFromList(backup);
		((RecyclerView) list.findViewById(android.R.id.list)).getChildAt(0).performClick();
		shadowOf(backup).receiveResult(shadowOf(backup).getNextStartedActivityForResult().intent,
				shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		waitFor(() -> "File not found".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shadowOf(backup).getResultCode() == Activity.RESULT_OK);
	}

	@Test
	public void theBackupsListTurnedWhileLoadingStillShowsTheBackups() throws Exception {
		BackupActivity backup = signedIn(intent());
		String name = backUp(backup);
		List<Runnable> held = new ArrayList<>();
		// Every AsyncTask started while this executor is set is held instead of run, so the list's
		// load is still pending when the activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		backup.findViewById(R.id.restore).performClick();
		ActivityController<DropboxFileListActivity> list = Robolectric.buildActivity(DropboxFileListActivity.class,
				shadowOf(backup).getNextStartedActivityForResult().intent).setup().recreate();
		// Back to the normal executor before the held loads run.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : new ArrayList<>(held)) task.run();
		RecyclerView files = (RecyclerView) list.get().findViewById(android.R.id.list);
		// The recreated list, not the first one, must receive the loaded backups.
		waitFor(() -> files.getAdapter() != null && files.getChildCount() == 1);
		assertEquals(name, ((TextView) files.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
	}

	@Test
	public void aZipManagerZipsAndUnzipsAgainAfterACancel() throws Exception {
		List<Boolean> results = new ArrayList<>();
		ZipManager zips = new ZipManager(app);
		zips.setOnZipListener(new ZipManager.OnZipListener() {
			// Cancels only the first zip: results is still empty then, so the second zip runs
			// through.
			public void onStart() { if (results.isEmpty()) zips.cancelZip(); }
			public void onCompleted(boolean success) { results.add(success); }
			public void onProgress(int percent) {}
		});
		zips.setOnUnzipListener(new ZipManager.OnUnzipListener() {
			// Cancels only the first unzip, when the two zip results are in.
			public void onStart() { if (results.size() == 2) zips.cancelUnZip(); }
			public void onCompleted(boolean success, String path) { results.add(success); }
			public void onProgress(int percent) {}
		});
		File zip = new File(root, "pictures.zip"), out = new File(root, "out");
		// Each run waits for its own result before the next starts, so runs never overlap on the
		// one ZipManager.
		for (int i = 1; i <= 2; i++) {
			zips.zip(new File[] {picture.getParentFile()}, zip);
			final int n = i;
			waitFor(() -> results.size() == n);
		}
		for (int i = 3; i <= 4; i++) {
			zips.unzip(zip.getPath(), out.getPath());
			final int n = i;
			waitFor(() -> results.size() == n);
		}
		// Each cancelled run reports false and each full run reports true.
		assertEquals(java.util.Arrays.asList(false, true, false, true), results);
		// Zipping the Pictures folder keeps the folder's name in the entries, so the file unpacks
		// under out/Pictures.
		assertTrue(new File(out, "Pictures/contact_1.jpg").exists());
	}

	private Intent intent() {
		// The same extra MainActivity puts on the intent, as the first test checks.
		return new Intent(app, BackupActivity.class).putExtra("db_path", db.getAbsolutePath());
	}

	/** The settings row "data_backup", confirmed as it is; returns the intent MainActivity started. */
	private static Intent openFromSettings(MainActivity main) {
		// The settings fragment is attached only after the main looper runs.
		idle();
		SettingsFragment settings = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof SettingsFragment) settings = (SettingsFragment) f;
		}
		// Tapping the row opens a choice dialog; its positive button keeps the current choice and
		// starts BackupActivity.
		settings.findPreference("data_backup").performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BackupActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Back from the sign-in with the token (stored), the account's page shows its name. */
	private BackupActivity signedIn(Intent intent) throws Exception {
		ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class, intent).setup();
		// Stored after setup but before resume, so the resume treats it as a finished sign-in.
		app.getPreferences().edit().putString("ACCESS_SECRET", TOKEN).commit();
		controller.pause().resume();
		BackupActivity backup = controller.get();
		TextView name = (TextView) backup.findViewById(R.id.user_name);
		// The name is shown only after the account is fetched in the background.
		waitFor(() -> name.getText().length() > 0);
		return backup;
	}

	/** Taps Backup and waits for the upload; returns the name of the stored zip. */
	private String backUp(BackupActivity backup) throws Exception {
		backup.findViewById(R.id.backup).performClick();
		waitFor(() -> app.getPreferences().getString("backup_date", null) != null);
		// Every character of backup_date that is not a letter, digit or underscore becomes '_': "x
		// y:z" gives "x_y_z.zip".
		String name = app.getPreferences().getString("backup_date", null).replaceAll("[^\\p{L}\\p{N}\\_]", "_") + ".zip";
		assertNotNull(server.getFile("/Backups/" + name));
		return name;
	}

	/** Taps Restore and opens the file list it asks for, once the list is loaded. */
	private static Activity pickFromList(BackupActivity backup) throws Exception {
		backup.findViewById(R.id.restore).performClick();
		// Peeked, not taken, so the test can still take this intent with
		// getNextStartedActivityForResult to deliver the list's result.
		Intent pick = shadowOf(backup).peekNextStartedActivityForResult().intent;
		assertEquals(DropboxFileListActivity.class.getName(), pick.getComponent().getClassName());
		DropboxFileListActivity list = Robolectric.buildActivity(DropboxFileListActivity.class, pick).setup().get();
		// The adapter is set only when the background load of the backups folder finishes.
		waitFor(() -> ((RecyclerView) list.findViewById(android.R.id.list)).getAdapter() != null);
		return list;
	}

	private static Fragment shown(BackupActivity backup) {
		// Pending fragment transactions run first, so the container holds the fragment now shown.
		idle();
		return backup.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Host fidelity: SharedPreferences tells its listeners of a clear() with a null key only for apps
	 * that target API 30 or later (compat change 119147584); this app targets 23.
	 */
	@Implements(value = Compatibility.class, isInAndroidSdk = false)
	public static class ShadowTargetSdkCompat extends ShadowCompatibility {
		@Implementation
		protected static boolean isChangeEnabled(long changeId) {
			// With the app's target SDK this gives false, so a clear() sends no null-key
			// notification; every other change id keeps Robolectric's answer.
			if (changeId == 119147584L) return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 29;
			return ShadowCompatibility.isChangeEnabled(changeId);
		}
	}
}
