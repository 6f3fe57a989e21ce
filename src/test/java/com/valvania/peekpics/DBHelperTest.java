/*
 * Tests DBHelper's single instance against the database file named by the db_path preference. It
 * checks that a fresh database gets all five tables, that a hand-built version-4 database is
 * upgraded with its contact row kept, and that getInstance returns null once db_path is removed.
 */
package com.valvania.peekpics;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvania.peekpics.helper.DBHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DBHelperTest extends AppTest {
	@Test
	public void schemaIsCreatedInTheFileThatDbPathNames() {
		SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
		assertTrue(dbFile.exists());
		// sqlite_master lists the schema's tables, so a count of 5 means every named table exists.
		Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name in "
				+ "('Contacts','Numbers','Records','Playlists','Ringtones')", null);
		assertEquals(5, c.getCount());
		c.close();
	}

	@Test
	public void aVersion4DatabaseIsUpgradedAndKeepsItsContacts() {
		// Only three tables are built here, as in a version-4 database.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		old.execSQL("create table Numbers (id integer, number text)");
		old.execSQL("create table Records (_id integer primary key autoincrement, id integer, record text, timestamp text, call_type text)");
		old.execSQL("create table Contacts (_id integer primary key autoincrement, name text, picture text, default_photo integer default 1, "
				+ "iconphoto integer default 0, number_list_id integer, record_list_id integer)");
		old.execSQL("insert into Contacts (name, picture, default_photo) values ('Anna Berg', 'Pictures/1.jpeg', 0)");
		old.setVersion(4);
		old.close();
		SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
		// Listing 'temp' while expecting 2 checks that the upgrade adds Playlists and Ringtones
		// and leaves no table named temp behind.
		Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name in ('Playlists','Ringtones','temp')", null);
		assertEquals(2, c.getCount());
		c.close();
		// Selecting lookup_key fails unless the upgrade added that column. The row found shows
		// that the old contact and its picture survived.
		c = db.rawQuery("select _id, lookup_key, picture from Contacts where name = 'Anna Berg' and default_photo = 0", null);
		assertTrue(c.moveToFirst());
		assertEquals("Pictures/1.jpeg", c.getString(2));
		c.close();
		// This insert fails unless the upgraded Ringtones table has these three columns.
		db.execSQL("insert into Ringtones (id, ringtone_id, album_id) values (1, 2, 3)");
	}

	@Test
	public void noInstanceWithoutDbPath() {
		// commit writes the removal before getInstance reads the preference.
		app.getPreferences().edit().remove("db_path").commit();
		assertNull(DBHelper.getInstance(app));
	}
}
