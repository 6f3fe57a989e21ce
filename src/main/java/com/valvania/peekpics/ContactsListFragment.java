/*
 * Shows the device's phone contacts as a searchable, sortable, alphabet-indexed list and keeps a
 * local Contacts table in step with them. A CursorLoader queries phone data rows, and
 * onLoadFinished collapses them to one row per contact in a MatrixCursor. It does this either
 * directly on the UI thread or, when the stored max_count is zero, in UpdateContacts, which also
 * inserts or updates local rows matched by phone number. The adapter binds each row and starts
 * LoadImagePreview to choose a thumbnail or stored picture from the local row, while a click hands
 * the local data and numbers to the host activity or first offers to change or remove a stored
 * picture. The static mUpdateFlag and mQuery, together with the max_count preference, coordinate
 * reloads across fragment instances.
 */
package com.valvania.peekpics;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.valvania.peekpics.helper.AlertDialogFragmentListener;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.ContactData;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.ImageUtils;
import com.valvania.peekpics.helper.MyImageLoadingListener;
import com.valvania.peekpics.helper.SimpleDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;

public class ContactsListFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
		AdapterView.OnItemClickListener, AlertDialogFragmentListener, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String SORT_ORDER = "sort_order";
	private static final int REQUEST_ACCOUNT_LIST = 1;
	
	/**
	 * Shared by all instances. It is -1 after class load or a saved state, 1 when a max_count
	 * change should reload the list on the next onResume, and 0 once UpdateContacts has finished a
	 * sync, which keeps its own max_count write from requesting another reload.
	 */
	private static int mUpdateFlag = -1;
	/**
	 * Cached copy of the max_count preference, refreshed by onSharedPreferenceChanged; a value of
	 * zero makes onLoadFinished run the full UpdateContacts sync instead of plain deduplication.
	 */
	private int mMaxCount;
	
	private Context mContext;
	/**
	 * Extra SQL appended verbatim to the loader selection. It is set from preferences whenever an
	 * adapter is built and from the account list result, and it is static so it outlives this
	 * instance.
	 */
	private static String mQuery;
	private SQLiteDatabase mDB;
	private OnContactsInteractionListener mOnContactSelectedListener;
	private SharedPreferences mPrefs;
	private ImageLoader mImageLoader;
	private MyImageLoadingListener mImageLoadingListener;
	private String mSearchTerm;
	private ContactsAdapter mAdapter;
	private SimpleDialog mDialog;
	private ListPopupWindow mPopup;
	
	/**
	 * mImagePath, mId and mPosition describe the contact last clicked; deleteItem uses them after
	 * the confirm dialog, and they are saved and restored with the instance state.
	 */
	private String mImagePath;
	private String mId;
	private int mPosition;
	
	/**
	 * isForced in onItemClick is true only when this is zero or more.
	 */
	private int mSelectedPosition = -1;	
	
	public ContactsListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		mContext = getActivity();
		// One writable handle from the DBHelper singleton, used by the UI thread and by both
		// AsyncTasks.
		mDB = DBHelper.getInstance(mContext).getWritableDatabase();
		
		mPrefs = peekPICsApp.getInstance().getPreferences();
		mMaxCount = mPrefs.getInt("max_count", 0);
		
		// Built here so that its constructor reloads mQuery from the selection_query preference on
		// every fragment creation.
		mAdapter = new ContactsAdapter(getActivity());
		
		// Keys match those written in onSaveInstanceState; the query key is present only when a
		// search was active.
		if (savedInstanceState != null) {
			mSearchTerm = savedInstanceState.getString("query");
			mId = savedInstanceState.getString("contact_id");
			mImagePath = savedInstanceState.getString("image/jpeg"); 
			mPosition = savedInstanceState.getInt("EXTRA_SELECTED");
		}
		
		mImageLoadingListener = new MyImageLoadingListener(mContext, false);
		// Registered so that max_count writes, including those made by this fragment's own tasks,
		// reach onSharedPreferenceChanged.
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mImageLoader = ImageUtils.getImageLoader(mContext);
		setListAdapter(mAdapter);

		changeFastScrollerOverlay(getListView());
		getListView().setOnItemClickListener(this);
		
		Bundle args = new Bundle();
		// The bundle carries the sort order, but onCreateLoader calls getSortOrder itself, which
		// is why later restarts can pass null args.
		args.putInt(SORT_ORDER, getSortOrder());
		getLoaderManager().initLoader(ContactsQuery.QUERY_ID, args, this);
	}

	@Override
	public void onResume() { 
		super.onResume();
		// Reloads when a max_count change arrived earlier. The flag stays 1 until UpdateContacts
		// sets it to 0 or the state is saved, so each resume restarts the loader until then.
		if (mUpdateFlag == 1) {
			getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		onAttachToContext(context);
	}

    /**
     * Backward-compatible version of {@link #onAttach(Context)} that delegates to
     * {@link #onAttachToContext(Context)}.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttachToContext(activity);
    }

	/**
	 * Extracted to a separate method in order to reduce code duplication since {@link
	 * #onAttach(Activity)} is deprecated but must exist for backwards compatibility.
	 */
	protected void onAttachToContext(Context context) {
		// Fails at attach time with a descriptive ClassCastException when the host lacks the
		// callback, since onItemClick calls it without checks.
		try {
			mOnContactSelectedListener = (OnContactsInteractionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnContactsInteractionListener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Resetting the shared flag here means a recreated fragment does not reload on its first
		// onResume merely because an earlier max_count change was pending.
		mUpdateFlag = -1;
		if (!TextUtils.isEmpty(mSearchTerm)) {
			outState.putString("query", mSearchTerm);    
		}	
		outState.putString("contact_id", mId);
		outState.putString("image/jpeg", mImagePath); 
		outState.putInt("EXTRA_SELECTED", mPosition);
		
		super.onSaveInstanceState(outState);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only max_count matters here. For example, a new contact makes LoadImagePreview write 5
		// while the flag is -1, so the flag becomes 1 and the next onResume reloads.
		// UpdateContacts sets the flag to 0 before its write, so that write does not schedule a
		// reload.
		if (key.equals("max_count")) {
			mMaxCount = sharedPreferences.getInt(key, 0);
			if (mMaxCount != 0 && mUpdateFlag != 0) 
				mUpdateFlag = 1;
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, final int position,
			long id) {

		// The adapter's cursor is moved to the clicked row; the lookup key and bindValues below
		// read from this row.
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);

		String lookupKey = cursor.getString(ContactsQuery.LOOKUP_KEY);

		ContactData localData = DBHelper.getContact(mDB, "lookup_key", lookupKey);
		// A contact whose row its preview task has not written yet gets it here, as in that task.
		if (localData == null) {
			DBHelper.addContact(mContext, mDB, lookupKey, bindValues(cursor));
			localData = DBHelper.getContact(mDB, "lookup_key", lookupKey);
		}
		final ContactData contactData = localData;
		
		// Kept for deleteItem, which runs later from the confirm dialog.
		mPosition = position;
		mId = contactData.mLocalId;
		mImagePath = contactData.mPicture;
		
		// True only when mSelectedPosition is zero or more.
		final boolean isForced = mSelectedPosition >= 0 ? true : false;
		// Copied into an ArrayList because the callback signature takes that type.
		final ArrayList<String> numbers = new ArrayList<String>(Function.getNumberList(mContext, lookupKey));

		// A stored picture path first shows a change/remove dialog; without one, the selection
		// goes straight to the host.
		if (mImagePath != null) {
			mDialog = new SimpleDialog(getActivity(), R.layout.settings_photo, new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.photo_add_change:
						mOnContactSelectedListener.onContactSelected(contactData, numbers, position, isForced);
						break;
					case R.id.photo_remove:
						// Request code 0 makes showAlert set this fragment as the dialog's target,
						// so onPositiveClicked can receive the confirmation.
						AlertDialogFragment dialog = AlertDialogFragment.showAlert(getFragmentManager(),
								R.string.action_delete_title, R.string.photo_delete_summary, R.string.choose_yes, true);
						showAlert(dialog, 0);
						break;
					}
					// Either button closes the photo dialog; for remove, showAlert has already
					// dismissed it and cleared mDialog, so this call then does nothing.
					dismissPendingDialogs();
				}
	
			}, null);
			mDialog.show();
		} else {
			mOnContactSelectedListener.onContactSelected(contactData, numbers, position, isForced);
		}
	}

	private void onSelectionCleared() {
		getListView().clearChoices();
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_list_menu, menu);

		// Set listener for Acount List
		MenuItem more = menu.findItem(R.id.menu_acount_list);
		// The account item uses a custom action view, so its clicks arrive here rather than in
		// onOptionsItemSelected; the popup lists one entry handled by mAccountItemClickListener.
		more.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Function.showListMenu(mContext, mPopup = new ListPopupWindow(mContext),
						getActivity().findViewById(R.id.menu_acount_list), mAccountItemClickListener, 
						new CharSequence[] { getResources().getString(R.string.activity_account_list) }, -1,
						(int) getResources().getDimension(R.dimen.sort_popup_width));
			}
		});
		
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String queryText) {
				// Don't care about this.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// An empty box counts as no filter, so clearing the text reloads the unfiltered
				// list once.
				String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
				// Don't do anything if the filter is empty
				if (mSearchTerm == null && newFilter == null) {
					return true;
				}
				// Don't do anything if the new filter is the same as the
				// current filter
				if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
					return true;
				}
				// Updates current filter to new filter
				mSearchTerm = newFilter;
				// Restarts the loader. This triggers onCreateLoader(), which
				// builds the selection from mSearchTerm.
				getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, ContactsListFragment.this);
				return true;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				// The hint includes the adapter's current count of deduplicated contacts, for
				// example 42 placed between the two strings.
				searchView.setQueryHint(getResources().getString(R.string.search_hint) + " "
						+ mAdapter.getCount() + " " + getResources().getString(R.string.search_hint_end));
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				// Clear the search filter.
				if (!TextUtils.isEmpty(mSearchTerm)) { 
                    onSelectionCleared();
                }
				mSearchTerm = null; 
				getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, ContactsListFragment.this);
				return true;
			}
		});

		// Lets the expanded search view take the full toolbar width instead of its default
		// maximum.
		searchView.setMaxWidth(Integer.MAX_VALUE);

		// Check if search was active before rotation.
		if (mSearchTerm != null) {
			// Copied before expanding, so setQuery restores the saved term even if the listeners
			// above change mSearchTerm during expansion.
			final String savedSearchTerm = mSearchTerm;
			// Restore search field.
			searchItem.expandActionView();
			searchView.setQuery(savedSearchTerm, false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sort:
			// The popup marks the stored sort order, 0 or 1, as current; the choice is handled by
			// mSortItemClickListener.
			Function.showListMenu(mContext, mPopup = new ListPopupWindow(mContext),
					getActivity().findViewById(R.id.menu_sort), mSortItemClickListener, 
					getResources().getStringArray(R.array.menu_order), getSortOrder(),
					(int) getResources().getDimension(R.dimen.sort_popup_width));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private AdapterView.OnItemClickListener mAccountItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Collapsing an open search triggers the collapse listener, which clears mSearchTerm
			// and reloads before the account list opens.
			Toolbar toolbar = ((MainActivity)getActivity()).mToolbar;
			if (toolbar.hasExpandedActionView()) {
				toolbar.collapseActionView();
			}
			// The returned selection clause is applied in onActivityResult.
			startActivityForResult(new Intent(getActivity(), AccountListActivity.class), REQUEST_ACCOUNT_LIST);
			mPopup.dismiss();
			mPopup = null;
		}
	};	
	
	// This is the Adapter being used to display the list's data.
	private class ContactsAdapter extends CursorAdapter implements SectionIndexer {
		private TextAppearanceSpan highlightTextSpan;
		/**
		 * Rebuilt on each swapCursor from mAlphabet, which the loading code fills with the first
		 * letter of each row's sort key in list order. LinkedHashSet drops repeats and keeps that
		 * order, so keys 'ann', 'bob', 'bea' give the sections 'AB'.
		 */
		private AlphabetIndexer mAlphabetIndexer;
		private LayoutInflater mInflater;
		private LinkedHashSet<String> mAlphabet;

		public ContactsAdapter(Context context) {
			super(context, null, 0);
			mInflater = LayoutInflater.from(context);
			// Set up the TextAppearanceSpan to highlight the search text.
			highlightTextSpan = new TextAppearanceSpan(getActivity(), R.style.searchTextHiglight);
			mAlphabet = new LinkedHashSet<String>();
			
			// Reloads the static mQuery from preferences, replacing any value set by an
			// account-list result.
			mQuery = getQuery();
		}

		/**
		 * Case-insensitive under the default locale. For example, name 'Maria' with term 'RI'
		 * gives 2; the method returns -1 when there is no active term or no match.
		 */
		private int indexOfSearchQuery(String displayName) {
			if (!TextUtils.isEmpty(mSearchTerm)) {
				return displayName.toLowerCase(Locale.getDefault()).indexOf(
						mSearchTerm.toLowerCase(Locale.getDefault()));
			}
			return -1;
		}
		
		/**
		 * Cached in each row view's tag so that bindView avoids findViewById.
		 */
		private class ViewHolder {
			TextView text1;
			ImageView icon;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			final View itemLayout =	mInflater.inflate(R.layout.contact_list_item, viewGroup, false);
			final ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) itemLayout.findViewById(android.R.id.icon);
			holder.text1 = (TextView) itemLayout.findViewById(android.R.id.text1);
			itemLayout.setTag(holder);
			return itemLayout;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();

			// Gets the display name for the given contact.
			final String displayName = cursor.getString(ContactsQuery.NAME);
			final int startIndex = indexOfSearchQuery(displayName);
			
			if (startIndex == -1) {
				// index is marked as "not found" (-1)
				holder.text1.setText(displayName);
			} else {
				// index is marked as "searchString found" so we set 2 different
				// colors
				final SpannableString highlightedName = new SpannableString(displayName);
				// Example: 'Maria' with term 'ri' spans characters 2 to 4, which is the 'ri'.
				highlightedName.setSpan(highlightTextSpan, startIndex, startIndex + mSearchTerm.length(), 0);
				holder.text1.setText(highlightedName);
			}

			// Skipped once the fragment is detached, because the task uses mContext, mDB and the
			// fragment's image loader.
			if (isAdded() && getActivity() != null) {
				new LoadImagePreview(holder.icon, bindValues(cursor)).execute();
			}

		}
 
		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// The indexer is built from the letters collected for this cursor, and then mAlphabet
			// is emptied for the next load, so callers must fill it before swapping.
			final StringBuilder builder = new StringBuilder();
			for (String value : mAlphabet) {
				builder.append(value);
			}
			mAlphabetIndexer = new AlphabetIndexer(newCursor, ContactsQuery.SORT_KEY, builder.toString());
			mAlphabet.clear();
			return super.swapCursor(newCursor);
		}

		@Override
		public int getCount() {
			// Reports zero before the first load or after a reset, when no cursor is attached.
			return getCursor() == null ? 0 : super.getCount();
		}

		@Override
		public Object[] getSections() {
			return mAlphabetIndexer.getSections();
		}

		@Override
		public int getPositionForSection(int i) {
			// Falls back to 0 while no cursor or indexer exists yet.
			return getCursor() == null || mAlphabetIndexer == null ? 0 : mAlphabetIndexer.getPositionForSection(i);
		}

		@Override
		public int getSectionForPosition(int i) {
			return getCursor() == null || mAlphabetIndexer == null ? 0 : mAlphabetIndexer.getSectionForPosition(i);
		}
	}

	// Inner class that has the phone numbers and contact IDs we need to query,
	// plus the indexes we need to get from the returned cursor.
	private interface ContactsQuery {
		final static int QUERY_ID = 1;
		
		/**
		 * Phone data rows come one per number, so a contact with several numbers appears several
		 * times; the loading code keeps the first row per contact_id.
		 */
		final static Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		/**
		 * Keeps only contacts with a phone number and a non-empty display name; the search clause
		 * and mQuery are appended after it.
		 */
		@SuppressLint("InlinedApi")
		final static String SELECTION = "has_phone_number = 1 AND display_name <> ''";
		
		/**
		 * Sort preference 0 uses sort_key with display_name, and 1 uses the _alt columns. Both
		 * projections put their columns at the same positions, so the index constants below serve
		 * both.
		 */
		@SuppressLint("InlinedApi")
		final static String SORT_ORDER = "sort_key COLLATE LOCALIZED";

		@SuppressLint("InlinedApi")
		final static String SORT_ORDER_ALTERNATIVE = "sort_key_alt COLLATE LOCALIZED";
		

		@SuppressLint("InlinedApi")
		final static String[] PROJECTION = { 
				 "_id", 
				 "contact_id",
				 "lookup", 
				 "version",
				 "display_name",
				 "photo_thumb_uri",
				 "photo_file_id",
				 "data1",
				 "data4",
				 "sort_key" };

		@SuppressLint("InlinedApi")
		final static String[] PROJECTION_ALTERNATIVE = { 
				"_id", 
				"contact_id",
				"lookup", 
				"version",
				"display_name_alt",
				"photo_thumb_uri",
				"photo_file_id",
				"data1",
				"data4",
				"sort_key_alt" };
	
		/**
		 * These are positions in either projection; NAME and SORT_KEY read the _alt columns when
		 * sort order 1 is active.
		 */
		final static int ID = 0;
		final static int CONTACT_ID = 1;
		final static int LOOKUP_KEY = 2;
		final static int VERSION = 3;
		final static int NAME = 4;
		final static int PHOTO_THUMBNAIL_URI = 5;
		final static int PHOTO_FILE_ID = 6;
		final static int NUMBER = 7;
		final static int NORMALIZED_NUMBER = 8;
		final static int SORT_KEY = 9;
	}

	/**
	 * A callback interface that all Activities that use this fragment must implement. It delivers
	 * the data of the contact selected in the list.
	 */
	public interface OnContactsInteractionListener {
		/**
		 * Called when a Contact is selected from the list.
		 * 
		 * @param contactData
		 *            The stored data of the selected contact.
		 * @param numbers
		 *            The phone numbers of the contact.
		 * @param position
		 *            The position of the contact in the list.
		 * @param isForced
		 *            Whether a selection was already active.
		 */
		public void onContactSelected(ContactData contactData, ArrayList<String> numbers, int position, boolean isForced);
	}

	@Override
	public void onPositiveClicked(DialogInterface dialog, int requestCode) {

		// The only alert this fragment targets is the remove-photo confirmation, so requestCode is
		// not checked.
		deleteItem();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getListView().performItemClick(getListView().getAdapter().getView(mSelectedPosition, null, null),
					mSelectedPosition, getListView().getItemIdAtPosition(mSelectedPosition));
			mDialog.dismiss();
			mDialog = null;
		}
	};	
	
	/**
	 * Resolves a row's image off the UI thread from the local Contacts table and hands the result
	 * to the image loader on the UI thread.
	 */
	private class LoadImagePreview extends AsyncTask<Void, Void, String> {
		private ImageView mPreview;
		private ContentValues mCV;

		public LoadImagePreview(ImageView preview, ContentValues cv) {
			mPreview = preview;
			mCV = cv;
		}

		@Override
		protected String doInBackground(Void... params) {
			String imagePath = null;
			String lookupKey = mCV.getAsString("lookup_key");
			// Returns null, and the loader shows its default image, when the database has been
			// closed.
			if (mDB.isOpen()) {
				ContactData contactData = DBHelper.getContact(mDB, "lookup_key", lookupKey);
				if (contactData == null) {
					// On the first sight of a contact, its row is inserted and the in-memory data
					// is bound from the same values. max_count grows by one only when
					// Function.getNewContactId returns non-null, and that write reaches
					// onSharedPreferenceChanged.
					DBHelper.addContact(mContext, mDB, lookupKey, mCV);
					contactData = ContactData.bindFromValues(mCV);
					
					int maxCount = mPrefs.getInt("max_count", 0);
					if (Function.getNewContactId(mContext, maxCount) != null) {
						writeMaxCount(maxCount + 1);
					}
				}
				
				boolean isDefaultPhoto = contactData.mIsDefaultPicture;
				String thumbnail = contactData.mThumbnail;
				// A default picture with a provider thumbnail has every '/photo' segment removed,
				// for example 'a/b/photo' becomes 'a/b'. A custom picture is a local path turned
				// into a file URI, and otherwise the path stays null.
				if (isDefaultPhoto && thumbnail != null) {
					imagePath = thumbnail.replace("/photo", "");
				} else if (!isDefaultPhoto && contactData.mPicture != null) {
					imagePath = "file:///" + contactData.mPicture;
				}
			}

			return imagePath;
		}

		@Override
		protected void onPostExecute(String imageUri) {
			if (mImageLoader != null) {
				mImageLoader.displayImage(imageUri, mPreview, mImageLoadingListener);
			}
		}
	}

	private void changeFastScrollerOverlay(AbsListView view) {

		// Runs before Lollipop only. It reaches private AbsListView fields by reflection to tint
		// the fast-scroll letter overlay with colorPrimary; any failure, such as a missing field,
		// is printed and the default overlay stays.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			try {
				Field mFastScrollerField = AbsListView.class.getDeclaredField("mFastScroller");
				mFastScrollerField.setAccessible(true);
				Object mFastScroller = mFastScrollerField.get(view);
				Field mOverlayDrawableField = mFastScrollerField.getType().getDeclaredField("mOverlayDrawable");
				mOverlayDrawableField.setAccessible(true);
				mOverlayDrawableField.set(mFastScroller, AppTheme.getTintDrawable(mContext, R.drawable.fastscroll_preview_bg,
								R.attr.colorPrimary));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// Helper method 
	private String getQuery() { 
		// The empty default means no extra clause is appended to the loader selection.
		return mPrefs.getString("selection_query","");
	}
	
	private int getSortOrder() {
		// 0 selects the primary sort and 1 the alternative; onCreateLoader and the sort popup both
		// read it.
		return mPrefs.getInt(SORT_ORDER, 0);
	}

	private void writeSortOrder(int sortOrder) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(SORT_ORDER, sortOrder);
		editor.commit();
	}
	
	/**
	 * Committed synchronously; through the registration in onCreate, the change also reaches
	 * onSharedPreferenceChanged.
	 */
	private void writeMaxCount(int maxCount) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("max_count", maxCount);
		editor.commit();
	}
	
	private void deleteItem() {
		// Resets the clicked contact's local row to the default photo, deletes the picture file,
		// then clears the visible row's icon. mId, mImagePath and mPosition come from the last
		// onItemClick or from restored state.
		ContentValues cv = new ContentValues();
		cv.put("default_photo", "1");
		cv.put("iconphoto", "0");
		cv.putNull("picture");
		mDB.update("Contacts", cv, "_id = ?", new String[] { mId });
		
		Function.removeFile(mContext, mImagePath, true);
		// The list view exists only while the fragment is added; a null URI makes the loader show
		// the listener's default image.
		if (isAdded()) {
			ImageView icon = (ImageView)MainActivity.getViewByPosition(mPosition, getListView()).findViewById(android.R.id.icon);
			mImageLoader.displayImage(null, icon, new MyImageLoadingListener(getActivity(), true));
		}
			
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results leave the current filter unchanged.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			case REQUEST_ACCOUNT_LIST:
				try {
					mQuery = data.getStringExtra("selection_query");
					getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	private AdapterView.OnItemClickListener mSortItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Clears the selected state of each row's text before marking the chosen one.
			ListView listView = (ListView)parent;
			for (int i = 0; i < listView.getAdapter().getCount(); i++) {
				TextView text = (TextView)listView.getChildAt(i).findViewById(android.R.id.text1);
				text.setSelected(false);
			}
			
			TextView text = (TextView)listView.getChildAt(position).findViewById(android.R.id.text1);
			text.setSelected(true);
			
			// The popup position is stored as the sort preference, which onCreateLoader reads
			// again on restart.
			writeSortOrder(position);
			getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, ContactsListFragment.this);
			mPopup.dismiss();
			mPopup = null;
		}
	};
	
	private ContentValues bindValues(Cursor cursor) {
		// These five keys serve as both insert and update values for the local Contacts row; name
		// holds display_name_alt when sort order 1 is active.
		ContentValues cv = new ContentValues();
		
		cv.put("lookup_key", cursor.getString(ContactsQuery.LOOKUP_KEY));
		cv.put("version", cursor.getString(ContactsQuery.VERSION));
		
		cv.put("thumbnail", cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_URI));
		cv.put("photo_file", cursor.getString(ContactsQuery.PHOTO_FILE_ID));
		
		
		cv.put("name", cursor.getString(ContactsQuery.NAME));

		return cv;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any other id returns null.
		CursorLoader cursorLoader = null;
		if (id == ContactsQuery.QUERY_ID) {
			String sortOrder = null;
			String[] projection = null;
			// A stored value other than 0 or 1 leaves both the projection and the sort order null.
			switch (getSortOrder()) {
			case 0:
				sortOrder = ContactsQuery.SORT_ORDER;
				projection = ContactsQuery.PROJECTION;
				break;
			case 1:
				sortOrder = ContactsQuery.SORT_ORDER_ALTERNATIVE;
				projection = ContactsQuery.PROJECTION_ALTERNATIVE;
				break;
			}

			String selection = null;
			String likeClause = null;
			String[] selectionArgs = null;
			// Example: term 'an' with an empty mQuery adds 'AND (display_name like ? OR
			// display_name_alt like ?)', with both arguments '%an%'. mQuery is concatenated
			// directly after, so a non-empty value must start with its own AND or OR.
			if (mSearchTerm == null) {
				selection = ContactsQuery.SELECTION + mQuery;
			} else {
				// The search term is passed as an argument, not as part of the SQL
				likeClause = " like ?";
				selection = ContactsQuery.SELECTION + " AND (display_name" + likeClause + " OR display_name_alt" + likeClause + ")" + mQuery;
				selectionArgs = new String[] { "%" + mSearchTerm + "%", "%" + mSearchTerm + "%" };
			}

			cursorLoader = new CursorLoader(getActivity(), ContactsQuery.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		}
		return cursorLoader;

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == ContactsQuery.QUERY_ID) {
			// Drops the adapter's reference while the loader's data is released.
			mAdapter.swapCursor(null);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == ContactsQuery.QUERY_ID && cursor != null) {
			// A zero max_count sends the result through UpdateContacts, which also rewrites the
			// local table; otherwise the rows are only deduplicated on the UI thread.
			boolean isUpdate = mMaxCount != 0 ? false : true;
			if (!isUpdate) {
				loadContacts(cursor);
			} else {
				new UpdateContacts(cursor).execute();
			}
		}
	}
	
	/**
	 * Background variant of loadContacts that also writes each contact to the local table, showing
	 * a progress view meanwhile.
	 */
	private class UpdateContacts extends AsyncTask<Void, Void, Cursor> {
		private Cursor mCursor;
		private boolean isError = false;
		private View progress;
		
		public UpdateContacts(Cursor cursor) {
			mCursor = cursor;
		}

		@Override
		protected void onPreExecute() {
			// Looked up on the UI thread here and hidden in onPostExecute.
			progress = getView().findViewById(R.id.progress);
			Function.showProgress(mContext, getView(), progress);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			MatrixCursor uniqueCursor = null;
			
			// The loader closes a cursor it has delivered once a newer result replaces it, so a
			// closed cursor aborts this run with an error.
			if (mCursor.isClosed()) {
				isError = true;
				return uniqueCursor;
			}
			
			final int colCount = mCursor.getColumnCount();
			// The second argument is only an initial row capacity.
			uniqueCursor = new MatrixCursor(mCursor.getColumnNames(), colCount);
			HashSet<String> contactIds = new HashSet<String> ();
			try {
				
				if (mCursor.moveToFirst()) {
					do {
						// The first row per contact_id wins, and later rows for the same contact
						// add nothing. Each kept row also adds its sort key's first letter to
						// mAlphabet, for example 'smith' adds 'S'.
						if (contactIds.add(mCursor.getString(ContactsQuery.CONTACT_ID))) {
							// Each contact is matched and written in its own transaction.
							mDB.beginTransaction();
							try {

								ContentValues cv = new ContentValues(bindValues(mCursor));
								// Local rows are matched by number, preferring the normalized form
								// and falling back to the raw one. A match is updated with the
								// current provider values; otherwise a new row is inserted.
								String number = mCursor.getString(ContactsQuery.NORMALIZED_NUMBER);
								if (number == null) 
									number = mCursor.getString(ContactsQuery.NUMBER);

								String id = DBHelper.getContactLocalIdByNumber(mDB, number);
								if (id != null) {
									mDB.update("Contacts", cv, "_id = ?", new String[] { id });
								} else {
									DBHelper.addContact(mContext, mDB, mCursor.getString(ContactsQuery.LOOKUP_KEY), cv);
								}
								mDB.setTransactionSuccessful();
							} finally {
								mDB.endTransaction();
							}
							// Create the new row
							final MatrixCursor.RowBuilder row = uniqueCursor.newRow();
							// For each column in the row...
							for (int i = 0; i < colCount; i++) {

								final String value = mCursor.getString(i);
								row.add(value);
								// Collect the first letter of the sort key for the indexer
								if (i == ContactsQuery.SORT_KEY)
									mAdapter.mAlphabet.add(value.toUpperCase(Locale.getDefault()).substring(0, 1));
							}
						}
					} while (mCursor.moveToNext());
				}
			
				// The flag goes to 0 before max_count is written, so the resulting preference
				// callback does not schedule another reload.
				mUpdateFlag = 0;
				writeMaxCount(Function.getMaxCount(mContext));
			} catch (Exception e) {
				e.printStackTrace(); 
				isError = true;
				uniqueCursor = null; 
			}
			
			return uniqueCursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			if (cursor != null) 
				mAdapter.swapCursor(cursor);
			if (!isError) 
				progress.setVisibility(View.GONE); 
		}
	}
	
	/**
	 * UI-thread copy loop without database writes. It keeps the first row per contact_id and
	 * gathers section letters into mAlphabet, then swaps; the swap must come last because
	 * swapCursor consumes and clears those letters.
	 */
	private void loadContacts(Cursor cursor) {
		final int colCount = cursor.getColumnCount();
		MatrixCursor uniqueCursor = new MatrixCursor(cursor.getColumnNames(), colCount);
		HashSet<String> contactIds = new HashSet<String>();
		
		if (cursor.moveToFirst()) {
			do {
				if (contactIds.add(cursor.getString(ContactsQuery.CONTACT_ID))) {
					// Create the new row
					final MatrixCursor.RowBuilder row = uniqueCursor.newRow();
					// For each column in the row...
					for (int i = 0; i < colCount; i++) {

						final String value = cursor.getString(i);
						row.add(value);
						// Collect the first letter of the sort key for the indexer
						if (i == ContactsQuery.SORT_KEY)
							mAdapter.mAlphabet.add(value.toUpperCase(Locale.getDefault()).substring(0, 1));
					}
				}
			} while (cursor.moveToNext());
		}
		mAdapter.swapCursor(uniqueCursor);
	}
	
	private void dismissPendingDialogs() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	private void showAlert(AlertDialogFragment dialog, int requestCode) {
		// Closes the photo dialog before the alert appears.
		dismissPendingDialogs();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// With -1 no target fragment is set, so a confirmation could not come back to
		// onPositiveClicked.
		if (requestCode != -1) {
			dialog.setTargetFragment(this, requestCode);
		}
		dialog.show(ft, null);
	}

}
