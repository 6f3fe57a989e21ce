/*
 * Tests ContactDetailActivity against a fake contacts provider that is installed before each test,
 * together with the app database from DBHelper. contact() adds a person to the provider with the
 * number "555-0101". It reads that person's lookup, version, thumbnail and photo file id back
 * through the phone query, and writes a Contacts row for them with DBHelper.addContact. open()
 * fetches that row by lookup key "lookup"+id and starts the activity with it and the same number.
 * Each test then clicks views and checks the shown photo, the row written, the intents started,
 * the preview dialog or the activity result.
 */
package com.valvania.peekpics;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.PreviewDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ContactDetailActivity, opened the way MainActivity opens it, on a contact of the test provider. */
public class ContactDetailTest extends AppTest {
	/**
	 * Fake provider for this test; contact() adds people to it before open() is called.
	 */
	TestContacts contacts;
	/**
	 * Writable handle on the app database; contact() writes rows through it and row() reads them
	 * back.
	 */
	SQLiteDatabase db;

	@Before
	public void setUpContacts() {
		contacts = TestContacts.install();
		// Taken after the provider is installed, so both helpers work against the same database
		// for the whole test.
		db = DBHelper.getInstance(app).getWritableDatabase();
	}

	@After
	public void resetLoader() {
		// Shuts down the shared ImageLoader singleton, so the next test's activity starts from a
		// loader that holds nothing from this one.
		ImageLoader.getInstance().destroy();
	}

	/**
	 * Encodes a w×h bitmap filled with one colour as PNG bytes. For example, png(20, 10, BLUE) is
	 * the system photo whose decoded 20×10 size the first test checks.
	 */
	static byte[] png(int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Writes a 30×40 PNG under files/Pictures/name and creates the folder first. Names ending in
	 * ".jpeg" still hold PNG data, and 30×40 is the size the first test expects for an own
	 * picture.
	 */
	File picture(String name, int color) throws Exception {
		File f = new File(app.getFilesDir(), "Pictures/" + name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(png(30, 40, color));
		}
		return f;
	}

	/** A contact with its database row as the list writes it; own picture when picture != null. */
	long contact(String name, File picture, byte[] photo) {
		long id = contacts.add(name, "555-0101");
		if (photo != null) contacts.setPhoto(id, photo);
		// Reads back what the provider stored for this contact, so the database row carries the
		// same lookup, version, thumbnail and photo file values the list would copy.
		Cursor c = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { "lookup", "version", "photo_thumb_uri", "photo_file_id" }, "contact_id = " + id, null, null);
		c.moveToFirst();
		ContentValues cv = new ContentValues();
		cv.put("lookup_key", c.getString(0));
		cv.put("version", c.getString(1));
		cv.put("thumbnail", c.getString(2));
		cv.put("photo_file", c.getString(3));
		cv.put("name", name);
		if (picture != null) {
			// substring(1) drops the leading "/" of the absolute path, which is the form the app
			// stores, as the gallery test checks.
			cv.put("picture", picture.getPath().substring(1));
			// An own picture goes with default_photo 0. The gallery test expects this same 0 after
			// a picture is added.
			cv.put("default_photo", 0);
		}
		c.close();
		// The row is keyed "lookup"+id, the key open() uses to fetch it again.
		DBHelper.addContact(app, db, "lookup" + id, cv);
		return id;
	}

	ContactDetailActivity open(long id) {
		Intent intent = new Intent(app, ContactDetailActivity.class);
		// The activity gets the full database row as EXTRA_RECORDS and the number list as
		// "Number". Robolectric's setup() then drives it through create to resume before it is
		// returned.
		intent.putExtra("EXTRA_RECORDS", DBHelper.getContact(db, "lookup_key", "lookup" + id));
		intent.putStringArrayListExtra("Number", new ArrayList<>(Arrays.asList("555-0101")));
		return Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
	}

	Drawable photo(Activity a) {
		// The contact photo view; the tests check its drawable for a bitmap, or its background for
		// the placeholder colour.
		return ((ImageView) a.findViewById(R.id.contactPhoto)).getDrawable();
	}

