package com.valvania.peekpics;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A small contacts provider for tests ("com.android.contacts"), backed by an in-memory SQLite table, so
 * the app's own selections and sort orders run on it. One row per phone number ("data" table).
 *
 * <pre>
 *   TestContacts c = TestContacts.install();          // in @Before; Robolectric drops it after the test
 *   long id = c.add("Anna Berg", "+15551230001");     // contact id; more numbers: add(name, n1, n2)
 *   c.addIn("com.example", "me@example.com", "Carl Dahl", "5551230002");   // with an account
 *   c.setPhoto(id, jpegBytes);                        // system photo (thumbnail URI, photo_file_id = id)
 *   c.rename(id, "Anna Bergman"); c.delete(id);
 * </pre>
 * Derived per contact: lookup key "lookup&lt;id&gt;", version 1 (+1 per rename), display_name_alt and
 * sort_key_alt "Last, First", sort_key = name, has_phone_number 1, data4 (normalized) = the number without
 * separators if it starts with "+", else null, account null unless addIn. Every change notifies Phone.CONTENT_URI (cursors watch the authority).
 * Answers: Phone.CONTENT_URI and Data.CONTENT_URI (the data table), Contacts.CONTENT_URI (one row per contact,
 * _id = contact id, ordered by id), PhoneLookup.CONTENT_FILTER_URI/&lt;number&gt; (loose number match), and
 * opens the photo at display_photo/&lt;id&gt;, contacts/&lt;id&gt;/photo and contacts/&lt;id&gt;/display_photo.
 */
public class TestContacts extends ContentProvider {
	private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, lookup TEXT, "
			+ "version INTEGER, display_name TEXT, display_name_alt TEXT, sort_key TEXT, sort_key_alt TEXT, "
			+ "has_phone_number INTEGER, photo_thumb_uri TEXT, photo_uri TEXT, photo_file_id INTEGER, photo_id INTEGER, "
			+ "data1 TEXT, data2 INTEGER, data4 TEXT, mimetype TEXT, account_type TEXT, account_name TEXT";
	private static final String CONTACT_COLUMNS = "contact_id AS _id, contact_id, lookup, version, display_name, "
			+ "display_name_alt, sort_key, sort_key_alt, has_phone_number, photo_thumb_uri, photo_uri, "
			+ "photo_file_id, photo_id";
	private SQLiteDatabase db;
	private long nextContactId = 1;

	public static TestContacts install() {
		return Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (" + COLUMNS + ")");
		db.execSQL("CREATE VIEW contacts AS SELECT " + CONTACT_COLUMNS + " FROM data GROUP BY contact_id ORDER BY contact_id");
		db.execSQL("CREATE VIEW phone_lookup AS SELECT " + CONTACT_COLUMNS + ", data1 AS number, data2 AS type, "
				+ "NULL AS label, data4 AS normalized_number FROM data");
		return true;
	}

	/** Adds a contact without an account, one phone row per number; returns its contact id. */
	public long add(String name, String... numbers) {
		return addIn(null, null, name, numbers);
	}

	/** Adds a contact of the given account; returns its contact id. */
	public long addIn(String accountType, String accountName, String name, String... numbers) {
		long id = nextContactId++;
		for (String number : numbers) {
			ContentValues cv = names(name);
			cv.put("contact_id", id);
			cv.put("lookup", "lookup" + id);
			cv.put("version", 1);
			cv.put("has_phone_number", 1);
			cv.put("data1", number);
			cv.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			cv.put("data4", number.startsWith("+") ? PhoneNumberUtils.normalizeNumber(number) : null);
			cv.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			cv.put("account_type", accountType);
			cv.put("account_name", accountName);
			db.insert("data", null, cv);
		}
		changed();
		return id;
	}

	/** Gives the contact a system photo (JPEG or PNG bytes). */
	public void setPhoto(long contactId, byte[] picture) {
		try (FileOutputStream out = new FileOutputStream(photo(contactId))) {
			out.write(picture);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		ContentValues cv = new ContentValues();
		Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		cv.put("photo_thumb_uri", Uri.withAppendedPath(contact, "photo").toString());
		cv.put("photo_uri", Uri.withAppendedPath(contact, "display_photo").toString());
		cv.put("photo_file_id", contactId);
		cv.put("photo_id", contactId);
		update(contactId, cv);
	}

	/** Renames the contact and raises its version. */
	public void rename(long contactId, String name) {
		db.execSQL("UPDATE data SET version = version + 1 WHERE contact_id = ?", new Object[] { contactId });
		update(contactId, names(name));
	}

	public void delete(long contactId) {
		db.delete("data", "contact_id = ?", new String[] { String.valueOf(contactId) });
		changed();
	}

	private void update(long contactId, ContentValues cv) {
		db.update("data", cv, "contact_id = ?", new String[] { String.valueOf(contactId) });
		changed();
	}

	private static ContentValues names(String name) {
		int space = name.lastIndexOf(' ');
		String alt = space < 0 ? name : name.substring(space + 1) + ", " + name.substring(0, space);
		ContentValues cv = new ContentValues();
		cv.put("display_name", name);
		cv.put("sort_key", name);
		cv.put("display_name_alt", alt);
		cv.put("sort_key_alt", alt);
		return cv;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null);
	}

	private File photo(long contactId) {
		return new File(getContext().getCacheDir(), "test_contact_photo_" + contactId);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		Cursor c;
		if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
			String number = uri.getLastPathSegment();
			Cursor all = db.query("phone_lookup", projection == null ? null : concat(projection), selection,
					selectionArgs, null, null, sortOrder);
			MatrixCursor m = new MatrixCursor(projection == null ? all.getColumnNames() : projection);
			int n = all.getColumnIndex("number");
			while (all.moveToNext()) {
				if (!PhoneNumberUtils.compare(number, all.getString(n))) continue;
				Object[] row = new Object[m.getColumnCount()];
				for (int i = 0; i < row.length; i++) row[i] = all.getString(i);
				m.addRow(row);
			}
			all.close();
			c = m;
		} else if (path.size() == 1 && path.get(0).equals("contacts")) {
			c = db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		} else if (path.size() == 1 && path.get(0).equals("data")
				|| path.size() == 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
			c = db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
		} else {
			return null;
		}
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	/** The projection plus "number" (needed for the match), which comes last so indexes stay. */
	private static String[] concat(String[] projection) {
		String[] p = java.util.Arrays.copyOf(projection, projection.length + 1);
		p[projection.length] = "number";
		return p;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> path = uri.getPathSegments();
		File f = photo(Long.parseLong(path.get(1)));
		if (!f.exists()) throw new FileNotFoundException(uri.toString());
		// Closing a descriptor under Robolectric on JDK 17 needs java.io opened to it (--add-opens), so
		// the reader's close() leaves this one to the garbage collector.
		return new ParcelFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)) {
			@Override
			public void close() {
			}
		};
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
