package com.valvania.peekpics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the media store (authority "media"): audio/media rows and audio/albums with
 * album_art, kept in an in-memory SQLite database so that projections, selections and sort
 * orders behave as the real provider's SQL.
 */
public class TestMedia extends ContentProvider {
	private SQLiteDatabase db;

	public static TestMedia install() {
		return Robolectric.setupContentProvider(TestMedia.class, "media");
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table media (_id integer primary key, _display_name text, title text,"
				+ " artist text, duration integer, _data text, album_id integer)");
		db.execSQL("create table albums (_id integer primary key, album_art text)");
		return true;
	}

	/** Adds an audio file whose album (id = the song's id) has the given cover path. */
	public void song(long id, String path, String title, String artist, long duration, String cover) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("_display_name", path.substring(path.lastIndexOf('/') + 1));
		cv.put("title", title);
		cv.put("artist", artist);
		cv.put("duration", duration);
		cv.put("_data", path);
		cv.put("album_id", id);
		db.insert("media", null, cv);
		cv.clear();
		cv.put("_id", id);
		cv.put("album_art", cover);
		db.insert("albums", null, cv);
		// As the media store does, its cursors' observers hear of the new file.
		getContext().getContentResolver().notifyChange(Uri.parse("content://media/external/audio/media"), null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String table = uri.getLastPathSegment();
		Cursor c = db.query(table, projection, selection == null || selection.isEmpty() ? null : selection,
				args, null, null, sort);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public void shutdown() { db.close(); }

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] args) { return 0; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
