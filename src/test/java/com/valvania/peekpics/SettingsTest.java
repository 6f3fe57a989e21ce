/*
 * Drives the settings page of MainActivity through real row taps and preference dialogs, then
 * checks stored preferences, started intents, component states and scheduled alarms. start marks
 * all tips as seen and opens the activity; recreated re-reads the activity and the preference list
 * after each creation, so every helper that finds rows works on the current views. The tall screen
 * qualifier lets the list lay out every row, since row() reads view holders, which exist only for
 * laid-out positions. recreate mimics a turned screen or a killed process by nulling a named
 * static field before the activity is rebuilt from its saved state.
 */
package com.valvania.peekpics;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.MySettings;
import com.valvania.peekpics.helper.Tips;
import com.valvania.peekpics.service.BootReceiver;
import com.valvania.peekpics.service.ServiceAgent;
import com.valvania.peekpics.settings.ListDialog;
import com.valvania.peekpics.settings.NumberPickerDialog;
import com.valvania.peekpics.settings.ThemePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings page (page 0 of MainActivity), driven by taps on its rows and in its dialogs. */
@Config(qualifiers = "w360dp-h2400dp")
public class SettingsTest extends AppTest {
	/**
	 * Kept so recreate can rebuild the same activity from its saved state.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity act;
	private RecyclerView list;

	private SharedPreferences prefs() {
		return app.getPreferences();
	}

	/** Opens the app on the settings page, tall enough for every row to be laid out. */
	private void start() {
		// Every tip counts as seen, so no tip dialog becomes the latest dialog that tests read.
		prefs().edit().putStringSet("tip_tags", new HashSet<>(Tips.getTipTags())).commit();
		DBHelper.getInstance(app).getWritableDatabase();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		recreated();
	}

	private void recreated() {
		// After a recreate the controller holds a new instance; act and list must be refreshed or
		// tests would act on views of the old one.
		act = controller.get();
		idle();
		// The preference list is taken from whichever SettingsFragment is attached; with none,
		// list keeps its old value.
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (f instanceof SettingsFragment) list = ((SettingsFragment) f).getListView();
	}

	/**
	 * The screen turns, or the process is killed meanwhile (the named static field of a class is then gone): the
	 * activity is made anew from its saved state.
	 */
	private void recreate(Class<?> type, String staticField) {
		// A null type means only the screen turned; with a type, its static field is lost as after
		// a process kill while the saved state survives.
		if (type != null) ReflectionHelpers.setStaticField(type, staticField, null);
		controller.recreate();
		recreated();
		settle();
	}

	@After
	public void tearDown() {
		// The image loader is a process-wide singleton that the picture previews use, so it is
		// torn down after every test.
		ImageLoader.getInstance().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what is due, then lets the screen lay out and short animations end. */
	private static void settle() {
		idle();
		// 400 ms of clock lets layout passes and short animations finish after the queued work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private View row(String key) {
		// Scans adapter positions for the key; an unknown key fails with an AssertionError naming
		// it.
		PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++)
			if (key.equals(adapter.getItem(i).getKey())) return list.findViewHolderForAdapterPosition(i).itemView;
		throw new AssertionError(key);
	}

	private void tap(String key) {
		row(key).performClick();
		settle();
	}

	/** The preference dialog that a tap on a list, picker or theme row opened. */
	private AlertDialog prefDialog() {
		// The tag under which the support preference fragment adds the dialog fragment it shows
		// for a row.
		DialogFragment f = (DialogFragment) act.getSupportFragmentManager()
				.findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
		return (AlertDialog) f.getDialog();
	}

