/*
 * Tests the playlist chooser against the database: openChooser seeds Rock and Jazz with one
 * ringtone each, makes Rock current, clicks the page's open-playlist item and builds
 * PlaylistActivity from the intent the page started. Each test then acts on the chooser's list
 * (search, rename, delete by long press, delete through the selection bar) and checks both the
 * list and the Playlists and Ringtones tables through rows(). Where the page must react, deliver
 * passes the chooser's result back, and the page's title, add button and ringtone list are
 * checked.
 */
package com.valvania.peekpics;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playlist chooser, opened from the Ringtones page with "Open playlist" while Rock is current. */
public class PlaylistTest extends RingtoneBase {
	/**
	 * Row ids from playlist(), compared with current() and with the Playlists rows.
	 */
	long rock, jazz;
	MainActivity page;
	Intent started;
	PlaylistActivity chooser;
	ListView list;

	@Before
	public void openChooser() {
		rock = playlist("Rock");
		jazz = playlist("Jazz");
		ringtone(rock, 5, "/sdcard/Music/a.mp3", "Ann");
		ringtone(jazz, 6, "/sdcard/Music/b.mp3", "Bob");
		current(rock);
		page = page();
		shadowOf(page).clickMenuItem(R.id.menu_playlist_open);
		started = shadowOf(page).getNextStartedActivity();
		// The page passes its current playlist to the chooser under "current_playlist".
		assertEquals(rock, started.getLongExtra("current_playlist", 0));
		chooser = Robolectric.buildActivity(PlaylistActivity.class, started).setup().get();
		settle();
		list = list(chooser);
		// Names are sorted, so row 0 is Jazz and row 1 is Rock; the tests index rows by this
		// order.
		assertEquals(Arrays.asList("Jazz", "Rock"), names(list));
	}

	@Test
	public void aPlaylistPickedFromTheSearchBecomesCurrent() {
		MenuItem search = ((Toolbar) chooser.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
		MenuItemCompat.expandActionView(search);
		((SearchView) MenuItemCompat.getActionView(search)).setQuery("az", false);
		settle();
		assertEquals(Arrays.asList("Jazz"), names(list));
		tap(list, 0);
		assertTrue(chooser.isFinishing());
		deliver(chooser, page, started);
		assertEquals(jazz, current());
		assertEquals("Jazz", page.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("b.mp3"), names(ringtones(page).getListView()));
	}

	@Test
	public void renameByLongPress() {
		// Row 1 is Rock; the rename dialog opens holding its current name, and once renamed it
		// sorts before Jazz while keeping its row id.
		longPress(list, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_add_change).performClick();
		settle();
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Rock", ((EditText) rename.findViewById(android.R.id.input)).getText().toString());
		confirm("Blues");
		assertEquals(Arrays.asList("Blues", "Jazz"), names(list));
		assertEquals(Arrays.asList(rock + "|Blues", jazz + "|Jazz"), rows("select _id, name from Playlists order by _id"));
	}

	@Test
	public void deletingTheCurrentPlaylistByLongPressLeavesNoneCurrent() {
		// A cancelled removal deletes nothing, then or with a later removal.
		longPress(list, 0);
		// Row 0 is Jazz; this removal is cancelled with the negative button.
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_remove).performClick();
		settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		// Row 1 is Rock, the current playlist: its removal also deletes its ringtone a.mp3, while
		// Jazz and b.mp3 stay.
		longPress(list, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_remove).performClick();
		settle();
		confirm(null);
		assertEquals(Arrays.asList("Jazz"), names(list));
		assertEquals(Arrays.asList("Jazz"), rows("select name from Playlists"));
		assertEquals(Arrays.asList("b.mp3"), rows("select name from Ringtones"));
		chooser.onBackPressed();
		deliver(chooser, page, started);
		// -1 means no current playlist; the page then falls back to the "Ringtones" title,
		// disables adding and lists nothing.
		assertEquals(-1, current());
		assertEquals("Ringtones", page.getSupportActionBar().getTitle());
		assertFalse(page.findViewById(R.id.btn_add).isEnabled());
		assertEquals(Collections.emptyList(), names(ringtones(page).getListView()));
	}

	@Test
	public void severalPlaylistsAreDeletedThroughTheSelectionBar() {
		// Entry 0 of the "more" popup starts selection mode, where a tap checks a row and the
		// bar's title counts the checked rows.
		more(chooser, 0);
		tap(list, 0);
		tap(list, 1);
		assertEquals("2", cabTitle(chooser));
		chooser.findViewById(R.id.btn_delete).performClick();
		settle();
		confirm(null);
		assertEquals(Collections.emptyList(), names(list));
		// Both tables are empty, so deleting the playlists deleted their ringtones as well.
		assertEquals(Collections.emptyList(), rows("select name from Playlists union all select name from Ringtones"));
		assertEquals(View.GONE, chooser.findViewById(R.id.cab_toolbar).getVisibility());
	}
}
