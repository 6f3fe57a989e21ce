/*
 * Lists saved playlists from the database and lets the user pick one to return to the calling
 * screen. The list can be filtered by name, and a selection mode supports renaming and deleting. A
 * single loader reads the playlist table: onCreateLoader empties mPlaylists and onLoadFinished
 * refills it from the cursor, so mPlaylists and the adapter's cursor hold the same rows in the
 * same order and one position indexes both. Check marks live on the RecordData items in
 * mPlaylists; row taps, the row checkboxes and select-all set them, and deletePlaylists reads them
 * back. Edits go straight to the database, then the loader restarts so the list reloads.
 */
package com.valvania.peekpics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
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
import android.widget.TextView;

import com.valvania.peekpics.helper.AlertDialogFragmentListener;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.MyCursorLoader;
import com.valvania.peekpics.helper.RecordData;
import com.valvania.peekpics.helper.SimpleDialog;
import com.valvania.peekpics.helper.SupportCAB;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Also serves as the listener for the rename and delete confirmation dialogs and as the loader
 * callback for the playlist query.
 */
public class PlaylistFragment extends ActionBarFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AlertDialogFragmentListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Long-press menu; it is dismissed and cleared as soon as one of its options is tapped.
     */
    private SimpleDialog mDialog;
    private AlertDialogFragment mAlert;
    private ListPopupWindow mPopup;
    private PlaylistAdapter mAdapter;
    /**
     * Rows as RecordData with check flags. Once a load has finished, positions match the adapter's
     * cursor positions, and onCreateLoader empties the list for each new query.
     */
    private ArrayList<RecordData> mPlaylists;
    private Context mContext;
    private DBHelper mDBHelper;
    private SQLiteDatabase mDB;

    private String mTitle, mSearchTerm;
    /**
     * Position of the long-pressed row, read later by the rename and delete callbacks and kept
     * across recreation.
     */
    private int mSelected;
    /**
     * Id of the playlist the caller had open, or -1 when none was given or it has been deleted
     * here; postResult reports the -1 case.
     */
    private long mPlaylistId;

    /**
     * The id travels in the arguments bundle so it survives the system recreating the fragment.
     */
    public static PlaylistFragment newInstance(long playlistId) {
        final PlaylistFragment fragment = new PlaylistFragment();
        final Bundle args = new Bundle();
        args.putLong("current_playlist", playlistId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mContext = getActivity();
        mDBHelper = DBHelper.getInstance(mContext);
        // Writable because deletes and renames run directly on this handle, which the loader also
        // queries.
        mDB = mDBHelper.getWritableDatabase();
        mPlaylists = new ArrayList<>();

        mAdapter = new PlaylistAdapter(getActivity());

        // The keys match those written in onSaveInstanceState, restoring the current id, the
        // long-pressed position, the rows with their check flags and the search filter.
        if (savedInstanceState != null) {
            mPlaylistId = savedInstanceState.getLong("current_playlist");
            mSelected = savedInstanceState.getInt("EXTRA_SELECTED");
            mPlaylists = savedInstanceState.getParcelableArrayList("EXTRA_RECORDS");
            mSearchTerm = savedInstanceState.getString("query");
        } else
            mPlaylistId = getArguments() != null ? getArguments().getLong("current_playlist") : -1;
    }

    /**
     * Deletes every checked row: its Playlists entry by _id, and the Ringtones entries whose id
     * column holds the same value. Unchecked rows are left alone, so with nothing checked no
     * database call runs.
     */
    private void deletePlaylists() {
        for (int i = 0; i < mPlaylists.size(); i++) {
            if (mPlaylists.get(i).isChecked) {

                // Deleting the caller's current playlist resets mPlaylistId, so postResult adds
                // the PlaylistDeleted flag.
                if (mPlaylistId == mPlaylists.get(i).mId) {
                    mPlaylistId = -1;
                }

                final String id = String.valueOf(mPlaylists.get(i).mId);
                mDB.delete("Playlists", "_id = ?", new String[]{id});
                mDB.delete("Ringtones", "id = ?", new String[]{id});
            }
        }

        // the loader refreshes the list
        if (isAdded()) {
            // false skips notifyDataSetChanged; the restarted loader clears mPlaylists and swaps
            // in a new cursor, which redraws the rows.
            onUpdateViews(false);
            getLoaderManager().restartLoader(PlaylistQuery.QUERY_ID, null, this);
        }
    }

    /**
     * Updates only the name column of the row with this _id.
     */
    private void renamePlaylist(long playlistId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        mDB.update("Playlists", cv, "_id = ?", new String[]{String.valueOf(playlistId)});

        // the loader refreshes the list
        if (isAdded()) {
            getLoaderManager().restartLoader(PlaylistQuery.QUERY_ID, null, this);
        }
    }

    /**
     * The target fragment lets the dialog report back to onPositiveClicked. requestCode 0 means
     * rename, 1 means delete and 2 means the long-pressed row's removal.
     */
    private void showAlert(AlertDialogFragment dialog, int requestCode) {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        dialog.setTargetFragment(this, requestCode);
        dialog.show(ft, null);
    }

    /**
     * Asks for confirmation with a yes button. requestCode 1 comes from the delete button and
     * deletes the checked rows; 2 comes from the long-press menu and checks the long-pressed row
     * first.
     */
    private void showDeleteAlert(int requestCode) {
        mAlert = AlertDialogFragment.showAlert(getFragmentManager(), R.string.action_delete_title, R.string.playlist_delete_summary, R.string.choose_yes, true);
        showAlert(mAlert, requestCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View parent = inflater.inflate(R.layout.playlist_fragment, container, false);

        // Before Lollipop, the drop shadow layout is inflated into the fragment's root as an extra
        // child.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            inflater.inflate(R.layout.drop_shadow, (ViewGroup) parent, true);

        return parent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelete.isEnabled()) {
                    showDeleteAlert(1);
                }
            }
        });

        mTitle = getResources().getString(R.string.playlists_list_fragment_title);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mTitle);

        setListAdapter(mAdapter);

        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        // PlaylistQuery.QUERY_ID is the only loader id; every callback switches on it.
        getLoaderManager().initLoader(PlaylistQuery.QUERY_ID, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Outside selection mode, a tap picks the row: its id is set as the activity result and
        // the screen closes. In selection mode, the tap toggles the row's check, passes the new
        // checked array to the action bar and redraws the list.
        if (!getActionState()) {
            postResult(position);

            getActivity().finish();
        } else {
            mPlaylists.get(position).setChecked((!mPlaylists.get(position).isChecked()));
            onUpdateCheckedState(mCab, RecordData.getCheckedArray(mPlaylists));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

        // Stored because the dialog callbacks run later and must know which row the menu was
        // opened for.
        mSelected = position;

        mDialog = new SimpleDialog(getActivity(), R.layout.settings_photo,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.photo_add_change:
                                // Opens an input dialog seeded with the row's mPath value;
                                // requestCode 0 routes OK to renamePlaylist.
                                mAlert = AlertDialogFragment.showAlert(getFragmentManager(), R.layout.dialog_input, mPlaylists.get(mSelected).mPath, R.string.playlist_rename, 0, R.string.choose_ok, true);
                                showAlert(mAlert, 0);
                                break;

                            case R.id.photo_remove:
                                // Marks just this row once the removal is confirmed and reuses the
                                // delete flow. Any rows that were already checked are deleted too.
                                showDeleteAlert(2);
                                break;
                        }

                        // Either option closes the menu, and the reference is dropped so no stale
                        // dialog is kept.
                        mDialog.dismiss();
                        mDialog = null;
                    }
                },
                getResources().getString(R.string.choose_rename));
        mDialog.show();
        return true;
    }

    /**
     * Used when the search is closed while a filter was set.
     */
    private void onSelectionCleared() {
        getListView().clearChoices();
    }

    // checks / unchecks all items
    @Override
    public void setChecked(boolean isChecked) {

        // Sets the flag on the RecordData items only; callers redraw the list and update the
        // action bar themselves.
        if (mPlaylists.size() > 0) {
            for (int i = 0; i < mPlaylists.size(); i++) {
                mPlaylists.get(i).setChecked(isChecked);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.playlist_menu, menu);

        MenuItem more = menu.findItem(R.id.menu_more);
        // The overflow item uses a custom action view, so its click listener is set on that view
        // instead of going through onOptionsItemSelected.
        more.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is kept in mPopup so mMenuItemClickListener can dismiss it.
                Function.showListMenu(
                        mContext,
                        mPopup = new ListPopupWindow(mContext),
                        getActivity().findViewById(R.id.menu_more),
                        mMenuItemClickListener,
                        new CharSequence[]{
                                getResources().getString(R.string.record_actions)
                        },
                        -1,
                        (int) getResources().getDimension(R.dimen.sort_popup_width)
                );
            }
        });

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Binds the search view to the activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String queryText) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Empty text counts as no filter, so a cleared field and a null term compare
                // equal. Going from null to "" returns early, while going from "ab" to "a" sets
                // the term and restarts the loader.
                String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

                // don't do anything if the filter is empty
                if (mSearchTerm == null && newFilter == null) {
                    return true;
                }

                // don't do anything if the new filter is the same as current filter
                if (mSearchTerm != null && newFilter != null && mSearchTerm.equals(newFilter)) {
                    return true;
                }

                // updates current filter
                mSearchTerm = newFilter;

                // restarts the loader to get a new cursor based on the new filter
                getLoaderManager().restartLoader(PlaylistQuery.QUERY_ID, null, PlaylistFragment.this);

                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            // The hint includes the current row count; with 4 loaded playlists it reads the search
            // hint, then 4, then the hint ending.
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {

                // Sets the initial hint message
                searchView.setQueryHint(getResources().getString(R.string.search_hint) + " "
                        + mAdapter.getCount() + " " + getResources().getString(R.string.playlist_search_hint_end));

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {

                // empty selection
                if (!TextUtils.isEmpty(mSearchTerm)) {
                    onSelectionCleared();
                }
                // clear the search filter
                mSearchTerm = null;
                // Reloads the full list; with mSearchTerm null, onCreateLoader falls back to the
                // unfiltered selection.
                getLoaderManager().restartLoader(PlaylistQuery.QUERY_ID, null, PlaylistFragment.this);
                return true;
            }
        });

        // Removes the default width cap so the expanded search field can fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // Restore the search keywords if available
        if (mSearchTerm != null) {

            // Old search term
            final String savedSearchTerm = mSearchTerm;

            // This will indeed call onQueryTextChange and trigger a new search.
            // No need to manually initialize a new loader.
            searchItem.expandActionView();
            searchView.setQuery(savedSearchTerm, false);
        }
    }

    /**
     * Leaves selection mode: clears every check, passes the now empty checked array to the action
     * bar, optionally redraws the rows and hides the action bar. The activity calls it on Up or
     * Back, and deletion calls it too.
     */
    @Override
    public void onUpdateViews(boolean isNotify) {
        setChecked(false);
        onUpdateCheckedState(mCab, RecordData.getCheckedArray(mPlaylists));
        if (isNotify)
            mAdapter.notifyDataSetChanged();
        hideCAB();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("current_playlist", mPlaylistId);
        outState.putInt("EXTRA_SELECTED", mSelected);
        outState.putParcelableArrayList("EXTRA_RECORDS", mPlaylists);
        outState.putString("query", mSearchTerm);
    }

    /**
     * Builds the result intent with the picked row's id, or -1 for no pick. For example, position
     * 2 with an mId of 17 sends 17. If mPlaylistId is -1, because the caller passed none or its
     * playlist was deleted, PlaylistDeleted is set as well.
     */
    void postResult(int position) {
        final Intent intent = new Intent("ACTION_PICK_PLAYLIST");
        intent.putExtra("current_playlist", position != -1 ? mPlaylists.get(position).mId : -1L);

        if (mPlaylistId == -1)
            intent.putExtra("PlaylistDeleted", true);

        // The result code is always RESULT_OK; the extras say whether anything was chosen.
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    /**
     * The overflow popup has one entry, record actions, which turns on selection mode; the redraw
     * makes bindView show the row checkboxes.
     */
    private AdapterView.OnItemClickListener mMenuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showCAB();
            mAdapter.notifyDataSetChanged();
            mPopup.dismiss();
            mPopup = null;
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        MyCursorLoader cloader = null;

        switch (id) {
            case PlaylistQuery.QUERY_ID:
                // Emptying the list here lets onLoadFinished rebuild it from the new cursor,
                // keeping positions aligned with the adapter.
                mPlaylists.clear();
                // With no filter, the empty SELECTION is used. Otherwise the term is matched
                // anywhere in the name, so "mix" becomes the argument "%mix%", and SQLite LIKE
                // ignores ASCII case.
                final String selection = mSearchTerm == null ? PlaylistQuery.SELECTION
                        : "name like ?";
                final String[] selectionArgs = mSearchTerm == null ? null
                        : new String[]{"%" + mSearchTerm + "%"};

                cloader = new MyCursorLoader(getActivity(), mDB, PlaylistQuery.CONTENT_URI,
                        PlaylistQuery.PROJECTION, selection, selectionArgs, PlaylistQuery.SORT_ORDER);
                break;
        }

        return cloader;
    }


    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case PlaylistQuery.QUERY_ID:
                // Rows are rebuilt only when the list is empty, which onCreateLoader ensures for
                // each new query; otherwise the existing items and their check flags are kept.
                if (mPlaylists.size() == 0) {
                    if (data.moveToFirst()) {
                        do {
                            // Columns are read by index, so ID and NAME must follow PROJECTION
                            // order; the id is parsed from its string form.
                            mPlaylists.add(new RecordData(
                                            data.getString(PlaylistQuery.NAME),
                                            null,
                                            Long.parseLong(data.getString(PlaylistQuery.ID))
                                    )
                            );
                        } while (data.moveToNext());
                    }
                }
                // Swapping the cursor redraws the list; the old cursor is returned, not closed.
                mAdapter.swapCursor(data);

                break;
        }

    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

        if (loader.getId() == PlaylistQuery.QUERY_ID) {
            // Drops the cursor so the adapter stops reading it; getCount then reports 0.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public boolean onCabCreated(@NonNull SupportCAB cab, Menu menu, boolean showAnim) {
        // Passes the current check flags to the new action bar before it is shown.
        onUpdateCheckedState(cab, RecordData.getCheckedArray(mPlaylists));
        if (showAnim) {
            showAnim(cab.getToolbar(), true);
        }

        return true;
    }

    @Override
    public boolean onCabItemClicked(@NonNull MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_select_check:
            case R.id.menu_select_uncheck:
                // Both items share one branch: select-all checks every row, and the other item
                // clears every check.
                setChecked((item.getItemId() == R.id.menu_select_check));
                onUpdateCheckedState(mCab, RecordData.getCheckedArray(mPlaylists));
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
        // Back inside selection mode clears the checks and hides the action bar instead of leaving
        // the screen.
        onUpdateViews(true);
        return true;
    }

    // Query the playlist table.
    private interface PlaylistQuery {
        /**
         * Names the Playlists table for MyCursorLoader, the same name the delete and rename
         * statements use.
         */
        final String CONTENT_URI = "Playlists";

        @SuppressLint("InlinedApi")
        final String[] PROJECTION = new String[]{
                "_id",
                "name",
        };

        final int QUERY_ID = 1;

        @SuppressLint("InlinedApi")
        final String SELECTION = "";

        /**
         * LOCALIZED is Android's SQLite collation, which sorts names by the device locale.
         */
        @SuppressLint("InlinedApi")
        final String SORT_ORDER = "name COLLATE LOCALIZED";

        /**
         * Column indexes into PROJECTION: 0 is _id and 1 is name.
         */
        final int ID = 0;
        final int NAME = 1;
    }

    /**
     * requestCode comes from showAlert: 0 renames the long-pressed row, and any other code deletes
     * the checked rows.
     */
    @Override
    public void onPositiveClicked(DialogInterface dialog, int requestCode) {

        if (requestCode == 0) {
            // The rename dialog's layout holds an EditText with the android.R.id.input id, read
            // here for the new name.
            final EditText input = (EditText) ((AlertDialog) dialog).findViewById(android.R.id.input);

            renamePlaylist(mPlaylists.get(mSelected).mId, input.getText().toString());
        } else {
            if (requestCode == 2)
                mPlaylists.get(mSelected).isChecked = true;
            deletePlaylists();
        }
    }

    /**
     * Binds each cursor row to a name text, with the search term highlighted, and a checkbox shown
     * only in selection mode. Check flags are kept in mPlaylists rather than in the views, because
     * the views are recycled.
     */
    private class PlaylistAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        private TextAppearanceSpan highlightTextSpan;

        public PlaylistAdapter(Context context) {
            super(context, null, 0);
            mInflater = LayoutInflater.from(context);
            highlightTextSpan = new TextAppearanceSpan(getActivity(), R.style.searchTextHiglight);
        }

        /**
         * Returns the case-insensitive position of the term in the name, using the default locale,
         * or -1 when there is no term or no match. For example, "Road Trip" with the term "trip"
         * gives 5.
         */
        private int indexOfSearchQuery(String displayName) {
            if (!TextUtils.isEmpty(mSearchTerm)) {
                return displayName.toLowerCase(Locale.getDefault()).indexOf(
                        mSearchTerm.toLowerCase(Locale.getDefault()));
            }
            return -1;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View itemLayout = mInflater.inflate(R.layout.playlist_item, viewGroup, false);

            final ViewHolder holder = new ViewHolder();

            holder.text1 = (TextView) itemLayout.findViewById(android.R.id.text1);
            itemLayout.setTag(holder);

            holder.check = (CheckBox) itemLayout.findViewById(R.id.radio_account);
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The row position is read from the tag that bindView sets, so each toggle
                    // writes to the matching RecordData.
                    int position = (Integer) buttonView.getTag();
                    mPlaylists.get(position).setChecked(buttonView.isChecked());
                }
            });

            itemLayout.setTag(R.id.radio_account, holder.check);

            return itemLayout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            final ViewHolder holder = (ViewHolder) view.getTag();
            // The cursor position is the list position, which also indexes mPlaylists.
            final int position = cursor.getPosition();

            // Get the result
            final String name = cursor.getString(PlaylistQuery.NAME);
            final int startIndex = indexOfSearchQuery(name);
            if (startIndex == -1) {
                // No match for the search term, display the name as is
                holder.text1.setText(cursor.getString(PlaylistQuery.NAME));
            } else {
                // The search term was found in the name, highlight it
                // so the user understands why this result was found
                final SpannableString spannableName = new SpannableString(name);
                // The highlight covers the term's length from its start; start 5 with the term
                // "trip" spans 5 to 9.
                spannableName.setSpan(highlightTextSpan, startIndex,
                        startIndex + mSearchTerm.length(), 0);
                holder.text1.setText(spannableName);
            }

            holder.check.setVisibility(getActionState() ? View.VISIBLE : View.GONE);
            // The tag is set before setChecked because setChecked fires the listener, which reads
            // this tag to find the row.
            holder.check.setTag(position);

            // The size check skips restoring checks while mPlaylists is still empty after a
            // reload.
            if (getActionState() && mPlaylists.size() > 0)
                holder.check.setChecked(mPlaylists.get(position).isChecked());
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            return super.swapCursor(newCursor);
        }

        @Override
        public int getCount() {
            // Reports 0 before the first load and after a reset, when there is no cursor.
            return (getCursor() == null) ? 0 : super.getCount();
        }

        private class ViewHolder {
            TextView text1;
            CheckBox check;
        }
    }
}
