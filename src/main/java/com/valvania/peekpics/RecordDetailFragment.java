/*
 * Shows one contact's call recordings, read from the Records table through a loader and listed by
 * an inner cursor adapter, and lets the user select and delete them. mRecords holds one RecordData
 * per cursor row, in the cursor's order, so a list position, a cursor position and an mRecords
 * index all name the same recording. Row clicks open a recording in an audio player, or toggle its
 * checked flag while selection mode is on. The delete button asks for confirmation; a positive
 * answer removes the checked files and rows and restarts the loader. The contact id, name and
 * checked list survive recreation through the saved state.
 */
package com.valvania.peekpics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.helper.AlertDialogFragmentListener;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.MyCursorLoader;
import com.valvania.peekpics.helper.RecordData;
import com.valvania.peekpics.helper.SupportCAB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RecordDetailFragment
		extends ActionBarFragment
		implements AdapterView.OnItemClickListener, 
				   AlertDialogFragmentListener, 
				   LoaderManager.LoaderCallbacks<Cursor>  {
	/**
	 * Argument keys, reused as instance-state keys in onSaveInstanceState and onCreate.
	 */
	static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
	static final String EXTRA_CONTACT_NAME = "EXTRA_CONTACT_NAME";
    private ListPopupWindow mPopup;
	private RecordsAdapter mAdapter;
	private DBHelper mDBHelper;
	private SQLiteDatabase mDB;
	private AlertDialogFragment mAlert;
	/**
	 * Parallel to the adapter's cursor rows; bindView and onItemClick index it by cursor position.
	 */
	private ArrayList<RecordData> mRecords;
	private String mContactId;
	String mContactName;
	private Context mContext;
	/**
	 * Index 0 tints outgoing calls and index 1 tints the rest; see bindView.
	 */
	private List<Integer> mColors;
	
    public static RecordDetailFragment newInstance(String contactId, String contactName) {
        RecordDetailFragment fragment = new RecordDetailFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CONTACT_ID, contactId);
        args.putString(EXTRA_CONTACT_NAME, contactName);
		fragment.setArguments(args);
        return fragment;		
    }	
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mContext = getActivity();
    	mDBHelper = DBHelper.getInstance(mContext);
		mDB = mDBHelper.getWritableDatabase();
		mRecords = new ArrayList<RecordData>();
		mAdapter = new RecordsAdapter(getActivity());
		mColors = new ArrayList<Integer>();
		mColors.add(AppTheme.getThemeAttrColor(mContext, R.attr.colorSecondary));
		mColors.add(ContextCompat.getColor(mContext, R.color.green));		
		// On first creation, the values come from newInstance's arguments. On recreation, they
		// come from saved state, including the records with their checked flags.
		if (savedInstanceState == null) {
	        if (getArguments() != null) {
	        	mContactId = getArguments().getString(EXTRA_CONTACT_ID);
	        	mContactName = getArguments().getString(EXTRA_CONTACT_NAME);
	        }
		} else {
			mContactId = savedInstanceState.getString(EXTRA_CONTACT_ID);
			mContactName = savedInstanceState.getString(EXTRA_CONTACT_NAME);
			mRecords = savedInstanceState.getParcelableArrayList("EXTRA_RECORDS");
		}
    }
    
	/**
	 * Deletes only checked records: the file on disk, then its Records row matched by path. With 3
	 * records of which 3 are checked, deleteCount reaches 3, and the contact link is cleared as
	 * well.
	 */
	private void deleteRecords(){
		int deleteCount = 0;
		for (int i=0; i < mRecords.size(); i++) {
			if (mRecords.get(i).isChecked){
				File path = new File (mRecords.get(i).mPath);
        		// Only an existing regular file is removed, but the row is deleted either way, so
        		// a recording whose file is gone still leaves the list.
        		if (path.exists() && path.isFile())
        		path.delete();
        		mDB.delete("Records", "record = ?", new String[] {mRecords.get(i).mPath});
        		deleteCount++;
			}
		}
		// Every record was checked, so the contact's record_list_id is cleared. Column CONTACT_ID of
		// the current cursor is the contact "id", the same on every row.
		if (deleteCount == mRecords.size()) {
	   		ContentValues cv = new ContentValues();
	        cv.putNull("record_list_id");
			mDB.update("Contacts", cv, "_id = ?", new String[]{mAdapter.getCursor().getString(RecordsQuery.CONTACT_ID)});
		}
		// Clears the selection without a redraw, because restarting the loader clears and rebuilds
		// mRecords and rebinds every row.
		if (isAdded()){
			onUpdateViews(false);
			getLoaderManager().restartLoader(RecordsQuery.QUERY_ID, null, this);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.record_detail_fragment, container, false);
		// Older platforms get the drop shadow layout added into the inflated root.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			inflater.inflate(R.layout.drop_shadow, (ViewGroup)parent, true);
		mBottomControls = (FrameLayout) parent.findViewById(R.id.bottom_controls);
		mDelete = (Button) parent.findViewById(R.id.btn_delete);
		setEnabled(false);
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				if (mDelete.isEnabled()){
					// The dialog reports back through the target fragment set in showAlert with
					// request code 0, which leads to onPositiveClicked.
					mAlert = AlertDialogFragment.showAlert(getFragmentManager(), R.string.action_delete_title, R.string.record_delete_summary, R.string.choose_yes, true);
					showAlert(mAlert, 0);
				}
	        }
		});
		return parent;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mContactName);
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);
	    getLoaderManager().initLoader(RecordsQuery.QUERY_ID, null, this);
    }

	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Outside selection mode, a tap hands the file to any app that views audio; inside it, the
		// tap flips the flag at the same index and refreshes the checked state and the rows.
		if (!getActionState()){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			File file = new File(mRecords.get(position).mPath);
			intent.setDataAndType(Uri.fromFile(file), "audio/*");
			startActivity(intent);
		} else {
			mRecords.get(position).setChecked(!mRecords.get(position).isChecked());
			onUpdateCheckedState(mCab, RecordData.getCheckedArray(mRecords));
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setChecked(boolean isChecked){
		// Changes only the flags; callers redraw and update the checked state themselves.
		if (mRecords.size() > 0)
			for(int i=0; i<mRecords.size(); i++)				
				mRecords.get(i).setChecked(isChecked);
	}
	
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.record_detail_menu, menu);
		final MenuItem more = menu.findItem(R.id.menu_more);
	    more.getActionView().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens a one-entry popup anchored to the more item; picking the entry enters
				// selection mode via mRecordItemClickListener.
				Function.showListMenu(mContext, mPopup = new ListPopupWindow(mContext), getActivity().findViewById(R.id.menu_more), 
						mRecordItemClickListener, new CharSequence[]{getResources().getString(R.string.record_actions)}, -1, (int) getResources().getDimension(R.dimen.sort_popup_width));
			}
	    });
    }

	/**
	 * Any popup position starts selection mode; the refresh makes bindView show the checkboxes.
	 */
	private AdapterView.OnItemClickListener mRecordItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  	      showCAB();
  	      mAdapter.notifyDataSetChanged();
          mPopup.dismiss();
          mPopup = null;
   		}
    };	
	
	/**
	 * Leaves selection mode with every flag cleared; isNotify chooses whether the rows are redrawn
	 * here.
	 */
	@Override
	public void onUpdateViews(boolean isNotify){
		setChecked(false);
		onUpdateCheckedState(mCab, RecordData.getCheckedArray(mRecords));
		if (isNotify) mAdapter.notifyDataSetChanged();
		hideCAB();
	}
	
    class RecordsAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

    	public RecordsAdapter(Context context) {
			// Starts without a cursor; onLoadFinished swaps one in.
			super(context, null, 0);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            final View itemLayout = mInflater.inflate(R.layout.record_detail_item, viewGroup, false);
            final ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) itemLayout.findViewById(android.R.id.icon1);
            holder.text1 = (TextView) itemLayout.findViewById(android.R.id.text1);
            holder.text1.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            holder.text2 = (TextView) itemLayout.findViewById(android.R.id.text2);
            itemLayout.setTag(holder);
            // The listener finds its row through the tag that bindView sets, so one checkbox
            // serves whichever row the view is recycled for.
            holder.check = (CheckBox) itemLayout.findViewById(R.id.radio_account);
    	    holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      			@Override
      			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      				int position = (Integer) buttonView.getTag();
      				mRecords.get(position).setChecked(buttonView.isChecked());
      			}
      		});
            itemLayout.setTag(R.id.radio_account, holder.check);
            return itemLayout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            // The cursor position doubles as the mRecords index.
            final int position = cursor.getPosition();
            File file = new File(cursor.getString(RecordsQuery.RECORD));
            holder.text1.setText(file.getName());
            holder.text2.setText(Function.formatDateTime(getActivity(), cursor.getString(RecordsQuery.TIMESTAMP)));
            
            int imgID = 0;
            int color = 0;           	
            // A call type of exactly "Out" picks the out icon and mColors[0]; any other value
            // picks the in icon and the green color.
            if (cursor.getString(RecordsQuery.CALL_TYPE).equals("Out")) {
				imgID = R.drawable.out;
				color = mColors.get(0);
			} else {
				imgID = R.drawable.in;
				color = mColors.get(1);
			}
            
            holder.icon.setImageDrawable(ContextCompat.getDrawable(mContext, imgID));
    		// SRC_ATOP keeps the icon's shape and replaces its pixels with the call-type color.
    		holder.icon.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    		holder.text2.setTextColor(color);
            
     		holder.check.setVisibility(getActionState() ? View.VISIBLE : View.GONE);
     		// The tag must be set before setChecked, because setChecked can fire the listener,
     		// which must write to the row now bound, not to the view's previous row.
     		holder.check.setTag(position);
     		if (getActionState() && mRecords.size() > 0) holder.check.setChecked(mRecords.get(position).isChecked());           
        }

    	@Override
    	public Cursor swapCursor(Cursor newCursor) {
    		return super.swapCursor(newCursor);
    	}

        @Override
        public int getCount() {
            // Reports no rows until a cursor has been loaded.
            return getCursor() == null ? 0 : super.getCount();
        }
        
        private class ViewHolder {
            CheckBox check;            	
            ImageView icon;
            TextView text1;
            TextView text2;
        }
    }	
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(EXTRA_CONTACT_ID, mContactId);
		outState.putString(EXTRA_CONTACT_NAME, mContactName);
		outState.putParcelableArrayList("EXTRA_RECORDS", mRecords);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Posts a sticky event that says whether no records remain, and marks the hosting activity's
	 * result as OK.
	 */
	void postResult(){
		Intent intent = new Intent("ACTION_UPDATE_RECORDS");
		EventBus.getDefault().postSticky(new RecordsListFragment.RecordEvent(mRecords.size() == 0));
		getActivity().setResult(Activity.RESULT_OK, intent);
	}
	
	/**
	 * The column indices below follow the order of PROJECTION. SELECTION gets the contact id
	 * appended, so id 7 gives "id = 7".
	 */
	public interface RecordsQuery {
		int QUERY_ID = 1;
		@SuppressLint("InlinedApi")
		String SELECTION = "id = ";
		@SuppressLint("InlinedApi")
		String SORT_ORDER = "timestamp desc";
		@SuppressLint("InlinedApi")
		String[] PROJECTION = {"_id", "id", "record", "timestamp", "call_type"};
		
		int ID = 0;
		int CONTACT_ID = 1;
		int RECORD = 2;
		int TIMESTAMP = 3;
		int CALL_TYPE = 4;
		
		/**
		 * Names the same Records table that deleteRecords deletes from.
		 */
		String CONTENT_URI = "Records";
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		MyCursorLoader cursorLoader = null;
		if (id == RecordsQuery.QUERY_ID) {
			// Emptied so that onLoadFinished rebuilds the list from the new query.
			mRecords.clear();
			cursorLoader = new MyCursorLoader(getActivity(), mDB, RecordsQuery.CONTENT_URI, RecordsQuery.PROJECTION, RecordsQuery.SELECTION + mContactId, null, RecordsQuery.SORT_ORDER);
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == RecordsQuery.QUERY_ID) {
			// mRecords is refilled only when empty, so a list restored from saved state keeps its
			// checked flags.
			if (mRecords.size() == 0 && data.moveToFirst()){
				do {
					mRecords.add(new RecordData(data.getString(RecordsQuery.RECORD), null, -1));
				} while (data.moveToNext());
			}
			mAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == RecordsQuery.QUERY_ID) {
			// Drops the adapter's cursor so no rows are bound to a cursor that has been released.
			mAdapter.swapCursor(null);
		}
	}
	
	private void showAlert(AlertDialogFragment alert, int requestCode){
        FragmentTransaction fTrans = getFragmentManager().beginTransaction();
        // A request code of -1 shows the dialog with no target fragment, so no result comes back
        // here.
        if (requestCode != -1)
        	alert.setTargetFragment(this, requestCode);
        alert.show(fTrans, null);
    }

    @Override
    public void onPositiveClicked(DialogInterface dialog, int requestCode) {
        deleteRecords();
    }

    @Override
    public boolean onCabCreated(@NonNull SupportCAB cab, Menu menu, boolean showAnim) {
		// Syncs the new bar with the current checks; the animation runs only when the caller asks
		// for it.
		onUpdateCheckedState(cab, RecordData.getCheckedArray(mRecords));
		if (showAnim)
			showAnim(cab.getToolbar(), true);
		return true;
    }

	@Override
    public boolean onCabItemClicked(@NonNull MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.menu_select_check:
	        case R.id.menu_select_uncheck:
				// Both items share this branch; the item id picks select all or clear all.
				setChecked(item.getItemId() == R.id.menu_select_check);
				onUpdateCheckedState(mCab, RecordData.getCheckedArray(mRecords));
				mAdapter.notifyDataSetChanged();
	            break;
            default:
                // Other items are passed to the ordinary options handling, and its answer is
                // returned.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCabBackPressed() {
		// Back clears the selection, redraws the rows and leaves selection mode, and reports the
		// press as consumed.
		onUpdateViews(true);
		return true;
    }
}
