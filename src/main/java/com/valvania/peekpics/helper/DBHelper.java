/*
 * Creates and migrates the app's SQLite database, and offers static queries that take an already
 * open SQLiteDatabase. getInstance builds one shared helper lazily, on the path stored under the
 * "db_path" preference. A Contacts row is linked to its Numbers and Records rows through its _id:
 * addContact writes that _id into each number row's id column, and the lookups read it back.
 * onCreate builds the version 8 schema in one go. onUpgrade replays the steps between the stored
 * version and the target version, and rebuilds a table through the temp table wherever its columns
 * change.
 */
package com.valvania.peekpics.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valvania.peekpics.peekPICsApp;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
	
	public static final String NAME_DB = "ContactsPictures";
	public static final String TABLE_NUMBERS = "Numbers";
	/**
	 * In Numbers and Records this column holds the _id of the owning Contacts row, so several rows
	 * may share one value; it is not a unique key.
	 */
	public static final String DATA_ID = "id";
	public static final String DATA_NUMBER = "number";	
	public static final String TABLE_RECORDS = "Records";
	//use static fields "DATA_ID" above
	public static final String DATA_RECORD = "record";
	public static final String DATA_TIMESTAMP = "timestamp";
	public static final String DATA_CALL_TYPE = "call_type";		
	public static final String TABLE_CONTACTS = "Contacts";	
	public static final String BASE_ID = "_id";
	public static final String DATA_LOOKUP_KEY = "lookup_key";
	public static final String DATA_VERSION = "version";
	public static final String DATA_THUMBNAIL = "thumbnail";
	public static final String DATA_PHOTO_FILE = "photo_file";
	public static final String DATA_NAME = "name";
	public static final String DATA_PICTURE = "picture";
	public static final String DATA_DEFAULT_PHOTO = "default_photo";	
	public static final String DATA_ICONPHOTO = "iconphoto";
	public static final String DATA_NUMBER_LIST_ID = "number_list_id";	
	public static final String DATA_RECORD_LIST_ID = "record_list_id";	
	public static final String TABLE_RINGTONES = "Ringtones";
	//use static fields "DATA_ID" and "DATA_NAME" above
	public static final String DATA_RINGTONE_ID = "ringtone_id";	
	public static final String DATA_RINGTONE = "ringtone";	
	public static final String DATA_DURATION = "duration";
	public static final String DATA_ARTIST = "artist";
	public static final String DATA_ALBUM_ID = "album_id";
	public static final String TABLE_PLAYLISTS = "Playlists";
	//use static fields "BASE_ID" and "DATA_NAME" from above
	public static final String TABLE_TEMP = "temp";		

	/**
	 * Shared by every getInstance call; it stays null until the "db_path" preference holds a path.
	 */
	private static DBHelper mInstance = null;

	/**
	 * Raising this makes the next open run onUpgrade with the stored version as oldVersion; a
	 * database only reaches 8 through the checks that test newVersion == 8.
	 */
	public static final int VERSION_DB = 8;

	
	public DBHelper(Context context, String name) {
		super(context, name, null, VERSION_DB);
	}

	/**
	 * Runs only when no database exists at the path. It creates the same columns the upgrade path
	 * ends with at version 8, so a change to any table needs both an edit here and a new upgrade
	 * step.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NUMBERS + " (" + DATA_ID + " integer," + DATA_NUMBER + " text);");
		db.execSQL("create table " + TABLE_RECORDS + " (" + BASE_ID + " integer primary key autoincrement," + DATA_ID + " integer," + DATA_RECORD + " text," + DATA_TIMESTAMP + " text," + DATA_CALL_TYPE + " text);");
		// default_photo becomes 1 and iconphoto 0 when an insert leaves them out; both foreign
		// keys point at non-unique id columns.
		db.execSQL("create table " + TABLE_CONTACTS + " (" + BASE_ID + " integer primary key autoincrement," + DATA_LOOKUP_KEY + " text," + DATA_VERSION + " text," + DATA_THUMBNAIL + " text," + DATA_PHOTO_FILE + " text," + DATA_NAME + " text," + DATA_PICTURE + " text," + DATA_DEFAULT_PHOTO + " integer default 1," + DATA_ICONPHOTO + " integer default 0," + DATA_NUMBER_LIST_ID + " integer," + DATA_RECORD_LIST_ID + " integer, foreign key (" + DATA_NUMBER_LIST_ID + ") references " + TABLE_NUMBERS + " (" + DATA_ID + "), foreign key (" + DATA_RECORD_LIST_ID + ") references " + TABLE_RECORDS + " (" + DATA_ID + "));");
		db.execSQL("create table " + TABLE_PLAYLISTS + " (" + BASE_ID + " integer primary key autoincrement," + DATA_NAME + " text);");
		db.execSQL("create table " + TABLE_RINGTONES + " (" + BASE_ID + " integer primary key autoincrement," + DATA_ID + " integer," + DATA_RINGTONE_ID + " integer," + DATA_RINGTONE + " text," + DATA_NAME + " text," + DATA_DURATION + " text," + DATA_ARTIST + " text," + DATA_ALBUM_ID + " integer);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions 1 to 4 step up to 5 one version at a time; 5 and later go as below.
		if (oldVersion <= 1 && newVersion >= 2) {
			db.execSQL("alter table " + TABLE_CONTACTS + " add column " + DATA_DEFAULT_PHOTO + " integer default 1;");
			db.execSQL("alter table " + TABLE_CONTACTS + " add column " + DATA_ICONPHOTO + " integer default 0;");
		}
		if (oldVersion <= 2 && newVersion >= 3) {
			// Old Contacts rows are dropped rather than copied, so a database at version 2 or
			// lower loses its contacts at this step.
			db.execSQL("drop table if exists " + TABLE_CONTACTS);
			db.execSQL("create table " + TABLE_NUMBERS + " (" + DATA_ID + " integer," + DATA_NUMBER + " text);");
			db.execSQL("create table " + TABLE_CONTACTS + " (" + DATA_ID + " integer primary key autoincrement," + DATA_NAME + " text," + DATA_PICTURE + " text," + DATA_DEFAULT_PHOTO + " integer default 1," + DATA_ICONPHOTO + " integer default 0," + DATA_NUMBER_LIST_ID + " integer, foreign key (" + DATA_NUMBER_LIST_ID + ") references " + TABLE_NUMBERS + " (" + DATA_ID + "));");
		}
		if (oldVersion <= 3 && newVersion >= 4) {
			db.execSQL("create table " + TABLE_RECORDS + " (" + BASE_ID + " integer primary key autoincrement," + DATA_ID + " integer," + DATA_RECORD + " text," + DATA_TIMESTAMP + " text," + DATA_CALL_TYPE + " text);");
			// The primary key column changes from id to _id here, so the table is renamed,
			// recreated and refilled; record_list_id starts null on every copied row.
			db.execSQL("alter table " + TABLE_CONTACTS + " rename to " + TABLE_TEMP + ";");
			db.execSQL("create table " + TABLE_CONTACTS + " (" + BASE_ID + " integer primary key autoincrement," + DATA_NAME + " text," + DATA_PICTURE + " text," + DATA_DEFAULT_PHOTO + " integer default 1," + DATA_ICONPHOTO + " integer default 0," + DATA_NUMBER_LIST_ID + " integer," + DATA_RECORD_LIST_ID + " integer, foreign key (" + DATA_NUMBER_LIST_ID + ") references " + TABLE_NUMBERS + " (" + DATA_ID + "), foreign key (" + DATA_RECORD_LIST_ID + ") references " + TABLE_RECORDS + " (" + DATA_ID + "));");
			db.execSQL("insert into " + TABLE_CONTACTS + "(" + BASE_ID + "," + DATA_NAME + "," + DATA_PICTURE + "," + DATA_DEFAULT_PHOTO + "," + DATA_ICONPHOTO + "," + DATA_NUMBER_LIST_ID + ")select " + DATA_ID + "," + DATA_NAME + "," + DATA_PICTURE + "," + DATA_DEFAULT_PHOTO + "," + DATA_ICONPHOTO + "," + DATA_NUMBER_LIST_ID + " from " + TABLE_TEMP + ";");
			db.execSQL("drop table if exists " + TABLE_TEMP);
		}
		if (oldVersion <= 4 && newVersion >= 5) {
			// Ringtones is created without album_id here; upgradeToVer6 adds it later.
			db.execSQL("create table " + TABLE_PLAYLISTS + " (" + BASE_ID + " integer primary key autoincrement," + DATA_NAME + " text);");
			db.execSQL("create table " + TABLE_RINGTONES + " (" + BASE_ID + " integer primary key autoincrement," + DATA_ID + " integer," + DATA_RINGTONE_ID + " integer," + DATA_RINGTONE + " text," + DATA_NAME + " text," + DATA_DURATION + " text," + DATA_ARTIST + " text);");
		}
		if (oldVersion == 5 && newVersion == 6) {
			upgradeToVer6(db);
		}
		if (oldVersion == 6 && newVersion == 7) {
			// This rebuild adds the version column; copied rows get null there because it is not
			// in the copy.
			db.execSQL("alter table " + TABLE_CONTACTS + " rename to " + TABLE_TEMP + ";");
			db.execSQL("create table " + TABLE_CONTACTS + " (" + BASE_ID + " integer primary key autoincrement," + DATA_VERSION + " text," + DATA_NAME + " text," + DATA_PICTURE + " text," + DATA_DEFAULT_PHOTO + " integer default 1," + DATA_ICONPHOTO + " integer default 0," + DATA_NUMBER_LIST_ID + " integer," + DATA_RECORD_LIST_ID + " integer, foreign key (" + DATA_NUMBER_LIST_ID + ") references " + TABLE_NUMBERS + " (" + DATA_ID + "), foreign key (" + DATA_RECORD_LIST_ID + ") references " + TABLE_RECORDS + " (" + DATA_ID + "));");
			db.execSQL("insert into " + TABLE_CONTACTS + "(" + BASE_ID + "," + DATA_NAME + "," + DATA_PICTURE + "," + DATA_DEFAULT_PHOTO + "," + DATA_ICONPHOTO + "," + DATA_NUMBER_LIST_ID + "," + DATA_RECORD_LIST_ID + ")select " + BASE_ID + "," + DATA_NAME + "," + DATA_PICTURE + "," + DATA_DEFAULT_PHOTO + "," + DATA_ICONPHOTO + "," + DATA_NUMBER_LIST_ID + "," + DATA_RECORD_LIST_ID + " from " + TABLE_TEMP + ";");
			db.execSQL("drop table if exists " + TABLE_TEMP);
		}
		// The 5 to 6 branch needs newVersion to be exactly 6, so a jump to 8 chains both rebuilds
		// itself, also after the steps above.
		if (oldVersion <= 5 && newVersion == 8) {
			upgradeToVer6(db);
			upgradeToVer8(db);
		}
		// From 6 or 7 only the Contacts rebuild runs, because Ringtones already has album_id. For
		// example, 7 to 8 matches none of the branches above and rebuilds Contacts once.
		if ((oldVersion == 6 || oldVersion == 7) && newVersion == 8) {
			upgradeToVer8(db);
		}
	}

	/**
	 * Adds album_id to Ringtones through rename, create, copy and drop. Copied rows keep their _id
	 * and get a null album_id. Ringtones must exist and temp must not.
	 */
	private void upgradeToVer6(SQLiteDatabase db) {
		db.execSQL("alter table " + TABLE_RINGTONES + " rename to " + TABLE_TEMP + ";");
		db.execSQL("create table " + TABLE_RINGTONES + " (" + BASE_ID + " integer primary key autoincrement," + DATA_ID + " integer," + DATA_RINGTONE_ID + " integer," + DATA_RINGTONE + " text," + DATA_NAME + " text," + DATA_DURATION + " text," + DATA_ARTIST + " text," + DATA_ALBUM_ID + " integer);");
		db.execSQL("insert into " + TABLE_RINGTONES + "(" + BASE_ID + "," + DATA_ID + "," + DATA_RINGTONE_ID + "," + DATA_RINGTONE + "," + DATA_NAME + "," + DATA_DURATION + "," + DATA_ARTIST + ")select " + BASE_ID + "," + DATA_ID + "," + DATA_RINGTONE_ID + "," + DATA_RINGTONE + "," + DATA_NAME + "," + DATA_DURATION + "," + DATA_ARTIST + " from " + TABLE_TEMP + ";");
		db.execSQL("drop table if exists " + TABLE_TEMP);
	}

	/**
	 * Rebuilds Contacts to add lookup_key, version, thumbnail and photo_file. Copied rows keep
	 * _id, name, picture, both flags and both list ids, and the four listed columns start null on
	 * them.
	 */
	private void upgradeToVer8(SQLiteDatabase db) {
		db.execSQL("alter table " + TABLE_CONTACTS + " rename to " + TABLE_TEMP + ";");
		db.execSQL("create table " + TABLE_CONTACTS + " (" + BASE_ID + " integer primary key autoincrement," + DATA_LOOKUP_KEY + " text," + DATA_VERSION + " text," + DATA_THUMBNAIL + " text," + DATA_PHOTO_FILE + " text," + DATA_NAME + " text," + DATA_PICTURE + " text," + DATA_DEFAULT_PHOTO + " integer default 1," + DATA_ICONPHOTO + " integer default 0," + DATA_NUMBER_LIST_ID + " integer," + DATA_RECORD_LIST_ID + " integer, foreign key (" + DATA_NUMBER_LIST_ID + ") references " + TABLE_NUMBERS + " (" + DATA_ID + "), foreign key (" + DATA_RECORD_LIST_ID + ") references " + TABLE_RECORDS + " (" + DATA_ID + "));");
		db.execSQL("insert into " + TABLE_CONTACTS + "(" + BASE_ID + "," + DATA_NAME + "," + DATA_PICTURE + "," + DATA_DEFAULT_PHOTO + "," + DATA_ICONPHOTO + "," + DATA_NUMBER_LIST_ID + "," + DATA_RECORD_LIST_ID + ")select " + BASE_ID + "," + DATA_NAME + "," + DATA_PICTURE + "," + DATA_DEFAULT_PHOTO + "," + DATA_ICONPHOTO + "," + DATA_NUMBER_LIST_ID + "," + DATA_RECORD_LIST_ID + " from " + TABLE_TEMP + ";");
		db.execSQL("drop table if exists " + TABLE_TEMP);
	}

	/**
	 * Each branch in onUpgrade needs oldVersion below newVersion, so a downgrade runs no
	 * statements and leaves the schema as it is. For example, 8 to 7 matches nothing.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}		

	/**
	 * Double-checked lazy setup under the class lock. It returns null while "db_path" is unset,
	 * and a later call tries again. The application context is passed so the static instance does
	 * not hold a shorter-lived context.
	 */
	public static DBHelper getInstance(Context context) {
		if (mInstance == null) {
			synchronized (DBHelper.class) {
				if (mInstance == null) {
					String dbPath = peekPICsApp.getInstance().getPreferences().getString("db_path", null);
					if (dbPath != null) mInstance = new DBHelper(context.getApplicationContext(), dbPath);
				}
			}
		}
		return mInstance;
	}

	/**
	 * The row id that db.insert returns for the contact, or -1 if that insert fails, becomes the
	 * id of each number row. For example, if the insert returns 12, each number from
	 * Function.getNumberList is stored as the pair (12, number). cv is replaced inside the loop,
	 * so the caller's values are used only for the contact row.
	 */
	public static void addContact(Context context, SQLiteDatabase db, String lookupKey, ContentValues cv) {
		String localId = Long.toString(db.insert(DBHelper.TABLE_CONTACTS, null, cv));
		List<String> nums = new ArrayList<String>(Function.getNumberList(context, lookupKey));
		for (String num : nums) {
			cv = new ContentValues();
			cv.put(DBHelper.DATA_ID, localId);
			cv.put(DBHelper.DATA_NUMBER, num);
			db.insert(DBHelper.TABLE_NUMBERS, null, cv);
		}						
	}

	/**
	 * Scans every row from getNumbers and returns the id of the first whose number is exactly
	 * equal to num, or null if none matches; numbers written in another format do not match.
	 */
	public static String getContactLocalIdByNumber(SQLiteDatabase db, String num) {
		String localId = null;
		List<NumberData> nList = new ArrayList<NumberData>(getNumbers(db));
		for (NumberData nd : nList) {
			if (nd.mNumber.equals(num)) {
				localId = nd.mLocalId;
				break;
			}
		}
		return localId;
	}

	/**
	 * Reads by position: column 0 is id and column 1 is number, following the order in the create
	 * statement. Returns an empty list when the table has no rows.
	 */
	public static List<NumberData> getNumbers(SQLiteDatabase db) {
		List<NumberData> nList = new ArrayList<NumberData>();
		Cursor cn = db.rawQuery("select * from " + TABLE_NUMBERS, null);
		if (cn.getCount() > 0) {
			while (cn.moveToNext()) nList.add(new NumberData(cn.getString(0), cn.getString(1)));
		}
		cn.close();
		return nList;
	}

	/**
	 * Returns one array per row, holding _id, lookup_key, version and picture. Rows with a null
	 * lookup_key are left out, and that includes rows copied by upgradeToVer8 until their key is
	 * set.
	 */
	public static List<String[]> getContacts(SQLiteDatabase db) {
		List<String[]> aList = new ArrayList<String[]>();
		String[] contactProjection = {DBHelper.BASE_ID, DBHelper.DATA_LOOKUP_KEY, DBHelper.DATA_VERSION, DBHelper.DATA_PICTURE};
		Cursor cc = db.query(DBHelper.TABLE_CONTACTS, contactProjection, null, null, null, null, null);
		while (cc.moveToNext()) {
			String contactLookupKey = cc.getString(1);
			if (contactLookupKey != null) aList.add(new String[] {cc.getString(0), contactLookupKey, cc.getString(2), cc.getString(3)});
		}
		cc.close();
		return aList;
	}

	/**
	 * Returns only _id and version of the first matching row, or null if no row matches; the
	 * lookup key in the projection is not returned.
	 */
	public static String[] getContactByLookupKey(SQLiteDatabase db, String lookupKey) {
		String[] cProjection = {DBHelper.BASE_ID, DBHelper.DATA_LOOKUP_KEY, DBHelper.DATA_VERSION};
		String selection = DBHelper.DATA_LOOKUP_KEY + " = ?";
		String[] selectionArgs = {lookupKey};
		Cursor cursor = db.query(DBHelper.TABLE_CONTACTS, cProjection, selection, selectionArgs, null, null, null);
		String[] aData = null;
		if (cursor.moveToFirst()) aData = new String[] {cursor.getString(0), cursor.getString(2)};
		cursor.close();
		return aData;
	}

	/**
	 * Collects the record text of every Records row whose id equals the contact's local id. There
	 * is no order clause, so the order is whatever SQLite returns. The list is empty when nothing
	 * matches.
	 */
	public static List<String> getRecordsForContact(SQLiteDatabase db, String contactLocalId) {
		List<String> aRecords = new ArrayList<String>();
		String[] projection = {DBHelper.DATA_ID, DBHelper.DATA_RECORD};
		String selection = DBHelper.DATA_ID + " = ?";
		String[] selectionArgs = {contactLocalId};
		Cursor cr = db.query(DBHelper.TABLE_RECORDS, projection, selection, selectionArgs, null, null, null);
		while (cr.moveToNext()) aRecords.add(cr.getString(1));
		cr.close();
		return aRecords;
	}

	/**
	 * Maps the phone number to a lookup key through Function.getLookupKey, then to the stored
	 * contact; the result is null if either step finds nothing.
	 */
	public static ContactData compareNumbers(Context context, SQLiteDatabase db, String number) {
		ContactData data = null;
		String contactLookupKey = Function.getLookupKey(context, number);
		if (contactLookupKey != null) {
			data = getContact(db, DBHelper.DATA_LOOKUP_KEY, contactLookupKey);
		}
		return data;
	}

	/**
	 * field is joined into the selection text while value is bound as an argument, so field must
	 * be a column name. Only the first matching row is read. photo_file is parsed as a long, or -1
	 * when it is null, and each flag is true only for the text "1", so a stored 0 gives false.
	 */
	public static ContactData getContact(SQLiteDatabase db, String field, String value) {
		String[] cProjection = {DBHelper.BASE_ID, DBHelper.DATA_LOOKUP_KEY, DBHelper.DATA_VERSION, DBHelper.DATA_THUMBNAIL, DBHelper.DATA_PHOTO_FILE, DBHelper.DATA_NAME, DBHelper.DATA_PICTURE, DBHelper.DATA_DEFAULT_PHOTO, DBHelper.DATA_ICONPHOTO};
		String selection = field + " = ?";
		String[] selectionArgs = {value};
		Cursor cursor = db.query(DBHelper.TABLE_CONTACTS, cProjection, selection, selectionArgs, null, null, null);
		ContactData data = null;
		if (cursor.moveToFirst()) {
			data = new ContactData(cursor.getString(0),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3),
					cursor.getString(4) !=null ? Long.parseLong(cursor.getString(4)) : -1,
					cursor.getString(5),
					cursor.getString(6),
					"1".equals(cursor.getString(7)),
					"1".equals(cursor.getString(8))
					);
		}
		cursor.close();
		return data;
	}

	/**
	 * Returns the data column of the first row in table where field equals value, or null when no
	 * row matches; the table and both column names go into the query as given.
	 */
	public static String getContactData(SQLiteDatabase db, String table, String field, String value, String data) {
		String contactData = null;
		String selection = field + " = ?";
		String[] selectionArgs = {value};
		String[] cProjection = {field, data};
		Cursor cursor = db.query(table, cProjection, selection, selectionArgs, null, null, null);
		if (cursor.moveToFirst()) {
			contactData = cursor.getString(1);
		}
		cursor.close();
		return contactData;
	}
}
