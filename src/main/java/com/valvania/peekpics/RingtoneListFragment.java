/*
 * Lists the ringtones stored for the current playlist in the SQLite "Ringtones" table and plays a
 * tapped entry through one static MediaPlayer shown in a bottom bar. The playlist id comes from
 * shared preferences or from PlaylistActivity's result. Every change is written straight to the
 * database and followed by a loader restart: onCreateLoader empties mRingtones, and onLoadFinished
 * rebuilds it and swaps the cursor into RingtoneAdapter. In contextual action mode rows show
 * checkboxes whose state lives in mRingtones, indexed by cursor position. A confirmed dialog calls
 * back into onPositiveClicked, with request code 0 for a new playlist name and 1 for deleting the
 * checked rows.
 */
package com.valvania.peekpics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.helper.AlertDialogFragmentListener;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.ImageUtils;
import com.valvania.peekpics.helper.LoadCover;
import com.valvania.peekpics.helper.MyCursorLoader;
import com.valvania.peekpics.helper.MyImageLoadingListener;
import com.valvania.peekpics.helper.RecordData;
import com.valvania.peekpics.helper.RingtoneData;
import com.valvania.peekpics.helper.SupportCAB;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

public class RingtoneListFragment extends ActionBarFragment implements
		AdapterView.OnItemClickListener, AlertDialogFragmentListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Each index constant below must match its column's place in PROJECTION; for example FILE_PATH
	 * = 3 reads the "ringtone" column, which holds the file path.
	 */
	private interface RingtoneQuery {
		
		/**
		 * Passed to MyCursorLoader together with mDB, and it names the same table that newRingtone
		 * inserts into and deleteRingtones deletes from.
		 */
		static String CONTENT_URI = "Ringtones";		
		@SuppressLint("InlinedApi")
		static String[] PROJECTION = {
			BaseColumns._ID,
			"id",
			"ringtone_id",
			"ringtone",
			"name",
			"duration",
			"artist",
			"album_id"			
		};
		
		static int ID = 0;
		/**
		 * Column "id" holds the owning playlist's row id, written by newRingtone from mPlaylistId.
		 */
		static int PLAYLIST_ID = 1;
		static int RINGTONE_ID = 2;
		static int FILE_PATH = 3;
		static int FILE_NAME = 4;
		static int DURATION = 5;
		static int ARTIST = 6;
		static int ALBUM = 7;
		
		static int QUERY_ID = 1;
		@SuppressLint("InlinedApi")
		static String SORT_ORDER = "name COLLATE LOCALIZED";
		@SuppressLint("InlinedApi")
		static String SELECTION = "id = ";
	}
	
    private static final String EXTRA_RINGTONE_INFO = "EXTRA_RINGTONE_INFO";
    private static final String EXTRA_PLAYLIST_ID = "EXTRA_PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_NAME = "EXTRA_PLAYLIST_NAME";
    
    /**
     * These codes tell onActivityResult which activity answered: the ringtone picker or the
     * playlist chooser.
     */
    private static final int REQUEST_RINGTONE = 0x01;
    private static final int REQUEST_PLAYLIST = 0x02;
	
	/**
	 * Cursor position of the row last tapped for playback, kept across recreation so the play
	 * panel can replay it.
	 */
	private int mSelected;
	private SharedPreferences mPrefs;
	private Context mContext;	
	private SQLiteDatabase mDB;
	private DBHelper mDBHelper;
	/**
	 * -1 means no playlist is chosen, and then the add button stays disabled.
	 */
	private long mPlaylistId;
	/**
	 * Shared by all instances; null means nothing is playing, which several handlers test before
	 * stopping playback.
	 */
	private static MediaPlayer mMediaPlayer;
	private ViewGroup mBottomPlayer;
    private ViewGroup mRingtoneInfo;
    private TextView vTitle;
    private TextView vArtist;
    private CheckBox mPlay;
    private ViewGroup mPlayPanel;
	/**
	 * Holds the path, name and artist at indexes 0, 1 and 2, as filled by getRingtoneInfo; when it
	 * is non-empty the bar shows the track instead of the play label.
	 */
	private ArrayList<String> mInfo = new ArrayList<String>();
	private String mPlayTitle;
	/**
	 * One entry per cursor row in cursor order, carrying the checked state used by action mode.
	 */
	private ArrayList<RecordData> mRingtones;
	private RingtoneAdapter mAdapter;
	private ListPopupWindow mPopup;
	private ImageButton mAdd;
	private ImageLoader mImageLoader;
    private MyImageLoadingListener mImageLoadingListener;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);       
        mContext = getActivity();
        mPrefs = peekPICsApp.getInstance().getPreferences();
        mDBHelper = DBHelper.getInstance(mContext);
        mDB = mDBHelper.getWritableDatabase();
        mRingtones = new ArrayList<RecordData>();
		mAdapter = new RingtoneAdapter(mContext);
		mImageLoadingListener = new MyImageLoadingListener(mContext, false);
        // On recreation the saved lists replace the fresh ones, so checked rows and the last
        // selection survive.
        if (savedInstanceState != null) {
        	mSelected = savedInstanceState.getInt("EXTRA_SELECTED");
        	mPlaylistId = savedInstanceState.getLong(EXTRA_PLAYLIST_ID);
        	mTitle = savedInstanceState.getString(EXTRA_PLAYLIST_NAME);
        	mRingtones = savedInstanceState.getParcelableArrayList("EXTRA_RECORDS");
        	mInfo = savedInstanceState.getStringArrayList(EXTRA_RINGTONE_INFO);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.ringtone_list_fragment,
				container, false);
        mBottomPlayer = (ViewGroup) parent.findViewById(R.id.bottom_player);
        mPlayPanel = (ViewGroup) parent.findViewById(R.id.play_panel);
		mPlayPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				// The panel flips the checkbox itself and then acts on the new state, so it stays
				// in step with the player.
				mPlay.setChecked(!mPlay.isChecked());
				if (mPlay.isChecked()) {
					// Playback rereads row mSelected from the adapter cursor, refreshing mInfo.
					startPlay(getRingtoneInfo(mSelected));
				} else {
					stopPlay();
				}
			}
		});
		mPlay = (CheckBox) parent.findViewById(R.id.btn_play);
		mPlayTitle = getResources().getString(R.string.ringtone_play);
		mRingtoneInfo = (ViewGroup) parent.findViewById(android.R.id.content);
		vTitle = (TextView) parent.findViewById(android.R.id.text1);
		vArtist = (TextView) parent.findViewById(android.R.id.text2);
		
    	mAdd = (ImageButton) parent.findViewById(R.id.btn_add);        
		mAdd.setOnClickListener(new View.OnClickListener() {      
			@Override
			public void onClick(View v) { 
				// Any playing ringtone is stopped before the picker opens; the picker answers with
				// REQUEST_RINGTONE.
				if (v.isEnabled()) {	        	  
		        	if (mMediaPlayer != null) {			
						mPlay.setChecked(false);
						stopPlay();
					}
		          	startActivityForResult(new Intent(mContext, RingtoneSelectActivity.class), REQUEST_RINGTONE);
				}   		
			}    	
		});    
		return parent;
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A restored selection shows its title and artist without the label; with no selection the
		// playlist is read from preferences, which also sets the title.
		if (mInfo.size() > 0) {
			mPlay.setText(null);
			mPlay.setPadding(0, 0, 0, 0);
			mRingtoneInfo.setVisibility(View.VISIBLE);			
			vTitle.setText(mInfo.get(1));
			vArtist.setText(mInfo.get(2));
		} else readPreference();        
		mDelete.setOnClickListener(new View.OnClickListener() {        
			@Override
			public void onClick(View v) {
				if (v.isEnabled()) {
					// The positive answer comes back to onPositiveClicked with request code 1,
					// which runs deleteRingtones.
					AlertDialogFragment dialog = AlertDialogFragment.showAlert(getFragmentManager(),
							R.string.action_delete_title, R.string.record_delete_summary,
							R.string.choose_yes, true);
					showAlert(dialog, 1);
				}   
			}
		});
		mImageLoader = ImageUtils.getImageLoader(mContext);
		// The player bar is hidden while action mode is active.
		mBottomPlayer.setVisibility(!getActionState() ? View.VISIBLE : View.GONE);
		mPlay.setButtonDrawable(AppTheme.getTintListDrawable(mContext, R.drawable.bb_play_states, AppTheme.PLAY, Color.WHITE));
        mPlayPanel.setEnabled(mInfo.size() > 0);
		mAdd.setImageDrawable(AppTheme.getTintListDrawable(mContext, R.drawable.add, AppTheme.ENABLED, R.attr.colorPrimary));
		mAdd.setEnabled(mPlaylistId != -1);
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);
		// initLoader reuses a running loader after recreation; the other paths call restartLoader
		// because the query depends on mPlaylistId.
		getLoaderManager().initLoader(RingtoneQuery.QUERY_ID, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			case REQUEST_PLAYLIST:
				try {
					// The playlist is switched and the loader restarted when another id comes back
					// or the playlist was deleted; in the deleted case the returned id, possibly
					// -1, becomes current.
					long playlistId = data.getLongExtra("current_playlist", -1);
					boolean playlistDeleted = data.getBooleanExtra("PlaylistDeleted", false);
					if ((playlistId != -1 && playlistId != mPlaylistId) || playlistDeleted) {
						mPlaylistId = playlistId;
						writePreference(mPlaylistId);
						getLoaderManager().restartLoader(RingtoneQuery.QUERY_ID, null, this);
					}
					// Cleared so the name is reloaded, and setTitle falls back to the default
					// title when none is found.
					mTitle = null;
					getPlaylistName();
					setTitle(true);
					mAdd.setEnabled(mPlaylistId != -1);
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case REQUEST_RINGTONE:
				try {
					// The new rows are inserted first, so the restarted query includes them.
					newRingtone(data.getParcelableArrayListExtra("Ringtones"));
					getPlaylistName();
					getLoaderManager().restartLoader(RingtoneQuery.QUERY_ID, null, this);
				} catch (Exception e) { e.printStackTrace(); }
				break;
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// In action mode a tap toggles the row's checkbox; otherwise it selects the row and plays
		// it.
		if (getActionState()) {
			mRingtones.get(position).setChecked(!mRingtones.get(position).isChecked());
			onUpdateCheckedState(mCab, RecordData.getCheckedArray(mRingtones));
			mAdapter.notifyDataSetChanged();
        } else {
			mSelected = position;
			if (!mPlayPanel.isEnabled()) mPlayPanel.setEnabled(true);
			// On the first playback the bar switches from its text label to the track info layout.
			if (!mPlay.isChecked()) {
				mPlay.setChecked(true);
				mPlay.setText(null);
				mPlay.setPadding(0, 0, 0, 0);
				mRingtoneInfo.setVisibility(View.VISIBLE);
			}
			getRingtoneInfo(mSelected);
			// An existing player is released before a new one is made, so only one ringtone sounds
			// at a time.
			if (mMediaPlayer == null) startPlay(mInfo);
			else	{	
				stopPlay();
				startPlay(mInfo);
			}
		}
	}	

	private void readPreference() {		
		// Same "current_playlist" key that writePreference stores and PlaylistActivity receives.
		mPlaylistId = mPrefs.getLong("current_playlist", -1);
        if (mPlaylistId != -1) {
        	getPlaylistName();
        	setTitle(false);
		}
	} private void getPlaylistName() {
        // Reads the "name" column of the Playlists row whose _id is the current playlist.
        mTitle = DBHelper.getContactData(mDB, "Playlists",
        		"_id", String.valueOf(mPlaylistId),
        		"name");
        // Resets the bar, but only if nothing is playing.
        clearPlay();
	} private void setTitle(boolean on) {
        // The title is left alone while action mode is active.
        if (!getActionState()) {
        	if (mTitle == null) mTitle = getResources().getString(R.string.ringtones_list_fragment_title);
        	((MainActivity) getActivity()).onSetFragmentTitle(mTitle, on);
        }
	} private void writePreference(long id) {		
		SharedPreferences.Editor editor = mPrefs.edit();	
		editor.putLong("current_playlist", id);
		editor.commit();
	} 
	
	private void newPlaylist(String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		// The new row's id becomes the current playlist and is saved, so the empty list of that
		// playlist loads next.
		mPlaylistId = mDB.insert("Playlists", null, cv);
		mAdd.setEnabled(true);
		writePreference(mPlaylistId);
		getPlaylistName();
		setTitle(true);
		getLoaderManager().restartLoader(RingtoneQuery.QUERY_ID, null, this);
	}
	
	private void newRingtone(ArrayList<RingtoneData> ringtones) {
		for (int i = 0; i < ringtones.size(); ++i) {
			// Only checked picks are added, and a pick for which mRingtones.contains returns true
			// is skipped.
			if (ringtones.get(i).isChecked && !mRingtones.contains(ringtones.get(i))) {
				ContentValues cv = new ContentValues();			
				// Tags the row with the current playlist, which is what the loader's selection
				// filters on.
				cv.put("id", Long.toString(mPlaylistId));
				cv.put("ringtone_id", Long.toString(ringtones.get(i).mRingtoneId));
				cv.put("ringtone", ringtones.get(i).mPath);
				cv.put("name", ringtones.get(i).mName);
				cv.put("duration", ringtones.get(i).mDuration);
				cv.put("artist", ringtones.get(i).mArtist);
				cv.put("album_id", Long.valueOf(ringtones.get(i).mAlbumId));
				mDB.insert("Ringtones", null, cv);				
			}
		}
	}

	private void deleteRingtones() {
		int deleteCount = 0;
		for (int i = 0; i < mRingtones.size(); ++i) {
			if (mRingtones.get(i).isChecked) {
				// Rows match on playlist and file path, so duplicate rows of one path in this
				// playlist all go together.
				mDB.delete("Ringtones", "id = ? and ringtone = ?",
						new String[] { Long.toString(mPlaylistId), mRingtones.get(i).mPath });
				++deleteCount;
			}
		}
		// When every row was checked, for example 3 of 3, all rows left for this playlist are
		// removed as well.
		if (deleteCount == mRingtones.size()) {
			mDB.delete("Ringtones", RingtoneQuery.SELECTION + "?",
					new String[]{ Long.toString(mPlaylistId) });
		}
		// This runs from a dialog callback, so views and the loader are touched only while the
		// fragment is attached.
		if (isAdded()) {
			// false skips notifying the adapter because the loader restart below refreshes the
			// list.
			onUpdateViews(false);
			getPlaylistName();
			getLoaderManager().restartLoader(RingtoneQuery.QUERY_ID, null, this);
		}
	}

	private void clearPlay() {
		// With a player still running, the bar keeps showing the track; otherwise it returns to
		// its disabled label, and INVISIBLE keeps its space in the layout.
		if (mMediaPlayer == null) {
			mPlayPanel.setEnabled(false);
			mPlay.setText(mPlayTitle);
			mPlay.setPadding(getResources().getDimensionPixelSize(R.dimen.item_padding_8), 0, 0, 0);
			mRingtoneInfo.setVisibility(View.INVISIBLE);
		}
	}
	
	private ArrayList<String> getRingtoneInfo(int position) {
		// Moves the adapter's cursor and returns mInfo itself, overwritten in the index order that
		// startPlay and onActivityCreated read.
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);
		mInfo.clear();
		mInfo.add(cursor.getString(RingtoneQuery.FILE_PATH));
		mInfo.add(cursor.getString(RingtoneQuery.FILE_NAME));
		mInfo.add(cursor.getString(RingtoneQuery.ARTIST));
		return mInfo;
	}	

	private void startPlay( final ArrayList<String> info )
	{	
		// A new player is made for each start and is released by stopPlay.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				mMediaPlayer.setDataSource(info.get(0));
			} catch (IOException e) {
				e.printStackTrace();
				// A file that cannot be opened is not played: the player is let go at once.
				mMediaPlayer.release();
				mMediaPlayer = null;
				mPlay.setChecked(false);
				return;
			}
		// Preparation runs asynchronously; the prepared listener fills title and artist and starts
		// playback, so the text changes only once the file is ready.
		mMediaPlayer.prepareAsync();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {       
		      @Override 
		      public void onCompletion(MediaPlayer mp) { 		    	 
		    	// At the end of the track the player is released and the button unchecked, so the
		    	// next panel tap starts it again.
		    	stopPlay();		    	  
		    	mPlay.setChecked(false);			        	
		      }
		    }); 
	  	mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	    	@Override
	    	public void onPrepared(MediaPlayer mp) {
	    		vTitle.setText(info.get(1));
	    		vArtist.setText(info.get(2));
            	mp.start();
	    	}

	  	});
	}
	void stopPlay()
	{
		// Uses mMediaPlayer without a null check, so it needs a live player.
		mMediaPlayer.stop();
        mMediaPlayer.release();			
		mMediaPlayer = null;
	}
	
	@Override
	public void setChecked(boolean isChecked) {
		// Sets every row's check state; rows are redrawn only when the caller notifies the
		// adapter.
		if (mRingtones.size() > 0)
			for (int i = 0; i < mRingtones.size(); i++)
				mRingtones.get(i).setChecked(isChecked);
	}
	
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.ringtone_list_menu, menu);
		MenuItem more = menu.findItem(R.id.menu_more);
		more.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup offers settings at position 0 and, only when the list has rows, the
				// action mode entry at position 1.
				Function.showListMenu(mContext, mPopup = new ListPopupWindow(mContext),
						getActivity().findViewById(R.id.menu_more),
						mMenuItemClickListener,
						mAdapter.getCount() > 0 ? new CharSequence[] {	
								getResources().getString(R.string.main_menu_actionbar_title),
								getResources().getString(R.string.record_actions)
							} : new CharSequence[] {
							getResources().getString(R.string.main_menu_actionbar_title)
						}, -1, (int) getResources().getDimension(R.dimen.sort_popup_width));
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_playlist_new: {
			// Inflates an input field; request code 0 makes onPositiveClicked create a playlist
			// from its text.
			AlertDialogFragment dialog = AlertDialogFragment.showAlert(getFragmentManager(),
					R.layout.dialog_input, null, R.string.menu_playlist_new, 0, R.string.choose_ok, true);
			showAlert(dialog, 0);
		} break;
		case R.id.menu_playlist_open: {
			// Playback stops before the chooser opens; its answer arrives as REQUEST_PLAYLIST.
			if (mMediaPlayer != null) {			
				mPlay.setChecked(false);
				stopPlay();
			}
			startActivityForResult(new Intent(mContext, PlaylistActivity.class)
					.putExtra("current_playlist", mPlaylistId), REQUEST_PLAYLIST);
		} break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private AdapterView.OnItemClickListener mMenuItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Both menu actions stop any playback first.
			if (mMediaPlayer != null) {			
				mPlay.setChecked(false);
				stopPlay();
			}			
			switch (position) {
			case 0:
				startActivity(new Intent(getActivity(), RingtoneSettingsActivity.class));
				break;
			case 1: // Show CAB
				// Action mode hides the player bar, and notifying the adapter makes bindView show
				// the checkboxes.
				mBottomPlayer.setVisibility(View.GONE);
				showCAB();
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
        	mPopup.dismiss();
        	mPopup = null;
		}
	};

	@Override
	public void onUpdateViews(boolean isNotify) {
		mBottomPlayer.setVisibility(View.VISIBLE);
		setChecked(false);
		onUpdateCheckedState(mCab, RecordData.getCheckedArray(mRingtones));
		if (isNotify) mAdapter.notifyDataSetChanged();
		hideCAB();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("EXTRA_SELECTED", mSelected);
		outState.putLong(EXTRA_PLAYLIST_ID, mPlaylistId);
		outState.putString(EXTRA_PLAYLIST_NAME, mTitle);
		// The list is saved with its check state, which onLoadFinished keeps after recreation.
		outState.putParcelableArrayList("EXTRA_RECORDS", mRingtones);
		outState.putStringArrayList(EXTRA_RINGTONE_INFO, mInfo);
	}

	@Override
	public void onDestroy() {
		// The static player would play on and hold this fragment's views: it ends with the screen.
		if (mMediaPlayer != null) stopPlay();
		super.onDestroy();
	}

	void postResult() {
        final Intent intent = new Intent("ACTION_UPDATE_RECORDS");
        // Tells the host activity whether the playlist ended up empty.
        intent.putExtra("RecordEmpty", mRingtones.size() == 0);
        getActivity().setResult(Activity.RESULT_OK, intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		if (id == RingtoneQuery.QUERY_ID) {
			// Emptying the list here makes onLoadFinished rebuild it from the new cursor.
			mRingtones.clear();
			loader = new MyCursorLoader(getActivity(), mDB,
					RingtoneQuery.CONTENT_URI, RingtoneQuery.PROJECTION,	
					RingtoneQuery.SELECTION + mPlaylistId, null, RingtoneQuery.SORT_ORDER);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == RingtoneQuery.QUERY_ID) {					
			// The list is built only when empty, so a list restored after recreation keeps its
			// check state and isn't doubled when the same cursor is delivered again.
			if (mRingtones.size() == 0 && data.moveToFirst())   
			{
				do {
					RecordData ringtone = new RecordData(data.getString(RingtoneQuery.FILE_PATH),
							null, data.getLong(RingtoneQuery.RINGTONE_ID));
					mRingtones.add(ringtone);
				} while (data.moveToNext());
			}    	
    		mAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == RingtoneQuery.QUERY_ID)
			mAdapter.swapCursor(null);
	}
	
	private void showAlert(AlertDialogFragment dialog, int requestCode) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// -1 shows the dialog without a target; the codes 0 and 1 route its answer back here.
		if (requestCode != -1) dialog.setTargetFragment(this, requestCode);
		dialog.show(ft, null);
	}
	
	@Override
	public void onPositiveClicked(DialogInterface dialog, int requestCode) {
		if (requestCode == 0) {
			// Code 0 reads the typed name from the dialog's input; any other code deletes the
			// checked rows.
			EditText input = (EditText) ((AlertDialog) dialog).findViewById(android.R.id.input);
			newPlaylist(input.getText().toString());
		} else deleteRingtones();
	}

	class RingtoneAdapter extends CursorAdapter {
		
        private LayoutInflater mInflater;
        
		/**
		 * Caches the row's views so bindView avoids repeated lookups.
		 */
		private class ViewHolder {
			CheckBox check;
			ImageView cover;
			TextView duration;
			TextView text1;
			TextView text2;
		}

		public RingtoneAdapter(Context context) {
            super(context, null, 0);
            mInflater = LayoutInflater.from(context);
        }

		@Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View itemLayout = mInflater.inflate(R.layout.ringtone_select_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.cover = (ImageView) itemLayout.findViewById(android.R.id.icon);
			holder.duration = (TextView) itemLayout.findViewById(R.id.duration);
			holder.text1 = (TextView) itemLayout.findViewById(android.R.id.text1);
			holder.text2 = (TextView) itemLayout.findViewById(android.R.id.text2);
			itemLayout.setTag(holder);
			holder.check = (CheckBox) itemLayout.findViewById(R.id.radio_account);
			holder.check.setFocusable(false);
			holder.check.setClickable(false);
			// Writes a check change back into mRingtones at the position stored in the checkbox's
			// tag.
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int position = (Integer) buttonView.getTag();
					mRingtones.get(position).setChecked(buttonView.isChecked());
				}	
			});
			itemLayout.setTag(R.id.radio_account, holder.check);
	        return itemLayout;
        }
        
        @Override
		public Cursor swapCursor(Cursor newCursor) {
			return super.swapCursor(newCursor);
		}
        
        @Override
		public int getCount() {
			// Reports 0 rows until a cursor has been swapped in.
			return getCursor() == null ? 0 : super.getCount();
		}

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	final ViewHolder holder = (ViewHolder) view.getTag();
            int position = cursor.getPosition();
 
			holder.duration.setText(Function.formatDuration(cursor.getLong(RingtoneQuery.DURATION)));
			holder.text1.setText(cursor.getString(RingtoneQuery.FILE_NAME));
			holder.text2.setText(cursor.getString(RingtoneQuery.ARTIST));
			// Checkboxes appear only in action mode.
			holder.check.setVisibility(getActionState() ? View.VISIBLE : View.GONE);
			// The tag is set before setChecked, so the change listener updates this row's entry
			// rather than the one the view showed before.
			holder.check.setTag(position);
			// Skipped while the list is empty: a delete restarts the loader, which empties it.
			if (getActionState() && mRingtones.size() > 0) holder.check.setChecked(mRingtones.get(position).isChecked());
			if (isAdded() && getActivity() != null) {
				// A late cover of a row that has since been reused for another position is dropped.
				holder.cover.setTag(position);
				// The cover is looked up asynchronously from the row's album id.
				new LoadCover(mContext, cursor.getString(RingtoneQuery.ALBUM), new LoadCover.Callback() {
					@Override
					public void onComplete(String uri) {
						if (mImageLoader != null && holder.cover.getTag().equals(position)) {
							if ( uri != null ) uri = "file://" + uri; 
							mImageLoader.displayImage(uri, holder.cover, mImageLoadingListener);
						}
					}
				}).execute();
			}
        }
	}

	@Override
	public boolean onCabCreated(@NonNull SupportCAB cab, Menu menu, boolean showAnim) {
		// The action bar starts with the current count of checked rows.
		onUpdateCheckedState(cab, RecordData.getCheckedArray(mRingtones));
    	if (showAnim) showAnim(cab.getToolbar(), true);
		return true;
	}

	@Override
	public boolean onCabItemClicked(@NonNull MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_select_check:
		case R.id.menu_select_uncheck:
			// Select all and select none share one path: check state, count, then redraw.
			setChecked(item.getItemId() == R.id.menu_select_check);
			onUpdateCheckedState(mCab, RecordData.getCheckedArray(mRingtones));
			mAdapter.notifyDataSetChanged();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean onCabBackPressed() {
		// Back in action mode leaves it and redraws the rows without checkboxes.
		onUpdateViews(true);
		return true;
	}
}
