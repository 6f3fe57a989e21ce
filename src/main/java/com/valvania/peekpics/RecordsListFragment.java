/*
 * Shows the contacts that have records as a searchable, locally stored list and lets the user
 * check rows and delete their records. A loader queries the Contacts table through mDB, filtered
 * by mSearchTerm when one is set. onLoadFinished hands the cursor to ContactsAdapter and, when
 * mRecords is empty, fills mRecords with one RecordData per row, so checked flags line up with
 * list positions. Each bound row starts a LoadImagePreview task that reads the contact's picture
 * from the database for the image loader. In action mode a click toggles a row; the delete button
 * asks for confirmation, and a positive answer runs deleteRecords, which removes record files and
 * rows and then reloads the list.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.helper.AlertDialogFragmentListener;
import com.valvania.peekpics.helper.ContactData;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.ImageUtils;
import com.valvania.peekpics.helper.MyCursorLoader;
import com.valvania.peekpics.helper.MyImageLoadingListener;
import com.valvania.peekpics.helper.RecordData;
import com.valvania.peekpics.helper.SupportCAB;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * The host must implement OnRecordsInteractionListener, or onAttachToContext throws while the
 * fragment is being attached.
 */
public class RecordsListFragment extends ActionBarFragment implements AdapterView.OnItemClickListener, AlertDialogFragmentListener, LoaderManager.LoaderCallbacks<Cursor> {

    ContactsAdapter mAdapter;
    private Context mContext;
    private OnRecordsInteractionListener mOnRecordSelectedListener;
	private ListPopupWindow mPopup;
	private AlertDialogFragment mAlert;
    /**
     * null means no filter; onQueryTextChange turns empty text into null, so an empty string is
     * never stored here.
     */
    private String mSearchTerm; // Stores the current search query term
    private DBHelper mDBHelper;
    /**
     * Opened in onActivityCreated and shared by the loader, the preview tasks and deleteRecords,
     * so openDB has to run before any of them.
     */
    private SQLiteDatabase mDB;
    /**
     * Holds one entry per cursor row in cursor order, so index i carries the checked flag of list
     * position i. It is cleared in onCreateLoader and rebuilt in onLoadFinished.
     */
    private ArrayList<RecordData> mRecords;
    private MyImageLoadingListener mImageLoadingListener;
    private ImageLoader mImageLoader;
            
