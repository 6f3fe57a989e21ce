/*
 * Lists the audio files in the device's media store as a checkable list, filters it by folder
 * through a spinner, previews a tapped track, and checks or unchecks all rows from a contextual
 * action bar. A cursor loader runs the query, and onLoadFinished builds mRingtones as one
 * RingtoneData per cursor row in the same order. The adapter then reads each row's check state
 * from that list by cursor position. A spinner pick sets mPath and restarts the loader, a row tap
 * plays the track through the shared static player, and postResult hands the whole list back to
 * the activity. Saved-state bundles carry the list, folders, filter and selection across
 * recreation.
 */
package com.valvania.peekpics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvania.peekpics.helper.Adapters.SpinnerAdapter;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.LoadCover;
import com.valvania.peekpics.helper.MyImageLoadingListener;
import com.valvania.peekpics.helper.RingtoneData;
import com.valvania.peekpics.helper.SupportCAB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

public class RingtoneSelectFragment extends ActionBarFragment implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The column constants below are indexes into PROJECTION, so adding or reordering a projection
     * column means renumbering them.
     */
    private interface MediaQuery {
        Uri CONTENT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        int QUERY_ID = 1;
        @SuppressLint("InlinedApi")
        String[] PROJECTION = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
        };
        /**
         * ID through ALBUM follow PROJECTION order, e.g. FILE_PATH 5 reads the DATA column.
         */
        int ID = 0;
        int FILE_NAME = 1;
        int TITLE = 2;
        int ARTIST = 3;
        int DURATION = 4;
        int FILE_PATH = 5;
        int ALBUM = 6;
        @SuppressLint("InlinedApi")
        String SELECTION = "";
        @SuppressLint("InlinedApi")
        String SORT_ORDER = MediaStore.Audio.Media.DISPLAY_NAME + " COLLATE LOCALIZED";
    }

    private static final String EXTRA_SPINNER_SELECTED = "EXTRA_SPINNER_SELECTED";
    private static final String EXTRA_FOLDERS = "EXTRA_FOLDERS";
    private static final String EXTRA_RINGTONE_INFO = "EXTRA_RINGTONE_INFO";
    private static final String EXTRA_PATH = "EXTRA_PATH";
    /**
     * One player for every instance of this fragment; startPlay creates it and stopPlay releases
     * it and sets it back to null, so null means nothing is playing.
     */
    static MediaPlayer mMediaPlayer;
    MediaAdapter mAdapter;
    Context mContext;
    ViewGroup mSpinnerPanel, mRingtoneInfo, mPlayPanel;
    TextView vTitle, vArtist;
    CheckBox mPlay;
    Spinner mSpinner;
    /**
     * Cursor position of the last tapped row, used again by the play button.
     */
    private int mSelected;
    /**
     * Stays -1 until the spinner reports its first selection, which is then taken as the initial
     * one and does not reload the list.
     */
    private int mSpinnerSelected;
    /**
     * Folder paths with duplicates dropped, gathered only from the first, unfiltered load.
     */
    private LinkedHashSet<String> mFolders;
    /**
     * Parallel to the adapter's cursor: index i holds the check state of cursor row i.
     */
    private ArrayList<RingtoneData> mRingtones;
    private String mPath;
    /**
     * When filled, holds exactly three entries: file path, title, artist.
     */
    private ArrayList<String> mInfo = new ArrayList<>();
    private MyImageLoadingListener mImageLoadingListener;
    /**
     * Becomes true after the first tap on the spinner panel, and only then does a spinner change
     * reload the list.
     */
    private boolean isUser;

    public RingtoneSelectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext = getActivity();
        mRingtones = new ArrayList<>();
        mAdapter = new MediaAdapter(getActivity());
        mImageLoadingListener = new MyImageLoadingListener(mContext, false);
        isUser = false;
        mSpinnerSelected = -1;
        if (savedInstanceState != null) {
            mPath = savedInstanceState.getString(EXTRA_PATH);
            mSelected = savedInstanceState.getInt("EXTRA_SELECTED");
            mRingtones = savedInstanceState.getParcelableArrayList("EXTRA_RECORDS");
            mInfo = savedInstanceState.getStringArrayList(EXTRA_RINGTONE_INFO);
            // The folders travel in the bundle as an ArrayList, since a set cannot be stored
            // there, and are turned back into a set here.
            mFolders = new LinkedHashSet<>(savedInstanceState.getStringArrayList(EXTRA_FOLDERS));
        } else {
            mFolders = new LinkedHashSet<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.ringtone_select_fragment, container, false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            inflater.inflate(R.layout.drop_shadow, (ViewGroup) parent, true);
        mPlayPanel = (ViewGroup) parent.findViewById(R.id.play_panel);
        mPlayPanel.setOnClickListener(new PlayOnClickListener());
        mPlay = (CheckBox) parent.findViewById(R.id.btn_play);
        mRingtoneInfo = (ViewGroup) parent.findViewById(android.R.id.content);
        vTitle = (TextView) parent.findViewById(android.R.id.text1);
        vArtist = (TextView) parent.findViewById(android.R.id.text2);
        mSpinnerPanel = (ViewGroup) parent.findViewById(R.id.spinner_panel);
        mSpinnerPanel.setOnClickListener(new SpinnerPanelOnClickListener());
        mSpinner = (Spinner) parent.findViewById(R.id.spinner);
        mSpinner.setOnItemSelectedListener(new OnSpinnerItemSelectedListener());
        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showCAB();
        if (savedInstanceState != null) {
            setSpinnerAdapter();
            // With mSpinnerSelected no longer -1, the selection callback this triggers takes the
            // normal branch, but it reloads nothing while isUser is still false.
            mSpinnerSelected = savedInstanceState.getInt(EXTRA_SPINNER_SELECTED);
            mSpinner.setSelection(mSpinnerSelected);
        }

        // A restored mInfo means a track was chosen before recreation, so the panel shows its
        // title and artist instead of the play label.
        if (mInfo.size() > 0) {
            mPlay.setText(null);
            mPlay.setPadding(0, 0, 0, 0);
            mRingtoneInfo.setVisibility(View.VISIBLE);
            vTitle.setText(mInfo.get(1));
            vArtist.setText(mInfo.get(2));
        }

        mPlay.setButtonDrawable(AppTheme.getTintListDrawable(mContext,
                R.drawable.bb_play_states, AppTheme.PLAY, -1));

        mPlayPanel.setEnabled(mInfo.size() > 0);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
        // The loader delivers the cursor to onLoadFinished, which fills mRingtones before the
        // adapter gets the cursor.
        getLoaderManager().initLoader(MediaQuery.QUERY_ID, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        mSelected = position;
        if (!mPlayPanel.isEnabled())    // enable mPlayPanel when the first item is selected
            mPlayPanel.setEnabled(true);
        if (!mPlay.isChecked()) {       // show mRingtoneInfo when the first item is selected
            mPlay.setChecked(true);
            mPlay.setText(null);
            mPlay.setPadding(0, 0, 0, 0);
            mRingtoneInfo.setVisibility(View.VISIBLE);
        }
        getRingtoneInfo(mSelected);
        // Any running preview is stopped and released first, so a second tap never leaves two
        // players alive.
        if (mMediaPlayer == null) {
            startPlay(mInfo);
        } else {
            stopPlay();
            startPlay(mInfo);
        }
    }

    @NonNull
    private ArrayList<String> getRingtoneInfo(int position) {
        Cursor cursor = mAdapter.getCursor();
        cursor.moveToPosition(position);
        mInfo.clear();
        mInfo.add(cursor.getString(MediaQuery.FILE_PATH));
        mInfo.add(cursor.getString(MediaQuery.TITLE));
        mInfo.add(cursor.getString(MediaQuery.ARTIST));
        return mInfo;
    }

    /**
     * Preparation runs asynchronously: the prepared listener shows the title and artist and starts
     * playback, and the completion listener tears the player down and unchecks the play button.
     */
    private void startPlay(final ArrayList<String> info) {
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
        mMediaPlayer.prepareAsync();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                stopPlay();
                mPlay.setChecked(false);
            }
        });
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                vTitle.setText(info.get(1));
                vArtist.setText(info.get(2));
                mp.start();
            }
        });

    }

    /**
     * Callers must check that a player exists, since this calls into it and then drops the
     * reference.
     */
    void stopPlay() {
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    @Override
    public void setChecked(boolean checked) {
        if (mRingtones.size() > 0)
            for (int i = 0; i < mRingtones.size(); i++) {
                mRingtones.get(i).setChecked(checked);
            }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_select, menu);
    }

    @Override
    public void onUpdateViews(boolean notifyDataSetChanged) {
        onUpdateCheckedState(mCab, RingtoneData.getCheckedArray(mRingtones));
        if (notifyDataSetChanged) {
            mAdapter.notifyDataSetChanged();
        }
        // The selection bar stays for the whole screen (shown in onActivityCreated), also after
        // a folder change.
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_PATH, mPath);
        outState.putInt("EXTRA_SELECTED", mSelected);
        outState.putInt(EXTRA_SPINNER_SELECTED, mSpinnerSelected);
        outState.putParcelableArrayList("EXTRA_RECORDS", mRingtones);
        // The set is copied into a list because the bundle holds lists, not sets.
        outState.putStringArrayList(EXTRA_FOLDERS, new ArrayList<>(mFolders));
        outState.putStringArrayList(EXTRA_RINGTONE_INFO, mInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // The static player would play on and hold this fragment's views: it ends with the screen.
        if (mMediaPlayer != null)
            stopPlay();
        super.onDestroy();
    }

    /**
     * The result holds every loaded ringtone together with its check flag, so the receiver picks
     * out the checked ones itself.
     */
    void postResult() {
        Intent intent = new Intent("ACTION_SELECT_RINGTONES");
        intent.putParcelableArrayListExtra("Ringtones", mRingtones);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    private void setSpinnerAdapter() {
        // The folders are sorted by plain string order, and the "all" label goes in front, so
        // spinner position 0 always means no filter.
        ArrayList<String> folders = new ArrayList<>(mFolders);
        Collections.sort(folders);
        folders.add(0, getResources().getString(R.string.ringtone_folder_all));
        mSpinner.setAdapter(new SpinnerAdapter(mContext, R.layout.spinner_collapsed_item, folders));
        mSpinner.getRootView().setBackgroundColor(AppTheme.getThemeAttrColor(mContext, R.attr.colorBG));
    }

    /**
     * Puts the play panel back into its state before any row was tapped: disabled, unchecked,
     * label and padding shown, track info hidden.
     */
    private void clearPlay() {
        mPlayPanel.setEnabled(false);
        mPlay.setChecked(false);
        mPlay.setButtonDrawable(AppTheme.getTintListDrawable(mContext,
                R.drawable.bb_play_states, AppTheme.PLAY, -1));
        mPlay.setText(getResources().getString(R.string.ringtone_play));
        mPlay.setPadding(getResources().getDimensionPixelSize(R.dimen.item_padding_8), 0, 0, 0);
        mRingtoneInfo.setVisibility(View.INVISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        if (id == MediaQuery.QUERY_ID) {
            String selection = "";
            String[] selectionArgs = null;
            if (mPath != null) {
                // the folder path is passed as an argument, not spliced into the SQL
                selection = MediaStore.Audio.Media.DATA + " like ?";
                // For example mPath "/sdcard/Music/" becomes "%/sdcard/Music/%", which matches
                // "/sdcard/Music/a.mp3" and also files in its subfolders.
                selectionArgs = new String[]{"%" + mPath + "%"};
            }
            // Cleared, so the list for the new filter starts with no checks.
            mRingtones.clear();
            cursorLoader = new CursorLoader(getActivity(),
                    MediaQuery.CONTENT_URI,
                    MediaQuery.PROJECTION,
                    MediaQuery.SELECTION + selection,
                    selectionArgs,
                    MediaQuery.SORT_ORDER);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursorLoader.getId() == MediaQuery.QUERY_ID) {
            // The list is built once per delivered cursor: a new query or a change in the media
            // store rebuilds it, and check states carry over by ringtone id. List and cursor share
            // the sort order, so positions line up.
            if (cursor != mAdapter.getCursor()) {
                ArrayList<RingtoneData> old = new ArrayList<>(mRingtones);
                mRingtones.clear();
                // The folder list is empty only before the first load, which is unfiltered, so the
                // spinner offers folders from all media and not from a filtered subset.
                boolean notInit = mFolders.size() == 0;
                if (cursor.moveToFirst()) {
                    String filePath, fileName;
                    do {
                        filePath = cursor.getString(MediaQuery.FILE_PATH);
                        fileName = cursor.getString(MediaQuery.FILE_NAME);
                        mRingtones.add(new RingtoneData(
                                0,
                                cursor.getLong(MediaQuery.ID),
                                filePath,
                                fileName,
                                String.valueOf(cursor.getLong(MediaQuery.DURATION)),
                                cursor.getString(MediaQuery.ARTIST),
                                cursor.getLong(MediaQuery.ALBUM)
                        ));
                        // The row just added is looked up in the previous list, and if found its
                        // check state is copied over.
                        int oldIndex = old.indexOf(mRingtones.get(mRingtones.size() - 1));
                        if (oldIndex != -1)
                            mRingtones.get(mRingtones.size() - 1).setChecked(old.get(oldIndex).isChecked());
                        // Removing the file name from its path leaves the folder, e.g.
                        // "/sdcard/Music/a.mp3" minus "a.mp3" gives "/sdcard/Music/".
                        if (notInit && fileName != null)
                            mFolders.add(filePath.replace(fileName, ""));
                    } while (cursor.moveToNext());
                }
                if (notInit)
                    setSpinnerAdapter();
            }
            // The cursor is handed over only after mRingtones matches it, since bindView indexes
            // mRingtones by cursor position.
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (cursorLoader.getId() == MediaQuery.QUERY_ID) {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public boolean onCabCreated(@NonNull SupportCAB cab, Menu menu, boolean showAnim) {
        onUpdateCheckedState(cab, RingtoneData.getCheckedArray(mRingtones));
        return true;
    }

    @Override
    public boolean onCabItemClicked(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_select_check:
            case R.id.menu_select_uncheck:
                setChecked(menuItem.getItemId() == R.id.menu_select_check);
                onUpdateCheckedState(mCab, RingtoneData.getCheckedArray(mRingtones));
                mAdapter.notifyDataSetChanged();
                break;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onCabBackPressed() {
        // Ending the bar ends the whole screen, and the host must be a RingtoneSelectActivity for
        // this cast to hold.
        RingtoneSelectActivity activity = ((RingtoneSelectActivity) getActivity());
        activity.stop();
        activity.finish();
        return true;
    }

    private class MediaAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public MediaAdapter(Context context) {
            super(context, null, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {

            final View view = mInflater.inflate(R.layout.ringtone_select_item, parent, false);

            final ViewHolder holder = new ViewHolder();
            holder.cover = (ImageView) view.findViewById(android.R.id.icon);
            holder.duration = (TextView) view.findViewById(R.id.duration);
            holder.text1 = (TextView) view.findViewById(android.R.id.text1);
            holder.text2 = (TextView) view.findViewById(android.R.id.text2);
            view.setTag(holder);

            holder.check = (CheckBox) view.findViewById(R.id.radio_account);
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUpdateCheckedState(mCab, RingtoneData.getCheckedArray(mRingtones));
                    mAdapter.notifyDataSetChanged();
                }
            });
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The tag is the cursor position set in bindView, so a reused row view writes
                    // to its current position.
                    int position = (Integer) buttonView.getTag();
                    mRingtones.get(position).setChecked(buttonView.isChecked());
                }
            });
            view.setTag(R.id.radio_account, holder.check);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            int position = cursor.getPosition();
            holder.duration.setText(Function.formatDuration(cursor.getLong(MediaQuery.DURATION)));
            holder.text1.setText(cursor.getString(MediaQuery.FILE_NAME));
            holder.text2.setText(cursor.getString(MediaQuery.ARTIST));
            // The tag is set before setChecked, so the checked-change listener that setChecked may
            // fire writes the value back into the correct entry.
            holder.check.setTag(position);
            if (mRingtones.size() > 0)
                holder.check.setChecked(mRingtones.get(position).isChecked());
            if (isAdded() && getActivity() != null) {
                // A late cover of a row that has since been reused for another position is dropped.
                holder.cover.setTag(position);
                // The album id is passed as a string; the callback gets a file path or null.
                new LoadCover(mContext, cursor.getString(MediaQuery.ALBUM), new LoadCover.Callback() {
                    @Override
                    public void onComplete(String result) {
                        if (RingtoneSelectActivity.mImageLoader != null && holder.cover.getTag().equals(position)) {
                            // A local path gets the file scheme for the image loader, and null is
                            // passed on unchanged.
                            String path = result != null ? "file://" + result : result;
                            RingtoneSelectActivity.mImageLoader.displayImage(path, holder.cover, mImageLoadingListener);
                        }
                    }
                }).execute();
            }
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            return super.swapCursor(cursor);
        }

        @Override
        public int getCount() {
            // Reports no rows while no cursor is set, e.g. before the first load or after
            // onLoaderReset.
            return getCursor() == null ? 0 : super.getCount();
        }

        private class ViewHolder {
            ImageView cover;
            TextView duration, text1, text2;
            CheckBox check;
        }
    }

    private class PlayOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The button is toggled by hand because the click lands on the surrounding panel, and
            // its new state decides between replaying the selected row and stopping.
            mPlay.setChecked(!mPlay.isChecked());
            if (mPlay.isChecked())
                startPlay(getRingtoneInfo(mSelected));
            else
                stopPlay();
        }
    }

    private class SpinnerPanelOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // From here on spinner changes count as the user's and reload the list.
            if (!isUser)
                isUser = true;
            mSpinner.performClick();
        }
    }

    private class OnSpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The first callback, fired when the adapter is set, only marks the spinner as
            // initialised.
            if (mSpinnerSelected == -1)
                mSpinnerSelected = 0;
            else {
                mSpinnerSelected = position;
                // Position 0 is the "all" entry and clears the filter; any other item's text is
                // the folder path.
                mPath = (position != 0) ? parent.getItemAtPosition(position).toString() : null;
                // A reload stops any preview and resets the play panel, since the selected
                // position no longer matches the new cursor.
                if (isUser) {
                    if (mMediaPlayer != null)
                        stopPlay();
                    if (mInfo.size() > 0)
                        clearPlay();
                    onUpdateViews(false);
                    getLoaderManager().restartLoader(MediaQuery.QUERY_ID, null, RingtoneSelectFragment.this);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

}
