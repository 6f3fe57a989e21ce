/*
 * Backs up the app's preferences, database folder and pictures folder into one timestamped zip and
 * uploads it to Dropbox under /Backups/. Restoring downloads a chosen archive, unzips it over the
 * app folder and reapplies the saved preferences. Backup runs copySettings, then ZipManager.zip,
 * then the BackupData task. Restore runs the picker activity, then onActivityResult, then
 * RestoreData, then ZipManager.unzip, then restoreSettings. mZipManager and mAlert hold the zip or
 * unzip run in progress and are shared with the dialog cancel callback, while mDBPath anchors
 * every path used. The fragment also shows the linked account's name and picture and handles
 * logout.
 */
package com.valvania.peekpics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.valvania.peekpics.helper.AlertDialogFragmentListener;
import com.valvania.peekpics.helper.CallTheme;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.DropboxClient;
import com.valvania.peekpics.helper.DropboxImageLoadingListener;
import com.valvania.peekpics.helper.FileData;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.GetCurrentAccount;
import com.valvania.peekpics.helper.ImageUtils;
import com.valvania.peekpics.helper.OnLoginStateChangedListener;
import com.valvania.peekpics.helper.SysUtils;
import com.valvania.peekpics.helper.ZipManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host context must implement OnLoginStateChangedListener; onAttachToContext throws
 * ClassCastException otherwise.
 */
public class DataManagementFragment extends Fragment implements AlertDialogFragmentListener {
	private Context mContext;
	private SharedPreferences mPrefs;
	private String mDBPath;
	/**
	 * Set when a backup starts; it names the zip file and is stored as backup_date only after the
	 * upload succeeds.
	 */
	private String mTimeStamp;
	private String mBackupDate;
	private ImageLoader mImageLoader;
	/**
	 * Progress dialog of the current zip or unzip run; onProgress reads its dialog, and it is
	 * nulled when the run completes.
	 */
	private AlertDialogFragment mAlert;
	private ZipManager mZipManager;
	private OnLoginStateChangedListener mOnLoginListener;

	/**
	 * Request code for the backup picker; onActivityResult only acts on this code.
	 */
	private static final int PICK_FILE = 1;