    @Override
    public void onResume() {
        super.onResume();

        // removeStickyEvent both returns and consumes the event, so a later resume without a new
        // post does not reload again.
        RecordEvent ev = EventBus.getDefault().removeStickyEvent(RecordEvent.class);
        
        // Better check that an event was actually posted before
        if(ev != null && ev.mHasRecord) {
	        restartLoader();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
		mContext = getActivity();
		// Created before the adapter is used because bindView and the checkbox listener index into
		// this list.
		mRecords = new ArrayList<RecordData>();
		mAdapter = new ContactsAdapter(mContext);
        mImageLoadingListener = new MyImageLoadingListener(mContext, false);
        // If there's a previous state, use it
        if (savedInstanceState != null) {
            mSearchTerm = savedInstanceState.getString("query");
            // A restored list can still be replaced, because onCreateLoader clears it whenever the
            // loader is created again.
            mRecords = savedInstanceState.getParcelableArrayList("EXTRA_RECORDS");
        }
    }
    	  

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        return inflater.inflate(R.layout.record_detail_fragment, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mDelete comes from the superclass; the listener checks isEnabled again before it opens
        // the confirmation dialog.
        mDelete.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if( mDelete.isEnabled() ) {
	        		   mAlert = AlertDialogFragment.showAlert(
	        					getFragmentManager(),
	        					R.string.action_delete_title, R.string.record_delete_all_summary,
	        					R.string.choose_yes, true);
	        		   
	        		   // Request code 0 makes this fragment the dialog's target, so the positive
	        		   // answer comes back to onPositiveClicked and runs deleteRecords.
	        		   showAlert(mAlert, 0);
	           }
    		}          	
        });

		mImageLoader = ImageUtils.getImageLoader(mContext);
        // Must come before initLoader, because onCreateLoader passes mDB to the loader.
        openDB();
        setListAdapter(mAdapter);
        // Removes the dividers and sets an 8dp-style side padding with no bottom padding, while
        // keeping the existing top padding.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        int padding = (int)getResources().getDimension(R.dimen.item_padding_8);
        getListView().setPadding(padding, getListView().getPaddingTop(), padding, 0);
        getListView().setOnItemClickListener(this);

        // initLoader reuses a live loader with this ID if one exists; otherwise it calls
        // onCreateLoader.
        getLoaderManager().initLoader(RecordsQuery.QUERY_ID, null, this);
    }
    

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads route through onAttachToContext; running it twice only assigns
        // the same listener again.
        onAttachToContext(context);
    }

    /*
     * Deprecated on API 23
     * Use onAttachToContext instead
     */
    @Deprecated
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttachToContext(activity);
    }

    /*
     * Called when the Fragment is attached to its parent Activity.
     * Here we ensure the parent Activity has implemented the callback interface that the Fragment expects
     */
    protected void onAttachToContext(Context context) {
        try {
        	// A host that does not implement the interface fails here at once, with a message that
        	// names it.
        	mOnRecordSelectedListener = (OnRecordsInteractionListener) context;
        } catch (ClassCastException e) {
            // The parent Activity does not implement the interface
            throw new ClassCastException(context.toString() + " must implement OnRecordsInteractionListener");
        }
    }
    

    /*
     * Called when one of the items in the List is selected
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	    // List positions match cursor rows, since the list has no header views.
	    Cursor cursor = mAdapter.getCursor();	
	    if( !getActionState() ) {
	    	// Move to the clicked row before reading its columns
	    	cursor.moveToPosition(position);
	    	// Outside action mode the host receives the row's _id and name as strings.
	    	mOnRecordSelectedListener.onRecordSelected(cursor.getString(RecordsQuery.ID), cursor.getString(RecordsQuery.NAME));
	    }
	    else {
	    	// In action mode a click flips the flag at the same index, which relies on mRecords
	    	// being aligned with the cursor.
	    	mRecords.get(position).setChecked(!mRecords.get(position).isChecked());
	    	// The checked array is rebuilt from mRecords each time, so the CAB state follows the
	    	// list.
	    	onUpdateCheckedState(mCab, RecordData.getCheckedArray(mRecords));
	    	// Forces bindView to run again so the checkboxes show the new flags.
	    	mAdapter.notifyDataSetChanged();
	    }
	}

	
	/**
	 * Looks up a contact's picture off the UI thread and returns a URI string, or null when there
	 * is none or the database is closed; onPostExecute passes that result to the image loader.
	 */
	private class LoadImagePreview extends AsyncTask<Void, Void, String> {
		  ImageView preview;
		  String contactId;
		  
	      public LoadImagePreview(ImageView iv, String id) {
	    	  preview = iv;
	    	  contactId = id;
          }
	    	  
	      protected void onPreExecute() { super.onPreExecute();}
		 
	      protected String doInBackground(Void... params) {
	    	  String show = null;
	    	  ContactData data = null;
			  String path = null;
			  // When the database is closed, show stays null and displayImage receives null.
			  if( mDB.isOpen() ) {
				  data = DBHelper.getContact(mDB, "_id", contactId);

				  // For a default picture the thumbnail path is used with every "/photo"
				  // occurrence removed, not only a trailing one.
				  if( data != null && data.mIsDefaultPicture ) {
					  path = data.mThumbnail;
					  if( path != null )
						  show = path.replace("/photo", "" );
				  }
				  else if( data != null && data.mPicture != null ) {
					  path = data.mPicture;
					  show = "file:///"+path;
				  }
			  }

		      return show;
		  }
		 
		  /**
		   * Runs on the UI thread, so the ImageView can be updated here.
		   */
		  protected void onPostExecute(String val) {
		    super.onPostExecute(val);
			if (mImageLoader != null)
	            mImageLoader.displayImage(val, preview, mImageLoadingListener);
		  }
	 }
	

	/**
	 * Starts with no cursor; onLoadFinished and onLoaderReset supply or clear it through
	 * swapCursor.
	 */
	class ContactsAdapter extends CursorAdapter {
		private LayoutInflater mInflater;
        private TextAppearanceSpan highlightTextSpan; // Style for span highlighting the search string

        /**
         * Holder item to store individual view fields
         * This speeds up list rendering by removing the need for constant view lookups
         */
        private class ViewHolder {
            TextView text1;
            ImageView icon;
            CheckBox check;
        }
        
		public ContactsAdapter(Context context) {
	        // Flags 0 register no content observer, so the list changes only when the loader is
	        // restarted.
	        super(context, null, 0);
	        mInflater = LayoutInflater.from(context);
	        highlightTextSpan = new TextAppearanceSpan(getActivity(), R.style.searchTextHiglight);
		}

        /**
         * Returns the start index of the search term in the name, or -1 if there is none
         */
		private int indexOfSearchQuery(String displayName) {
	        if (!TextUtils.isEmpty(mSearchTerm)) {
	            // The match ignores case using the default locale. For example, the name "Anna
	            // Lee" with the term "lee" returns 5.
	            return displayName.toLowerCase(Locale.getDefault()).indexOf(mSearchTerm.toLowerCase(Locale.getDefault()));
	        }
	        return -1;
	    }
		
		  @Override
		  public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

			  // Inflate layout
			  View itemLayout = mInflater.inflate(R.layout.record_list_item, viewGroup, false);

			  // Store views in the holder object
			  ViewHolder holder = new ViewHolder();
			  holder.icon = (ImageView)itemLayout.findViewById(android.R.id.icon);
			  holder.text1 = (TextView)itemLayout.findViewById(android.R.id.text1);
			  // The holder is the view's plain tag, and the checkbox is stored again under the
			  // R.id.radio_account key.
			  itemLayout.setTag(holder);
			  holder.check = (CheckBox)itemLayout.findViewById(R.id.radio_account);
			  holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				  @Override
			      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					  // The position tag is set in bindView before setChecked is called there, so
					  // a change fired by binding writes to the row being bound, not to a recycled
					  // one.
					  int position = (Integer) buttonView.getTag();
					  mRecords.get(position).setChecked(buttonView.isChecked());
			      }
			   });
			  itemLayout.setTag(R.id.radio_account, holder.check);
			  
			  
			  return itemLayout;
		  }
		  
		  @Override
		  public void bindView(View view, Context context, Cursor cursor) {
			  	int startIndex = -1;
			  	
		        ViewHolder holder = (ViewHolder) view.getTag();
			  	// The cursor has already been moved to this row, so its position is the list
			  	// position used to index mRecords.
			  	int position = cursor.getPosition();
	            final String displayName = cursor.getString(RecordsQuery.NAME);
	            startIndex = indexOfSearchQuery(displayName);
	            
	            if (startIndex == -1) {
	                holder.text1.setText(displayName);
	            } else {
	                final SpannableString highlightedName = new SpannableString(displayName);
	                // The span covers the term's length from the match. With startIndex 5 and the
	                // term "lee", characters 5 to 8 are highlighted.
	                highlightedName.setSpan(highlightTextSpan, startIndex, startIndex + mSearchTerm.length(), 0);
	                holder.text1.setText(highlightedName);
	            }

                // Checkboxes are shown only in action mode.
                holder.check.setVisibility( getActionState()?View.VISIBLE:View.GONE);
                holder.check.setTag(position);
		        // Skipped while mRecords is empty, for example before onLoadFinished has filled
		        // it.
		        if( getActionState() && mRecords.size() > 0 )
		        	holder.check.setChecked(mRecords.get(position).isChecked());

			    if(isAdded() && getActivity()!=null){
			    	// Each bind starts a new preview task, and only while the fragment is
			    	// attached.
			    	new LoadImagePreview(holder.icon, cursor.getString(RecordsQuery.ID)).execute();
				}
		  }

		  
		  @Override
		  public Cursor swapCursor(Cursor newCursor) {
			  return super.swapCursor(newCursor);
		  }
		  
		  
		  // Returns 0 while no cursor is set
		  @Override
		  public int getCount() {
			  // Besides the list itself, this count decides whether the overflow menu offers
			  // record actions and fills in the search hint.
			  return getCursor() == null ? 0 : super.getCount();
		  }
	}


    /**
     * QUERY_ID identifies the loader, CONTENT_URI is the table name given to MyCursorLoader, and
     * ID and NAME are indexes into PROJECTION, so they must follow its order.
     */
    @SuppressLint("InlinedApi")
	private interface RecordsQuery {
		// An identifier for the loader
		final static int QUERY_ID = 1;
        // The table to query
        final static String CONTENT_URI = "Contacts";
        // The selection for contacts that have records
        final static String SELECTION = "record_list_id not null";
        // The query sort order
        final static String SORT_ORDER = "name COLLATE LOCALIZED";
        // The query projection (columns to fetch)
        final static String[] PROJECTION = {
        	"_id",
        	"name",
        };

        // The column index for the _ID column
        final static int ID = 0;
        // The column index for the name column
        final static int NAME = 1;
    }

	/*
     * Defines an interface that the Activity hosting this Fragment must implement
     */
    public interface OnRecordsInteractionListener {
        /*
         * Called when a particular item is selected
         */
    	void onRecordSelected(String contactId, String name);
    }
    
	private void openDB() {
		mDBHelper = DBHelper.getInstance(mContext);
		// One writable handle serves both the reads and the deletes and updates in deleteRecords.
		mDB = mDBHelper.getWritableDatabase();
	}
	

	/**
	 * Sets every entry to the given state; the adapter is not told here, so callers call
	 * notifyDataSetChanged themselves.
	 */
	@Override
	public void setChecked(boolean checkedState) {
		if( mRecords.size() > 0 ) {
        	for(int i=0; i< mRecords.size(); ++i)
        		mRecords.get(i).setChecked(checkedState);
		}
	}

    private void onSelectionCleared() {
        getListView().clearChoices();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.record_list_menu, menu);
        // The action view's click shows a popup in place of a normal submenu.
        MenuItem more = menu.findItem(R.id.menu_more);
        more.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Offers the settings entry always, and the record-actions entry only when the
				// list has rows. The entries' order matches the position cases in
				// mMenuItemClickListener.
				Function.showListMenu(  
						mContext, 
						mPopup = new ListPopupWindow(mContext), 
						getActivity().findViewById(R.id.menu_more), 
						mMenuItemClickListener, 
						(mAdapter.getCount() > 0)? new CharSequence[] {
							getResources().getString(R.string.main_menu_actionbar_title),
							getResources().getString(R.string.record_actions)
						}:
						new CharSequence[] {
							getResources().getString(R.string.main_menu_actionbar_title)
					  	}, 
						-1, 
					  	(int)getResources().getDimension(R.dimen.sort_popup_width)); 
			}
        });	
       
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Assign searchable info from SearchableActivity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text becomes null, so clearing the box compares equal to "no filter".
                String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                // Don't do anything if the filter is empty
                if (mSearchTerm == null && newFilter == null) {
                    return true;
                }
                // Don't do anything if the new filter is the same as the current filter
                if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
                    return true;
                }
                // Updates current filter to new filter
                mSearchTerm = newFilter;
                // Restarts the loader. This triggers onCreateLoader(), which builds the selection from mSearchTerm.
                getLoaderManager().restartLoader(RecordsQuery.QUERY_ID, null, RecordsListFragment.this);
                // Returning true marks the change as handled, so SearchView takes no default
                // action.
                return true;
            }
        });
        
        
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
            	// The hint includes the current row count, for example "... 12 ...", between the
            	// two string resources.
            	searchView.setQueryHint(getResources().getString(R.string.search_hint)+" "+mAdapter.getCount()+" "+getResources().getString(R.string.search_hint_end));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
               // Clears all the selections when the search is collapsed  
                if (!TextUtils.isEmpty(mSearchTerm)) {
                    // List choices are cleared only if a search was active.
                    onSelectionCleared();
                }
                // Clearing the term and restarting the loader brings back the unfiltered list.
                mSearchTerm = null;
                getLoaderManager().restartLoader(
                        RecordsQuery.QUERY_ID, null,
                        RecordsListFragment.this);
                return true;
            }
        });
        
        

        // Lets the expanded search field use the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // Tries to restore the previous state of the action view
        if (mSearchTerm != null) {
            // Copied first because expanding the view can report empty text to onQueryTextChange,
            // which would set mSearchTerm to null before setQuery runs.
            final String savedSearchTerm = mSearchTerm;
            searchItem.expandActionView();
            searchView.setQuery(savedSearchTerm, false);
        }

    }

    @Override
    public void onUpdateViews(boolean isNotify) {
    	// Leaves action mode. It unchecks every entry, reports the empty selection to the CAB,
    	// redraws only when asked, then hides the CAB.
    	setChecked(false);
    	onUpdateCheckedState(mCab, RecordData.getCheckedArray(mRecords));
    	if(isNotify)
    		mAdapter.notifyDataSetChanged();
    	hideCAB();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(mSearchTerm)) {
            // Saves the current search string
            outState.putString("query", mSearchTerm);
        }
        // mRecords is saved even when empty, so the key is always present on restore.
        outState.putParcelableArrayList("EXTRA_RECORDS", mRecords);
    }
    
    
    void restartLoader() {
        getLoaderManager().restartLoader(RecordsQuery.QUERY_ID, null, this);
	}

    /**
     * For each checked entry, deletes the matching Records rows and their files, then clears the
     * contact's record_list_id so it drops out of the list.
     */
    private void deleteRecords() {
    	String table = "Records";
		String[] projection = {
		    "id",
		    "record"
		};
		String selection = "id = ?";
		for( int i=0; i<mRecords.size(); ++i ) {
			if( mRecords.get(i).isChecked ) {
				// The same mPath value serves as the key for Records.id and for Contacts._id.
				String id = mRecords.get(i).mPath;
				
				Cursor cursor = mDB.query(
					    table,   // The table to query
					    projection,             // The array of columns to return
					    selection,              // The columns for the WHERE clause
					    new String[]{id},          // The values for the WHERE clause
					    null,                   // don't group the rows
					    null,                   // don't filter by row groups
					    null               // The sort order
			    );

		    	while(cursor.moveToNext()) {
		 	    	// Delete file
		    		String path = cursor.getString( cursor.getColumnIndex("record") );
		    		File f = new File(path);
		    		// The file is removed only if it exists as a regular file, but the database
		    		// row is deleted in every case.
		    		if( f.exists() && f.isFile() )
		    			f.delete();
		    		// Deleting by the record path also removes any other row that stores the same
		    		// path.
		    		mDB.delete(table, "record = ?", new String[]{ path });
		    	}

		    	cursor.close();
		    	ContentValues updatedValues = new ContentValues();
		    	// A null record_list_id no longer matches the "record_list_id not null" selection,
		    	// so the contact leaves the list on the next load.
		    	updatedValues.putNull("record_list_id");
		    	mDB.update("Contacts", updatedValues, "_id = ?", new String[]{id});
			}
		}
		// The dialog callback can arrive after the fragment is detached; the loader manager is
		// only used while it is attached.
		if( isAdded() ) {
			// Passes false because the loader restart that follows rebinds every row anyway.
			onUpdateViews(false);
			getLoaderManager().restartLoader(RecordsQuery.QUERY_ID, null, this);
		}
    }
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        MyCursorLoader loader = null;
		if( id == RecordsQuery.QUERY_ID ) {
			// Emptying the list makes onLoadFinished rebuild it to match the new cursor.
			mRecords.clear();
		    // Builds the selection from the search string
			String filter = (mSearchTerm == null) ?
					"record_list_id not null" :
				"record_list_id not null AND name like ?";
			// The term is wrapped for a substring match. For example, "an" becomes "%an%", which
			// matches "Joan".
			String[] filterArgs = (mSearchTerm == null) ?
					null :
				new String[]{ "%" + mSearchTerm + "%" };
		    
		     loader = new MyCursorLoader(
		    		 		getActivity(),
		            		mDB,
							RecordsQuery.CONTENT_URI, 
							RecordsQuery.PROJECTION, 
	                        filter, 
	                        filterArgs, 
	                        RecordsQuery.SORT_ORDER);
		}
        // Any other ID returns null.
        return loader;
	}
	   
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // This swaps the new cursor into the adapter.
        if (loader.getId() == RecordsQuery.QUERY_ID) {
        	// Fills the list only when it is empty. A cursor delivered again without a new
        	// onCreateLoader keeps the existing checked flags.
        	if( mRecords.size() == 0 && data.moveToFirst() ) {
    		    do {
						// Each entry is built from the row's _id.
						mRecords.add(new RecordData(data.getString(RecordsQuery.ID), null, -1));
    		    } while( data.moveToNext() );
        	}
	        // The adapter's new cursor also changes getCount, which the menu and search hint read.
	        mAdapter.swapCursor(data);
        }
	}
	  
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        // When the loader is being reset, clear the cursor from the adapter.
        // This allows the cursor resources to be freed.
        if (loader.getId() == RecordsQuery.QUERY_ID) {
        	// After this getCount returns 0 until a new cursor arrives.
        	mAdapter.swapCursor(null);
        }
	}
	
    private void showAlert(AlertDialogFragment alert, int requestCode) {
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
    	// -1 shows the dialog without a target fragment, so no result comes back here.
    	if( requestCode != -1 )
    		alert.setTargetFragment(this, requestCode);
    	alert.show(ft, null);
    }
	/*
     * onPositiveClicked() callback
     */
	@Override
	public void onPositiveClicked(DialogInterface dialog, int requestCode) {
		// requestCode is ignored, because the delete dialog is the only one this fragment targets.
		deleteRecords();
	}
    
    //=============================================================================\\
    //======================================CAB====================================\\
    //=============================================================================\\
 
    /*
	 * Called by CAB after a list or menu item is selected. 選取
	 */
    @Override
	public boolean onCabItemClicked(@NonNull MenuItem item) {
		
		// Check and uncheck share one branch; the item ID decides the state. Any other item goes
		// to the superclass's onOptionsItemSelected.
		boolean success = true;
		switch (item.getItemId()) {
			case R.id.menu_select_uncheck:
			case R.id.menu_select_check:
				setChecked( item.getItemId() == R.id.menu_select_check );
            	onUpdateCheckedState(mCab, RecordData.getCheckedArray(mRecords));
            	// Redraws so the checkboxes show the new flags.
            	mAdapter.notifyDataSetChanged();	
	           	break;
	        	
			default:
	           success = super.onOptionsItemSelected(item);
	           break;
		}

		return success;
	}
	
	
	/*
	 *  按回上頁
	 */
	@Override
	public boolean onCabBackPressed() {
		// Back in action mode clears every check, redraws and hides the CAB, and reports the press
		// as handled.
		onUpdateViews(true);
        return true;
	}
	
	/*
	 * Called when CAB is  初始化 shown
	 */
	@Override
	public boolean onCabCreated(@NonNull SupportCAB cab, Menu menu, boolean showAnim) {
        // Shows the current selection as soon as the CAB appears.
        onUpdateCheckedState(cab, RecordData.getCheckedArray(mRecords)); 
          
        if( showAnim ) {
        	showAnim(cab.getToolbar(), true);
        }
           
        return true;
	}
	
    //=====================================interface=======================================
    private AdapterView.OnItemClickListener mMenuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions follow the popup's entry order: 0 opens settings, 1 enters action mode.
            switch( position ) {
            case 0:
            	startActivity(new Intent(getActivity(), RecordSettingsActivity.class));
            	break;
            case 1:
                showCAB();
            	// Redraws so bindView shows the checkboxes now that action mode is on.
            	mAdapter.notifyDataSetChanged();
                break;
            }    
            // The popup is dismissed and released for every position, handled or not.
            mPopup.dismiss();
            mPopup = null;
        }
    };

    /**
     * onResume consumes this as a sticky event and reloads the list when mHasRecord is true.
     */
    public static class RecordEvent {
        public final boolean mHasRecord;

        public RecordEvent(boolean hasRecord) {
            mHasRecord = hasRecord;
        }
    }

}
