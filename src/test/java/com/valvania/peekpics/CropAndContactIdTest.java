/*
 * Tests, under Robolectric, the crop screen on picture files the test writes and the contact-ID
 * label editor, reading results from the activity's result, files in the app's storage and the
 * app's preferences. The crop and source helpers build a crop activity on a fresh 300x200 red PNG.
 * The touch, tap, picker and pick helpers drive views and the colour picker dialog with synthetic
 * touch events. After setup and after each action the main looper is idled, so posted work has run
 * before anything is asserted.
 */
package com.valvania.peekpics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CropImageActivity on picture files the test makes, and the contact-ID label editor. */
public class CropAndContactIdTest extends AppTest {

	/**
	 * Setup runs the activity through to resumed, and the idle then runs whatever it posted while
	 * starting, so menu clicks act on a ready screen.
	 */
	CropImageActivity crop(File source, String name) {
		Intent intent = new Intent(app, CropImageActivity.class).setData(Uri.fromFile(source)).putExtra("EXTRA_CONTACT_NAME", name);
		CropImageActivity a = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** A 300x200 picture file. */
	File source() throws Exception {
		// Each call rewrites the same cache file, so every test starts from the same 300x200
		// picture.
		File f = new File(app.getCacheDir(), "source.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(ContactDetailTest.png(300, 200, Color.RED));
		}
		return f;
	}

	@Test
	public void cropRotatesAndSavesAJpegOfTheScreenRatio() throws Exception {
		CropImageActivity a = crop(source(), "anna");
		// Right, right, then left is one net quarter turn, so the 300x200 picture becomes 200x300.
		shadowOf(a).clickMenuItem(R.id.menu_rotate_right);
		shadowOf(a).clickMenuItem(R.id.menu_rotate_right);
		shadowOf(a).clickMenuItem(R.id.menu_rotate_left);
		shadowOf(a).clickMenuItem(R.id.menu_crop_image);
		// Idling lets the save that the crop starts finish before the result and the file are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		File saved = new File(app.getFilesDir(), "Pictures/anna.jpeg");
		// The result holds the saved path without its leading "/", so it is compared with the
		// absolute path minus its first character.
		assertEquals(saved.getPath().substring(1), shadowOf(a).getResultIntent().getStringExtra("EXTRA_DATA"));
		// The screen is 320x470 (ratio 32:47); the turned 200x300 picture gives a 200x293 crop.
		Bitmap out = BitmapFactory.decodeFile(saved.getPath());
		// 200 × 47 / 32 is 293.75, and the saved height must be 293.
		assertEquals(Arrays.asList(200, 293), Arrays.asList(out.getWidth(), out.getHeight()));
		byte[] head = new byte[2];
		try (FileInputStream in = new FileInputStream(saved)) {
			in.read(head);
		}
		// FF D8 is the JPEG start-of-image marker, so this proves the file holds JPEG data and not
		// merely a .jpeg name.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head);
	}

	@Test
	public void aPictureThatFailsToLoadCancelsAndASaveErrorStays() throws Exception {
		// The file is never created, so loading the picture fails.
		File bad = new File(app.getCacheDir(), "missing.png");
		CropImageActivity a = crop(bad, "bad");
		shadowOf(a).clickMenuItem(R.id.menu_crop_image);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());

		// A directory now sits where the JPEG would be written, so the save must fail. Because
		// mkdirs returns true only when it creates the path, this also shows nothing was there
		// before.
		assertTrue(new File(app.getFilesDir(), "Pictures/taken.jpeg").mkdirs());
		a = crop(source(), "taken");
		shadowOf(a).clickMenuItem(R.id.menu_crop_image);
		shadowOf(Looper.getMainLooper()).idle();
		// On a failed save the screen stays open, shows the error toast and takes down its
		// progress dialog fragment.
		assertFalse(a.isFinishing());
		assertEquals(app.getString(R.string.crop_image_error), ShadowToast.getTextOfLatestToast());
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("ProgressDialog") == null);
	}

	/**
	 * Down time and event time are equal, with one pointer. The 250 ms advance of the looper clock
	 * lets delayed work, such as tap timeouts, run before the next event.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	static void tap(View v) {
		// Both events land at (1, 1), near the view's top-left corner, with no move between them.
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		touch(v, MotionEvent.ACTION_UP, 1, 1);
	}

	/**
	 * Depth-first search through the view tree; it returns the first colour picker found, or null.
	 */
	static ColorPickerView picker(View v) {
		if (v instanceof ColorPickerView) return (ColorPickerView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ColorPickerView p = picker(((ViewGroup) v).getChildAt(i));
			if (p != null) return p;
		}
		return null;
	}

	/** Opens the colour picker from the button, taps the swatch at x, y and confirms; returns the colour. */
	static int pick(View button, float x, float y) {
		tap(button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ColorPickerView picker = picker(dialog.getWindow().getDecorView());
		// x and y are fractions of the picker's size, and only a single ACTION_UP is sent at that
		// point.
		touch(picker, MotionEvent.ACTION_UP, x * picker.getWidth(), y * picker.getHeight());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returning the picker's colour lets the caller compare the screen against whatever was
		// chosen, not against a fixed value.
		return picker.getSelectedColor();
	}

	@Test
	public void contactIdCardIsDraggedAndColouredAndOkSavesIt() throws Exception {
		ContactIdActivity a = Robolectric.buildActivity(ContactIdActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View card = a.getSupportFragmentManager().findFragmentByTag("ContactIdFragment").getView().findViewById(android.R.id.content);
		// The 200-pixel drag (50 to 250) places the card at y 200, as asserted after the picks.
		touch(card, MotionEvent.ACTION_DOWN, 100, 50);
		touch(card, MotionEvent.ACTION_MOVE, 100, 250);
		// Past the bottom of the screen the card stays where it was.
		touch(card, MotionEvent.ACTION_MOVE, 100, 500);
		touch(card, MotionEvent.ACTION_UP, 100, 500);
		int bg = pick(a.findViewById(R.id.id_bg_color), 0.5f, 0.3f);
		int text = pick(a.findViewById(R.id.id_text_color), 0.2f, 0.6f);
		assertEquals(200f, card.getY(), 0);
		assertEquals(bg, ((CardView) a.findViewById(R.id.id_card_view)).getCardBackgroundColor().getDefaultColor());
		assertEquals(text, ((TextView) card.findViewById(android.R.id.text1)).getCurrentTextColor());
		// These checks show that the equalities above compare picked colours, not white or black.
		assertNotEquals(Color.WHITE, bg);
		assertNotEquals(Color.BLACK, text);
		tap(a.findViewById(R.id.id_ok));
		assertTrue(a.isFinishing());
		// The fallbacks of 0 make a missing key fail these checks.
		assertEquals(200f, app.getPreferences().getFloat("id_topS", 0), 0);
		assertEquals(bg, app.getPreferences().getInt("id_bg_color", 0));
		assertEquals(text, app.getPreferences().getInt("id_text_color", 0));

		// Opened again, the card starts where it was left.
		a = Robolectric.buildActivity(ContactIdActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		card = a.getSupportFragmentManager().findFragmentByTag("ContactIdFragment").getView().findViewById(android.R.id.content);
		assertEquals(200f, card.getY(), 0);
		// A touch without a move leaves it there, and OK keeps that place.
		tap(card);
		tap(a.findViewById(R.id.id_ok));
		assertEquals(200f, card.getY(), 0);
		assertEquals(200f, app.getPreferences().getFloat("id_topS", 0), 0);
	}

	@Test
	public void aRotationWhileTheCropIsSavedKeepsTheCropScreen() throws Exception {
		Intent intent = new Intent(app, CropImageActivity.class).setData(Uri.fromFile(source())).putExtra("EXTRA_CONTACT_NAME", "anna");
		ActivityController<CropImageActivity> c = Robolectric.buildActivity(CropImageActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(c.get()).clickMenuItem(R.id.menu_crop_image);
		// The activity is recreated before the looper runs, so the save is still pending while the
		// screen is rebuilt. The new instance must stay open and still be able to crop.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(c.get().isFinishing());
		shadowOf(c.get()).clickMenuItem(R.id.menu_crop_image);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
	}
}