	@Test
	public void showsOwnPictureOrSystemPhotoOrPlaceholder() throws Exception {
		long own = contact("Anna Berg", picture("own.jpeg", Color.RED), null);
		long system = contact("Bob Brown", null, png(20, 10, Color.BLUE));
		long none = contact("Carl Dahl", null, null);
		// Own picture: the bitmap keeps the 30×40 size written by picture(), so it is the file and
		// not the system photo.
		Bitmap b = ((BitmapDrawable) photo(open(own))).getBitmap();
		assertEquals(Arrays.asList(30, 40), Arrays.asList(b.getWidth(), b.getHeight()));
		// No own picture but a system photo: the 20×10 PNG given to the provider is shown.
		b = ((BitmapDrawable) photo(open(system))).getBitmap();
		assertEquals(Arrays.asList(20, 10), Arrays.asList(b.getWidth(), b.getHeight()));
		ContactDetailActivity a = open(none);
		// With neither, the view shows no bitmap and has a plain colour background.
		assertTrue(a.findViewById(R.id.contactPhoto).getBackground() instanceof ColorDrawable);
		// Going back without changing anything gives RESULT_CANCELED.
		a.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// An own picture whose file is gone gives the placeholder too.
		a = open(contact("Dora Elm", new File(app.getFilesDir(), "Pictures/gone.jpeg"), null));
		assertTrue(a.findViewById(R.id.contactPhoto).getBackground() instanceof ColorDrawable);
	}

	@Test
	public void radioAndCheckBoxWriteTheRowAtOnce() throws Exception {
		ContactDetailActivity a = open(contact("Anna Berg", null, null));
		a.findViewById(R.id.radio_peekpics).performClick();
		// row() reads default_photo and iconphoto of the first Contacts row. Each click must
		// change it before the next assertion. The peekpics choice gives "0 0", the icon photo
		// choice sets iconphoto to "0 1", and the default photo choice sets default_photo but
		// leaves iconphoto at 1, giving "1 1".
		assertEquals("0 0", row("default_photo, iconphoto"));
		a.findViewById(R.id.radio_iconphoto).performClick();
		assertEquals("0 1", row("default_photo, iconphoto"));
		a.findViewById(R.id.radio_defaultPhoto).performClick();
		assertEquals("1 1", row("default_photo, iconphoto"));
	}

	@Test
	public void addPictureGoesThroughGalleryAndCropAndBackReturnsIt() throws Exception {
		File old = picture("old.jpeg", Color.RED);
		ContactDetailActivity a = open(contact("Anna Berg", old, null));
		// The add button must start a content pick for any image type; the picked file's URI is
		// then returned as the gallery result.
		a.findViewById(R.id.btnAddPic).performClick();
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("new.png", Color.GREEN))));

		// Once the pick comes back, the activity starts a crop. Here CropImageActivity is run by
		// hand, with the main looper idled so its posted loading and saving finish before and
		// after the crop menu click. Its result is then handed back to the detail activity.
		Intent cropIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(crop).clickMenuItem(R.id.menu_crop_image);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(a).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		String path = row("picture");
		assertTrue(new File("/" + path).exists());
		// The row now points at the new file, and the old picture is deleted.
		assertFalse(old.exists());
		assertEquals("0", row("default_photo"));
		// The stored path has no leading "/": the app runs from "/" as on a phone, and the preview finds it.
		int width = BitmapFactory.decodeFile(path).getWidth();
		// The preview radio opens a dialog, whose wallpaper image is loaded in the background. The
		// wait holds until it shows a bitmap as wide as the stored picture.
		a.findViewById(R.id.radio_preview).performClick();
		View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ContactsTest.waitUntil(() -> {
			ImageView v = (ImageView) shown.findViewById(R.id.incoming_screen_wallpaper);
			Drawable d = v == null ? null : v.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
		});
		a.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("file:///" + path, shadowOf(a).getResultIntent().getStringExtra("ImageUri"));
	}

	@Test
	public void previewShowsTheCallScreenOfTheFirstNumber() throws Exception {
		ContactDetailActivity a = open(contact("Anna Berg", null, null));
		a.findViewById(R.id.radio_preview).performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview instanceof PreviewDialog);
		// The preview is a PreviewDialog that shows the contact's name and the number passed in
		// "Number".
		ContactsTest.waitUntil(() -> texts(preview.getWindow().getDecorView()).containsAll(Arrays.asList("Anna Berg", "555-0101")));
	}

	/**
	 * Collects the text of each shown TextView, depth first through view groups. Hidden views are
	 * left out, so a check only passes on text that is on screen.
	 */
	static List<String> texts(View v) {
		List<String> texts = new ArrayList<>();
		if (v instanceof TextView && v.isShown()) texts.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	/**
	 * Returns the given columns of the first Contacts row, joined by single spaces, such as "0 1".
	 * It needs at least one row, because the cursor is read without checking the result of
	 * moveToFirst().
	 */
	String row(String columns) {
		Cursor c = db.rawQuery("SELECT " + columns + " FROM Contacts", null);
		c.moveToFirst();
		StringBuilder s = new StringBuilder(c.getString(0));
		for (int i = 1; i < c.getColumnCount(); i++) s.append(' ').append(c.getString(i));
		c.close();
		return s.toString();
	}
}