	/**
	 * The only class names openSettingsStream will resolve; any other class in the stream raises
	 * InvalidClassException. Number is listed because the boxed numeric classes carry it as their
	 * serialized superclass.
	 */
	private static final List<String> SETTINGS_CLASSES = Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String",
			"java.lang.Boolean", "java.lang.Integer", "java.lang.Long",
			"java.lang.Float", "java.lang.Number");
	
	private ImageView mUserPic;
	private TextView vUserName;
	private TextView vBackupDate;
	private Button mBackup;
	private Button mRestore;
	private Button mLogout;
	

	/**
	 * The path is kept in the arguments so onActivityCreated can read it when there is no saved
	 * state.
	 */
	public static DataManagementFragment newInstance(String dbPath) {
		DataManagementFragment fragment = new DataManagementFragment();
		Bundle args = new Bundle();
		args.putString("db_path", dbPath);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// Preferences come from the application-wide instance, so restoring them affects the whole
		// app.
		mPrefs = peekPICsApp.getInstance().getPreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.data_management_fragment, container,
				false);
		// Below Lollipop a drop shadow layout is added into the root view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) inflater.inflate(R.layout.drop_shadow, (ViewGroup) v, true);
		
		mImageLoader = ImageUtils.getImageLoader(mContext);
		
		mUserPic = (ImageView) v.findViewById(R.id.user_pic);
		vUserName = (TextView) v.findViewById(R.id.user_name);
		
		mBackup = (Button) v.findViewById(R.id.backup);
		mBackup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Copy both database and pictures
				File settings = copySettings();
				File db = new File(mDBPath);
				File dbfolder = db.getParentFile();
				// The pictures folder sits beside the database folder, e.g. parent
				// "/sdcard/App/Database" gives "/sdcard/App/Pictures"; replace changes every
				// "Database" in the path.
				File pictures = new File(db.getParent().replace("Database", "Pictures"));
				File[] files = {settings, dbfolder, pictures};
				
				mTimeStamp = Function.getTimeStamp();
				// Any character that is not a letter, digit or underscore becomes an underscore,
				// so "a b:c" becomes "a_b_c" and the name is usable as a file name.
				String formattedTimeStamp = mTimeStamp.replaceAll("[^\\p{L}\\p{N}\\_]", "_");
				final File file = new File(getRootDir() + "/" + formattedTimeStamp + ".zip");
				
				mZipManager = new ZipManager(mContext);
				mZipManager.setOnZipListener(new ZipManager.OnZipListener() {
					
					@Override
					public void onStart() {
						mAlert = AlertDialogFragment.showAlert(getFragmentManager(), R.layout.dialog_progress, null, 
								R.string.data_backup_do_backup, null, R.string.choose_cancel, false);
						// Request code 0 makes the dialog's cancel button reach cancelZip through
						// onPositiveClicked.
						showAlert(mAlert, 0);
					}
					
					@Override
					public void onProgress(int percent) {
						ProgressBar progressBar = (ProgressBar) mAlert.getDialog().findViewById(android.R.id.progress);
						progressBar.setProgress(percent);
					}
					
					@Override
					public void onCompleted(boolean isSuccessful) {
						mAlert.dismiss();
						mAlert = null;
						mZipManager = null;
						
						if (isSuccessful) {
							// Only a successful zip is uploaded; BackupData deletes the local zip
							// when it finishes.
							new BackupData(DropboxClient.getClient(), "/Backups/", file).execute();
						}
					}
				});
				
				mZipManager.zip(files, file);
			}
		});
		
		mRestore = (Button) v.findViewById(R.id.restore);
		mRestore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, DropboxFileListActivity.class);
				// The picked archive comes back as a FileData extra named EXTRA_DATA and is
				// handled in onActivityResult.
				startActivityForResult(intent, PICK_FILE);
				
			}
		});
		
		mLogout = (Button) v.findViewById(R.id.logout);
		mLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logout();
			}
		});
		
		vBackupDate = (TextView) v.findViewById(android.R.id.text2);
		
		loadData();
		
		return v;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.data_backup_fragment_title);

		if (savedInstanceState == null) {
			// mDBPath is only set here, after onCreateView, so the button handlers and tasks that
			// use it run later.
			mDBPath = getArguments().getString("db_path");
		} else {
			mDBPath = savedInstanceState.getString("db_path");
		}
		
		getBackupDate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so a recreated fragment gets the same path without its arguments.
		outState.putString("db_path", mDBPath);
		super.onSaveInstanceState(outState);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Both onAttach overloads route to onAttachToContext, so the listener is set whichever one
		// the platform calls.
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    onAttachToContext(activity);
	}

	protected void onAttachToContext(Context context)  {
	    try {
	    	mOnLoginListener = (OnLoginStateChangedListener) context;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(context.toString() + " must implement OnLoginListener");
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled results and results without data are ignored, as is any request code other
		// than PICK_FILE.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			case PICK_FILE:
				try {
					FileData file = data.getParcelableExtra("EXTRA_DATA");
					// Errors while reading the extra or starting the task are only printed; no
					// message reaches the user.
					new RestoreData(DropboxClient.getClient(), file).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	private void showAlert(AlertDialogFragment dialog, int requestCode) {
		// -1 leaves the dialog without a target fragment; any other value becomes the request code
		// that identifies the dialog to onPositiveClicked.
		if (requestCode != -1) dialog.setTargetFragment(this, requestCode);
		dialog.show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * With a cached user name the stored name and picture are shown without a network call;
	 * otherwise the account is fetched once and its display name cached.
	 */
	private void loadData() {
		String userName = mPrefs.getString("dropbox_user_name", null);
		String userPic = mPrefs.getString("dropbox_user_pic", null);
    	
    	if (userName == null) {
    		new GetCurrentAccount(DropboxClient.getClient(), new GetCurrentAccount.Callback() {

    			@Override
    			public void onComplete(FullAccount result) {
    				if (result != null) {
    					String imgUrl = result.getProfilePhotoUrl();
    					
    					// Asks for the larger profile photo, e.g. a URL containing "128x128"
    					// becomes one with "256x256".
    					if (imgUrl != null) imgUrl = imgUrl.replace("128x128", "256x256");
    					
    					// The account request finishes asynchronously, so a fragment that was
    					// detached or hidden meanwhile must not touch its views.
    					if (getActivity() == null || !isAdded() || !isVisible()) {
    						return;
    					}
    					
    					mImageLoader.displayImage(imgUrl, mUserPic, new DropboxImageLoadingListener(mContext, true));
    					
    					String displayName = result.getName().getDisplayName();
    					SharedPreferences.Editor edit = mPrefs.edit();
    					edit.putString("dropbox_user_name", displayName);
    					edit.commit();
    					
    					vUserName.setText(displayName);
    				}
    			}

    			@Override
    			public void onError(Exception e) {
    				showToast("Failed to get account details");
    			}
    		}).execute();
    	} else {
    		vUserName.setText(userName);
    		mImageLoader.displayImage(userPic, mUserPic, new DropboxImageLoadingListener(mContext, false));
    	}
    }
	
	/**
	 * Clears the stored access secret and user name and removes the cached profile picture file,
	 * then tells the host that the user is logged out.
	 */
	private void logout() {
    	SharedPreferences.Editor edit = mPrefs.edit();
     	edit.putString("ACCESS_SECRET", null);
     	edit.putString("dropbox_user_name", null);
     	
     	String fileString = mPrefs.getString("dropbox_user_pic", null);
     	if (fileString != null) {
     		String filePath = fileString.replace("file:///", "");
     		File file = new File(filePath);
     		if (file.exists()) file.delete();
     		edit.putString("dropbox_user_pic", null);
     	}
     	
     	edit.commit();
     	
     	mOnLoginListener.onLoginStateChanged(false);
    }
	
	private void getBackupDate() {
		// Without a stored date the "no date" text is shown; setBackupDate shows the raw string
		// whenever formatting returns null.
		mBackupDate = mPrefs.getString("backup_date", getResources().getString(R.string.data_backup_no_date));
		setBackupDate(mBackupDate);
	}
	
	private void setBackupDate(String dateTimeString) {
		String formatDateTime = Function.formatDateTime(mContext, dateTimeString);
		String date = formatDateTime != null ? formatDateTime:dateTimeString;
		vBackupDate.setText(date);
	}
	
	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Writes the whole preference map into the cache dir as one serialized object. Returns null
	 * when it could not be written.
	 */
	private File copySettings() {
		// The settings file lives in the cache directory and is zipped alongside the database and
		// pictures folders.
		File cache = new File(mContext.getCacheDir() + File.separator);
		if (!cache.exists()) cache.mkdirs();
		File file = new File(cache, "settings.peekpics");
		
		ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(file));
            // getAll returns every preference, so the file holds the full key-to-value map in one
            // object.
            output.writeObject(mPrefs.getAll());
            output.flush();
            return file;
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch(IOException ex){
            ex.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		return null;
	}
	
	/**
	 * The settings file is expected beside the archive, in the same folder.
	 */
	private boolean restoreSettings(String archivePath) {
		File archive = new File(archivePath);
		File file = new File(archive.getParent() + "/settings.peekpics");
		
		ObjectInputStream input = null;
		try {
			input = openSettingsStream(file);
			
			// The editor is cleared first, but nothing is committed unless the whole file is read,
			// so a failed restore leaves the current preferences as they were.
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.clear();
			
			Map<String, ?> all = (Map<String, ?>) input.readObject();
			// From Marshmallow on, the incoming and outgoing preferences are restored only if both
			// the overlay and battery-optimization permissions are held right now.
			boolean permissionsGranted = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!SysUtils.canDrawOverlays(mContext) || !SysUtils.canIgnoreBattery(mContext)) permissionsGranted = false;
			}
			
			for (Map.Entry<String, ?> obj : all.entrySet()) {
				Object v = obj.getValue();
				String pref = obj.getKey();
				boolean valid = true;
				if (pref.equals("incoming") || pref.equals("outgoing")) {
					valid = permissionsGranted;
				}
				
				// A saved theme is kept only if CallTheme knows it and its package (app package
				// name plus mPackName) is installed; otherwise the key is dropped.
				if (pref.equals("my_theme_id")) {
					CallTheme myTheme = CallTheme.getTheme(((String) v).toString());
					if (myTheme != null) {
						if (!isThemeInstalled(mContext.getPackageName() + myTheme.mPackName)) {
							valid = false;
						}
					} else {
						valid = false;
					}
				}
				
				// Values of any type not tested here are silently skipped.
				if (valid) {
					if (v instanceof Boolean) 
						edit.putBoolean(pref, (Boolean) v);
					else if (v instanceof Set) 
						edit.putStringSet(pref, (Set<String>) v);
					else if (v instanceof Float)
						edit.putFloat(pref, (Float) v); 
					else if (v instanceof Integer)
						edit.putInt(pref, (Integer) v);
					else if (v instanceof Long)
						edit.putLong(pref, (Long) v);
					else if (v instanceof String)
						edit.putString(pref, ((String) v));
				}
			}
			
			// max_count is reset to 0, and backup_date is removed because putString with null
			// removes the key, so the restored device shows no backup date.
			edit.putInt("max_count", 0);
			edit.putString("backup_date", null);
			edit.commit();
			return true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
        } catch(ClassNotFoundException ex){
            ex.printStackTrace();
        } catch(IOException ex){
            ex.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                // The extracted settings file is deleted whether or not the restore succeeded.
                file.delete();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
		file.delete();
		return false;
	}
	
	private ObjectInputStream openSettingsStream(File file) throws IOException {
		return new ObjectInputStream(new FileInputStream(file)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Every class descriptor in the stream, superclasses included, passes through this
				// check before it is loaded.
				if (!SETTINGS_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * Scans every installed application for an exact package name match.
	 */
	private boolean isThemeInstalled(String packName) {
		PackageManager pm = mContext.getPackageManager();
		boolean isInstalled = false;
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
        	if (packageInfo.packageName.equals(packName)) {
                isInstalled = true;
                break;
            }
        }
        return isInstalled;
	}
	
	private String getRootDir() {
		String app_name = getResources().getString(R.string.app_name);
		// Keeps mDBPath up to the end of the first occurrence of the app name, e.g. app name "App"
		// and "/sdcard/App/Database/x.db" give "/sdcard/App".
		return mDBPath.substring(0,mDBPath.indexOf(app_name) + app_name.length());
	}
	
	/**
	 * Uploads the backup zip and, on success, records its timestamp as the last backup date. The
	 * constructor shows the progress dialog, so it must be created on the UI thread.
	 */
	private class BackupData extends AsyncTask<Void, Long, Boolean> {
		private String mMsg;
		private DbxClientV2 mDbxClient;
		private String mPath;
		private File mFile;
		private AlertDialogFragment mDialog;
		
		public BackupData(DbxClientV2 dbxClient, String dropboxPath, File file) {
			mDbxClient = dbxClient;
			mPath = dropboxPath;
			mFile = file;
			
			mDialog = AlertDialogFragment.showAlert(getFragmentManager(), R.layout.dialog_progress, file.getName(), 
					R.string.progress_uploading, null, 0, false);
			showAlert(mDialog, -1);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String filepath = mPath + mFile.getName();
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(mFile);
				// OVERWRITE replaces a remote file of the same name, so two backups with the same
				// formatted timestamp keep only the later one.
				mDbxClient.files().uploadBuilder(filepath).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				mMsg = getResources().getString(R.string.alert_upload_canceled);
			} catch (DbxException e) {
				e.printStackTrace();
				mMsg = getResources().getString(R.string.alert_network_error);
			} finally {
				try {
					if (inputStream != null) inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// A failed upload returns false with mMsg already set to the matching error text.
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			mDialog.dismiss();
			
			// A successful upload replaces mMsg with the completion text, stores mTimeStamp as
			// backup_date and shows it.
			if (result) {
				mMsg = getResources().getString(R.string.data_backup_completed);
				
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putString("backup_date", mTimeStamp);
				edit.commit();
				
				setBackupDate(mTimeStamp);
			}
			
			showToast(mMsg);
			// The local zip is removed after every upload attempt, successful or not.
			if (mFile.exists()) mFile.delete();
		}

		
	}
	
	/**
	 * Downloads the chosen archive into the root folder, then unzips it and restores the settings.
	 * Returns the local path, or null with mMsg set.
	 */
	private class RestoreData extends AsyncTask<Void, Long, String> {
		private String mMsg;
		private DbxClientV2 mDbxClient;
		private FileData mDropboxFile;
		private File mFile;
		private AlertDialogFragment mDialog;
		
		public RestoreData(DbxClientV2 dbxClient, FileData dropboxFile) {
			mDbxClient = dbxClient;
			mDropboxFile = dropboxFile;
			
			mDialog = AlertDialogFragment.showAlert(getFragmentManager(), R.layout.dialog_progress, null, 
					R.string.progress_downloading, null, 0, false);
			showAlert(mDialog, -1);
		}

		@Override
		protected String doInBackground(Void... params) {
			FileOutputStream fos = null;
    		String rootdir = getRootDir();
    		// The local name is the remote path minus "/Backups/", e.g. "/Backups/a_b.zip" becomes
    		// rootdir/a_b.zip.
    		mFile = new File(rootdir, mDropboxFile.mPath.replace("/Backups/", ""));
            try {
				fos = new FileOutputStream(mFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				mMsg = getResources().getString(R.string.alert_file_not_found);
				return null;
			}
            try {
				mDbxClient.files().download(mDropboxFile.mPath).download(fos);
				return mFile.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
				mMsg = getResources().getString(R.string.alert_download_canceled);
			} catch (DbxException e) {
				e.printStackTrace();
				mMsg = getResources().getString(R.string.alert_network_error);
			} finally {
				try {
					// fos is non-null here because a failure to open it returned earlier.
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final String filePath) {
			mDialog.dismiss();
			// On failure any partial download is removed and the stored message is shown.
			if (filePath == null) {
				showToast(mMsg);
				if (mFile.exists()) mFile.delete();
			} else {
				mZipManager = new ZipManager(mContext);
				mZipManager.setOnUnzipListener(new ZipManager.OnUnzipListener() {
					
					@Override
					public void onStart() {
						mAlert = AlertDialogFragment.showAlert(getFragmentManager(), R.layout.dialog_progress, null, 
								R.string.data_backup_do_restore, null, R.string.choose_cancel, false);
						// Request code 1 makes the dialog's cancel button reach cancelUnZip
						// through onPositiveClicked.
						showAlert(mAlert, 1);
					}
					
					@Override
					public void onProgress(int percent) {
						ProgressBar progressBar = (ProgressBar) mAlert.getDialog().findViewById(android.R.id.progress);
						progressBar.setProgress(percent);
					}
					
					@Override
					public void onCompleted(boolean isSuccessful, String filePath) {
						mAlert.dismiss();
						mAlert = null;
						mZipManager = null;
						boolean isRestored = false;
						if (isSuccessful) {
							// The shared database helper is closed before the restored settings
							// are applied.
							DBHelper.getInstance(mContext).close();
							isRestored = restoreSettings(filePath);
							
							showToast(isRestored ? getResources().getString(R.string.data_restore_completed):
								getResources().getString(R.string.data_restore_completed_error));
						}
						// The host activity gets RESULT_OK only when unzipping and the settings
						// restore both succeeded.
						getActivity().setResult(isRestored ? Activity.RESULT_OK:Activity.RESULT_CANCELED);
					}
				});
				
				File databaseFile = new File(mDBPath);
				// The archive is extracted into the folder above Database, e.g.
				// "/sdcard/App/Database" gives "/sdcard/App", so its folders land where the backup
				// took them from.
				String ext_path = databaseFile.getParent().replace("/Database", "");
				mZipManager.unzip(filePath, ext_path);
			}
		}

		
	}

	@Override
	public void onPositiveClicked(DialogInterface dialog, int requestCode) {
		// Request code 0 comes from the backup dialog; any other code is treated as the restore
		// dialog.
		if (requestCode == 0) {
			mZipManager.cancelZip();
		} else {
			mZipManager.cancelUnZip();
		}
	}
}