	private void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		settle();
	}

	private void tapItem(AlertDialog dialog, int position) {
		ListView lv = (ListView) dialog.findViewById(android.R.id.list);
		// The shadow's performItemClick goes through the list's item click listener, as a tap on a
		// dialog entry would.
		shadowOf(lv).performItemClick(position);
		idle();
	}

	private ShadowActivity shadow() {
		return shadowOf(act);
	}

	private boolean bootReceiverEnabled() {
		// Only the explicit ENABLED state counts; the default state reads as not enabled.
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class))
				== PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	private void assertRestarted() {
		// A restart is this activity finishing while a new MainActivity is started.
		assertTrue(act.isFinishing());
		assertEquals(MainActivity.class.getName(), shadow().getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pictureIsPickedCroppedAndPreviewed() throws Exception {
		start();
		// With no picture stored, a tap goes straight to a content picker for images.
		tap("default_unknown");
		ShadowActivity.IntentForResult pick = shadow().getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());

		Uri image = Uri.parse("content://media/external/images/media/7");
		// The picked image's URI is passed on as the crop screen's data.
		shadow().receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		ShadowActivity.IntentForResult crop = shadow().getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(image, crop.intent.getData());
		// The row's key serves as the contact name, so the crop screen names its file after it.
		assertEquals("default_unknown", crop.intent.getStringExtra("EXTRA_CONTACT_NAME"));

		// The crop screen wrote the picture and hands back its path without the leading "/".
		File picture = new File(app.getFilesDir(), "Pictures/default_unknown.jpeg");
		// The crop screen's output file must exist before its result arrives, since the preview
		// reads it.
		writeJpeg(picture);
		shadow().receiveResult(crop.intent, Activity.RESULT_OK, new Intent("CropImage").putExtra("EXTRA_DATA", picture.getPath().substring(1)));
		ImageView preview = (ImageView) row("default_unknown").findViewById(android.R.id.icon1);
		// The preview is decoded off the main thread; poll up to 100 times, 50 ms apart.
		for (int i = 0; i < 100 && preview.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			idle();
		}
		// The preference holds the path exactly as handed back, still without the leading "/".
		assertEquals(picture.getPath().substring(1), prefs().getString("default_unknown", null));
		// The other picture row is left unset.
		assertNull(prefs().getString("default_no_photo", null));
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertNotNull(preview.getDrawable());
		// Only the row whose picture was set shows a preview icon.
		assertEquals(View.GONE, row("default_no_photo").findViewById(android.R.id.icon1).getVisibility());
	}

	@Test
	public void aCroppedPictureThatCannotBeReadShowsThePlaceholder() throws Exception {
		start();
		tap("default_no_photo");
		Intent pick = shadow().getNextStartedActivityForResult().intent;
		shadow().receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadow().getNextStartedActivityForResult().intent;
		File picture = new File(app.getFilesDir(), "Pictures/default_no_photo.jpeg");	// gone before it is read
		// The path points to a file that was never written.
		shadow().receiveResult(crop, Activity.RESULT_OK, new Intent("CropImage").putExtra("EXTRA_DATA", picture.getPath().substring(1)));
		ImageView preview = (ImageView) row("default_no_photo").findViewById(android.R.id.icon1);
		for (int i = 0; i < 100 && preview.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			idle();
		}
		// Even when the file cannot be read, the icon is shown with a placeholder drawable.
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertNotNull(preview.getDrawable());
	}

	private static void writeJpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void storedPictureCanBeChangedOrRemoved() throws Exception {
		File picture = new File(app.getFilesDir(), "Pictures/default_no_photo.jpeg");
		writeJpeg(picture);
		// Stored in the same form the crop result uses, without the leading "/".
		prefs().edit().putString("default_no_photo", picture.getPath().substring(1)).commit();
		start();
		assertEquals(View.VISIBLE, row("default_no_photo").findViewById(android.R.id.icon1).getVisibility());

		// With a picture stored, the tap opens a choice dialog instead of the picker.
		tap("default_no_photo");
		Dialog choice = ShadowDialog.getLatestDialog();
		choice.findViewById(R.id.photo_add_change).performClick();
		idle();
		// Choosing change closes the choice dialog and then opens the content picker.
		assertFalse(choice.isShowing());
		assertEquals(Intent.ACTION_GET_CONTENT, shadow().getNextStartedActivity().getAction());

		tap("default_no_photo");
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_remove).performClick();
		idle();
		// Remove asks first: nothing is started and the file still exists until the confirmation.
		assertNull(shadow().getNextStartedActivity());
		assertTrue(picture.exists());
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(prefs().getString("default_no_photo", null));
		// The confirmation clears the preference, deletes the file and hides the row's icon.
		assertFalse(picture.exists());
		assertEquals(View.GONE, row("default_no_photo").findViewById(android.R.id.icon1).getVisibility());
	}

	@Test
	public void pictureRemovalConfirmedAfterTheScreenTurned() throws Exception {
		File picture = new File(app.getFilesDir(), "Pictures/default_unknown.jpeg");
		writeJpeg(picture);
		prefs().edit().putString("default_unknown", picture.getPath().substring(1)).commit();
		start();
		tap("default_unknown");
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_remove).performClick();
		idle();
		// The confirmation dialog is rebuilt with the activity and still removes the right
		// picture.
		recreate(null, null);
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(prefs().getString("default_unknown", null));
		assertFalse(picture.exists());
	}

	@Test
	public void callSwitchesRunTheBootReceiver() {
		// Both permissions are granted up front, so the switches turn on without asking.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		start();
		// The boot receiver starts out not enabled.
		assertFalse(bootReceiverEnabled());
		tap("incoming");
		assertTrue(prefs().getBoolean("incoming", false));
		assertTrue(bootReceiverEnabled());
		// The service agent is started through an alarm to the boot receiver.
		PendingIntent boot = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
		assertEquals(BootReceiver.class.getName(), shadowOf(boot).getSavedIntent().getComponent().getClassName());
		tap("outgoing");
		// With outgoing on and incoming off one switch is still on, so the receiver stays enabled.
		tap("incoming");
		assertTrue(bootReceiverEnabled());

		ActivityManager.RunningServiceInfo agent = new ActivityManager.RunningServiceInfo();
		agent.service = new ComponentName(app, ServiceAgent.class);
		// ServiceAgent is reported as running, so turning the last switch off has a service to
		// stop.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(agent));
		tap("outgoing");
		assertFalse(prefs().getBoolean("outgoing", true));
		// Both switches are off now: the receiver is disabled and the service stopped.
		assertFalse(bootReceiverEnabled());
		assertEquals(ServiceAgent.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// No permission screen is opened when switching off.
		assertNull(shadow().getNextStartedActivity());
	}

	@Test
	public void callSwitchAsksForTheMissingPermissionFirst() {
		start();
		ShadowSettings.setCanDrawOverlays(false);
		tap("outgoing");
		// Without the overlay permission the tap opens the overlay settings for this package
		// instead.
		Intent asked = shadow().getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
		assertEquals("package:" + app.getPackageName(), asked.getDataString());

		ShadowSettings.setCanDrawOverlays(true);
		tap("incoming");
		// The overlay permission alone is not enough: the battery exemption is asked for next.
		asked = shadow().getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
		assertEquals("package:" + app.getPackageName(), asked.getDataString());
		// Neither switch is stored while a permission is missing, and the receiver stays disabled.
		assertFalse(prefs().getBoolean("incoming", false) || prefs().getBoolean("outgoing", false));
		assertFalse(bootReceiverEnabled());

		// Without a battery settings screen on the device, a dialog tells what to do instead.
		shadowOf(app).checkActivities(true);
		tap("incoming");
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		assertEquals(app.getString(R.string.settings_battery), ((TextView) hint.findViewById(android.R.id.text1)).getText().toString());
	}

	@Test
	public void noInterfaceShowsSwipeHintsFollowingDirection() {
		start();
		// The hint animation loops for ever: frames then run only as the clock moves on.
		ShadowChoreographer.setPaused(true);
		// Turning gui on shows the swipe hint dialog.
		tap("gui");
		assertTrue(prefs().getBoolean("gui", false));
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.gui_info_title), ((TextView) hint.findViewById(android.R.id.text1)).getText().toString());
		// In the default direction the left label reads swipe left.
		assertEquals(app.getString(R.string.gui_swipe_left), ((TextView) hint.findViewById(R.id.text_left)).getText().toString());
		View swipe = hint.findViewById(R.id.swipe_top);
		// A tap anywhere on the content closes the hint.
		hint.findViewById(android.R.id.content).performClick();
		assertFalse(hint.isShowing());
		// Closed, the hint stops moving once its round ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Eight frames 50 ms apart all show zero offset.
			assertEquals(0f, swipe.getTranslationY(), 0);
		}

		tap("gui");
		assertFalse(prefs().getBoolean("gui", true));
		// Turning gui off opens no new dialog: the latest one is still the closed hint.
		assertEquals(hint, ShadowDialog.getLatestDialog());
		tap("direction");
		// After the direction is flipped, the hint's two labels swap.
		tap("gui");
		hint = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.gui_swipe_right), ((TextView) hint.findViewById(R.id.text_left)).getText().toString());
		assertEquals(app.getString(R.string.gui_swipe_left), ((TextView) hint.findViewById(R.id.text_right)).getText().toString());
	}

	@Test
	public void contactIdOnOpensTheLabelEditor() {
		start();
		tap("contact_id");
		assertTrue(prefs().getBoolean("contact_id", false));
		// Turning contact_id on opens the label editor; turning it off opens nothing.
		assertEquals(ContactIdActivity.class.getName(), shadow().getNextStartedActivity().getComponent().getClassName());
		tap("contact_id");
		assertFalse(prefs().getBoolean("contact_id", true));
		assertNull(shadow().getNextStartedActivity());
	}

	@Test
	public void longNamesIsARadioList() {
		start();
		tap("long_names");
		AlertDialog dialog = prefDialog();
		tapItem(dialog, 1);
		// A second tap on the same entry keeps it chosen: the list is single choice, not a toggle.
		tapItem(dialog, 1);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// A single choice is still stored as a string set, here holding "1".
		assertEquals(Collections.singleton("1"), prefs().getStringSet("long_names", null));

		tap("long_names");
		dialog = prefDialog();
		tapItem(dialog, 0);
		// Negative throws away the tap on entry 0, so the earlier choice stays.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Collections.singleton("1"), prefs().getStringSet("long_names", null));
	}

	@Test
	public void durationSeekBarIsStoredAsString() {
		start();
		SeekBar bar = (SeekBar) row("duration").findViewById(R.id.seekbar);
		// The bar starts at step 3.
		assertEquals(3, bar.getProgress());
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// One step right stores "4" as a string, not an int.
		assertEquals("4", prefs().getString("duration", null));
		// Read back through MySettings the stored step becomes 4 × 100 = 400.
		assertEquals(400, MySettings.getSettings(app, prefs()).duration);
	}

	@Test
	public void delayPickerStoresItsValueAsStringWithinBounds() {
		start();
		tap("delay");
		AlertDialog dialog = prefDialog();
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.dialogNumPicker);
		// The picker starts at 10.
		assertEquals(10, picker.getValue());
		picker.setValue(0);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// 0 lies below the range: "1" is stored, and MySettings reads it as 1 × 100 = 100.
		assertEquals("1", prefs().getString("delay", null));
		assertEquals(100, MySettings.getSettings(app, prefs()).delay);
	}

	@Test
	public void networkChoiceOpensThemeStore() {
		start();
		tap("theme_id");
		AlertDialog dialog = prefDialog();
		tapItem(dialog, 1);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singleton("1"), prefs().getStringSet("theme_id", null));
		// Choosing entry 1 stores it and opens the theme store screen.
		assertEquals(ThemeActivity.class.getName(), shadow().getNextStartedActivity().getComponent().getClassName());
	}

	private void pickColourTheme(int position) {
		tap("theme_ui_id");
		AlertDialog dialog = prefDialog();
		RecyclerView themes = (RecyclerView) dialog.findViewById(android.R.id.list);
		// Each theme row's content view is what takes the click.
		themes.findViewHolderForAdapterPosition(position).itemView.findViewById(android.R.id.content).performClick();
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void anotherColourThemeRestartsTheApp() {
		start();
		pickColourTheme(1);
		int blue = app.getResources().getColor(R.color.theme_vibrant_blue_primary);
		// The preference stores the chosen colour value itself, not a list position.
		assertEquals(blue, prefs().getInt("theme_ui_id", 0));
		assertEquals(AppTheme.VIBRANT_BLUE, app.getAppTheme());
		assertRestarted();
	}

	@Test
	public void sameColourThemeDoesNotRestart() {
		start();
		pickColourTheme(0);
		// Entry 0 is the theme already in use, so nothing restarts.
		assertEquals(AppTheme.DEFAULT, app.getAppTheme());
		assertFalse(act.isFinishing());
		assertNull(shadow().getNextStartedActivity());
	}

	@Test
	public void openPreferenceDialogsStillWorkAfterTheProcessWasKilled() {
		start();
		tap("long_names");
		tapItem(prefDialog(), 1);
		// The dialog's static link to its preference is lost, yet the stored choice still reaches
		// the right key.
		recreate(ListDialog.class, "mParent");
		press(prefDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singleton("1"), prefs().getStringSet("long_names", null));

		tap("delay");
		recreate(NumberPickerDialog.class, "parent");
		AlertDialog dialog = prefDialog();
		((NumberPicker) dialog.findViewById(R.id.dialogNumPicker)).setValue(5);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("5", prefs().getString("delay", null));

		tap("theme_ui_id");
		((RecyclerView) prefDialog().findViewById(android.R.id.list)).findViewHolderForAdapterPosition(1).itemView
				.findViewById(android.R.id.content).performClick();
		recreate(ThemePickerDialog.class, "parent");
		press(prefDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getResources().getColor(R.color.theme_vibrant_blue_primary), prefs().getInt("theme_ui_id", 0));
		assertRestarted();
	}

	@Test
	public void addonsRestartWithTheChosenPages() {
		start();
		// Four pages by default; keeping only add-on "1" leaves three.
		assertEquals(4, act.getPagerAdapter().getCount());
		tap("addons");
		AlertDialog dialog = prefDialog();
		tapItem(dialog, 0);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singleton("1"), prefs().getStringSet("addons", null));
		assertTrue(act.isFinishing());
		Intent restart = shadow().getNextStartedActivity();
		// The restart intent builds a new activity that reads the changed add-ons.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(3, again.getPagerAdapter().getCount());
	}

	@Test
	public void backupResultClearsCachesAndRereadsTheTheme() {
		start();
		tap("data_backup");
		// The backup dialog must be confirmed before the backup screen starts.
		press(prefDialog(), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult backup = shadow().getNextStartedActivityForResult();
		assertEquals(BackupActivity.class.getName(), backup.intent.getComponent().getClassName());
		// The backup screen is started for a result with request code 5.
		assertEquals(5, backup.requestCode);
		assertEquals(dbFile.getAbsolutePath(), backup.intent.getStringExtra("db_path"));

		// The restored settings hold another colour theme and the cached pictures are stale.
		ImageLoader.getInstance().getMemoryCache().put("file:///x", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		prefs().edit().putInt("theme_ui_id", app.getResources().getColor(R.color.theme_vibrant_blue_primary)).commit();
		// The result stands for a restore: the pictures cached in memory are dropped, the theme is
		// read again and the app restarts.
		shadow().receiveResult(backup.intent, Activity.RESULT_OK, null);
		assertNull(ImageLoader.getInstance().getMemoryCache().get("file:///x"));
		assertEquals(AppTheme.VIBRANT_BLUE, app.getAppTheme());
		assertRestarted();
	}
}
