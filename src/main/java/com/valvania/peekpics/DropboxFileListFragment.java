/*
 * Lists the files in the Dropbox folder /Backups/ and lets the user pick one as the activity's
 * result. A ListFiles task fetches the folder off the main thread, keeps only file entries and
 * sorts them newest first, then builds the adapter on the main thread. Tapping a row sets
 * RESULT_OK with the chosen FileData and finishes the activity, while the activity calls
 * postResult(null) to cancel. Once an adapter exists the list is saved in the instance state, so
 * recreation shows it again without another network call.
 */
package com.valvania.peekpics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.valvania.peekpics.helper.Adapters.DropboxFilesAdapter;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.DividerDecoration;
import com.valvania.peekpics.helper.DropboxClient;
import com.valvania.peekpics.helper.FileData;
import com.valvania.peekpics.helper.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DropboxFileListFragment extends Fragment {

	private Context mContext;
	private DropboxFilesAdapter mAdapter;
	/**
	 * Filled by the background task and handed to the adapter afterwards; also the list saved
	 * under EXTRA_RECORDS.
	 */
	private ArrayList<FileData> mFiles;
	private RecyclerView mRecyclerView;
	private TextView vEmpty;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getActivity();
		mFiles = new ArrayList<FileData>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View parent = inflater.inflate(R.layout.files_fragment, container, false);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			inflater.inflate(R.layout.drop_shadow, (ViewGroup) parent, true);
		
		vEmpty = (TextView) parent.findViewById(R.id.empty);
		mRecyclerView = (RecyclerView) parent.findViewById(android.R.id.list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		mRecyclerView.addItemDecoration(new DividerDecoration(mContext, LinearLayoutManager.VERTICAL,
				AppTheme.getThemeAttrDrawableResource(mContext, R.attr.dividerDrawable)));
		
		return parent;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.backups_list_fragment_title);
        
		// A saved list is reused instead of listing the folder again. Without one, for example when
		// the listing had not finished, the folder is listed.
		if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_RECORDS")) {		
			mFiles = savedInstanceState.getParcelableArrayList("EXTRA_RECORDS");
			// getParcelableArrayList can return null, in which case no adapter is set and the list
			// stays blank.
			if (mFiles != null) setAdapter();	
		} else
			populate();	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps the fetched list across recreation so that rotation does not repeat the network
		// call. A list still being filled in the background (no adapter yet) is not kept.
		if (mAdapter != null) outState.putParcelableArrayList("EXTRA_RECORDS", mFiles);
		super.onSaveInstanceState(outState);
    }
	
	/**
	 * The empty message shows when there is no adapter yet or the adapter has no rows, and hides
	 * only when at least one file is listed.
	 */
	private void checkIfEmpty() {
    	int visibility = View.VISIBLE;
    	if (mAdapter != null) 
    		visibility = (mAdapter.getItemCount() > 0) ? View.GONE : View.VISIBLE;
    	vEmpty.setVisibility(visibility);
    }
	
	private void populate() {
		new ListFiles(DropboxClient.getClient(), "/Backups/").execute();
	}
	
	private class ListFiles extends AsyncTask<Void, Void, Void> {
		
		private final DbxClientV2 mDbxClient;
		private String mPath;
		private View progress = null;
		
		public ListFiles(DbxClientV2 dbxClient, String path) {
			mDbxClient = dbxClient;
			mPath = path;
		}
	    
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Runs on the main thread before the fetch, so the view can be touched here; the view
            // is kept so onPostExecute can hide it.
            progress = getView().findViewById(R.id.progress);
            Function.showProgress(mContext, getView(), progress);
        }
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
			    for (Metadata metadata : mDbxClient.files().listFolder(mPath).getEntries()) {
			        // Folders and other non-file entries are skipped, since only files can be
			        // picked.
			        if (!(metadata instanceof FileMetadata))
			            continue;
			        FileMetadata file = (FileMetadata)metadata;
			        mFiles.add(new FileData(file.getPathDisplay(), file.getName(), file.getClientModified(), file.getSize()));
			    }
			} catch (DbxException err) {
				// A failed listing is only logged; whatever was collected, possibly nothing, is
				// still sorted and shown, so the empty message can appear.
				err.printStackTrace();
			}
			
			// newest first
			Collections.sort(mFiles, new Comparator<FileData> () {
				@Override
				public int compare(FileData f1, FileData f2) {
					// For example, if f1 was modified later than f2, after() is true and -1 puts
					// f1 first; an earlier f1 keeps 1 and goes after f2.
					int result = 1;

					if (f1.mDate.after(f2.mDate))
						result = -1;
					else if (f1.mDate.equals(f2.mDate))
						result = 0;
					
					return result;
				}
			});
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		    
            // Back on the main thread, so the adapter is attached and the empty state checked only
            // after mFiles is complete.
            setAdapter();
            checkIfEmpty();
            progress.setVisibility(View.GONE);
		}
	}
	
	private void setAdapter() {
		mAdapter = new DropboxFilesAdapter(mFiles, new DropboxFilesAdapter.Callback() { 
			@Override
			public void onFileClicked(FileData file) {	
				postResult(file);
				getActivity().finish();
			}
		});

		mRecyclerView.setAdapter(mAdapter);
	}
	
	/**
	 * Only records the result; the caller decides when to finish. A null file gives
	 * RESULT_CANCELED with no extra.
	 */
	void postResult(FileData file) {
		Intent data = new Intent("ACTION_PICK_FILE");
		int result = Activity.RESULT_CANCELED;
		if (file != null) {
			result = Activity.RESULT_OK;
			data.putExtra("EXTRA_DATA", file);
		}
    	getActivity().setResult(result, data);
	}
}
