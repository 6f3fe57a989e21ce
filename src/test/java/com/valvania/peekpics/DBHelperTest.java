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
		Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name in "
				+ "('Contacts','Numbers','Records','Playlists','Ringtones')", null);
		assertEquals(5, c.getCount());
		c.close();
	}

	@Test
	public void noInstanceWithoutDbPath() {
		app.getPreferences().edit().remove("db_path").commit();
		assertNull(DBHelper.getInstance(app));
	}
}
