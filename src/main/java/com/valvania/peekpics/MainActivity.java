/*
 * Runs the app's main screen: a ViewPager of fragments driven by a bottom TabLayout, with Settings
 * and Contacts pages first and then the add-on pages chosen in preferences. On Android M and
 * later, onCreate builds the views only once four runtime permissions are held; otherwise it asks
 * for them and onRequestPermissionsResult builds the views later. createViews finds or creates the
 * database path, turns the sorted add-on codes into the page count and bbMenu, and wires the
 * pager, tabs and title to stay in step. Child fragments report taps through the listener
 * interfaces, and onActivityResult writes the returned images back into preferences and into the
 * previews of pages looked up through the adapter.
 */
package com.valvania.peekpics;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvania.peekpics.helper.AlertDialogFragmentListener;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.Constant;
import com.valvania.peekpics.helper.ContactData;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.ImageUtils;
import com.valvania.peekpics.helper.MyImageLoadingListener;
import com.valvania.peekpics.helper.RecordData;
import com.valvania.peekpics.helper.SimpleDialog;
import com.valvania.peekpics.helper.SysUtils;
import com.valvania.peekpics.helper.Tips;
import com.valvania.peekpics.helper.FadeScalePageTransformer;
import com.valvania.peekpics.settings.PeekPicsPreference;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as the callback target for the settings, contacts and records fragments, and for the alert
 * dialogs shown on start errors.
 */
public class MainActivity extends ThemedActivity implements SettingsFragment.OnPreferenceSelectedListener,
										 ContactsListFragment.OnContactsInteractionListener,
										 RecordsListFragment.OnRecordsInteractionListener,
										 AlertDialogFragmentListener{
	/**
	 * Request codes that onActivityResult and onRequestPermissionsResult use to tell results
	 * apart; REQUEST_BACKUP comes from Constant instead.
	 */
	private static final int REQUEST_PERMISSIONS = 0;
    private static final int REQUEST_GALLERY = 1;
	private static final int REQUEST_CROP = 2;
	private static final int REQUEST_CONTACT_DETAIL = 3;
	private static final int REQUEST_RECORD_DETAIL = 4;
    private static final int BASE_PAGES = 2;  // Default: Settings + Contacts
	/**
	 * Database file path, shared statically; it is read from the "db_path" preference or created
	 * once and stored there.
	 */
	public static String DBPath;
	
	/**
	 * Position of the last tapped preference or contact row, kept so that onActivityResult can
	 * find the row whose preview needs updating.
	 */
	private int mItemSelected;
	/**
	 * BASE_PAGES plus the number of add-ons, fixed when the views are created.
	 */
	private int mPageCount;
	/**
	 * Preference key of the default picture being chosen ("default_no_photo" or
	 * "default_unknown"), carried from the gallery pick through cropping to the saved path.
	 */
	private String mContactName;
	/**
	 * Sorted add-on codes as strings; the entry at index i belongs to pager page i + BASE_PAGES.
	 */
	private ArrayList<String> mAddons;
	private ViewPager mPager;
	private MyPagerAdapter mPagerAdapter;
	/**
	 * One entry per page: mData is the action-bar title, mPath is the tab label and mId is the
	 * icon resource id.
	 */
	private ArrayList<RecordData> bbMenu;
	private TabLayout mTabLayout;
	private ImageLoader mImageLoader;
	private MyImageLoadingListener mImageLoadingListener;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without tabs (permission request pending, or database error) there is no page to select.
		if(intent != null && intent.getAction() != null && mTabLayout != null) {
			// The same string serves as the action and as the extra key that getCurrPage reads.
			if(intent.getAction().equals("EXTRA_START")) {
                setCurrPage(intent);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);

		// Below M, permissions are granted at install, so the views are built straight away.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check permissions.
            int phoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int contacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            int storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int audio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            boolean allGranted = (phoneState == PackageManager.PERMISSION_GRANTED &&
                contacts == PackageManager.PERMISSION_GRANTED &&
                storage == PackageManager.PERMISSION_GRANTED && audio == PackageManager.PERMISSION_GRANTED);

			// When any permission is missing, the views wait for onRequestPermissionsResult, which
			// calls createViews(null) once all four are granted.
			if(allGranted) {createViews(savedInstanceState); }
			else { requestMultiplePermissions(); }
        }
		else { createViews(savedInstanceState); }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving these values lets createViews skip the preference reads and database checks when
		// the activity is recreated.
		outState.putInt("EXTRA_COUNT", mPageCount);
		outState.putInt("EXTRA_SELECTED", mItemSelected);
		outState.putString("EXTRA_CONTACT_NAME", mContactName);
		outState.putStringArrayList("EXTRA_DATA", mAddons);
		outState.putParcelableArrayList("EXTRA_RECORDS", bbMenu);
		super.onSaveInstanceState(outState);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
		switch(item.getItemId()) {
			case android.R.id.home: {
				// Indexes from BASE_PAGES up are add-on pages; Up on them goes to onUpdateViews,
				// while on Settings or Contacts it closes the activity.
				int index = mPager.getCurrentItem();
                if(index > BASE_PAGES - 1) { onUpdateViews(index); }
                else { finish(); }
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		ViewPager pager = getPager();
		// The pager is null if createViews stopped early or never ran, so back falls through to
		// the default behaviour.
		if(pager == null) { super.onBackPressed(); }
		else {
			int index = pager.getCurrentItem();
            if((index > BASE_PAGES - 1)) { onUpdateViews(index); }
            else { super.onBackPressed(); }
		}
    }

    /**
     * Selecting the tab triggers onTabSelected, which moves the pager, so only the title has to be
     * set here.
     */
    private void setCurrPage(Intent intent) {
		int index = getCurrPage(intent);
        mTabLayout.getTabAt(index).select();
		setTitle(bbMenu.get(index).mData);
	}

	/**
	 * A missing extra or an unmatched code gives page 0 (Settings); for example START_CONTACTS
	 * gives page 1.
	 */
	private int getCurrPage(Intent intent) {
		int result = 0;
		int startCode = intent.getIntExtra("EXTRA_START", -1);
		if(startCode != -1) {
			switch(startCode) {
				case Constant.START_SETTINGS:
					result = 0;
					break;
				case Constant.START_CONTACTS:
					result = 1;
					break;
			}
		}
		return result;
	}
    
    private void onUpdateViews(int index) {
        // The page index minus BASE_PAGES gives the add-on code; for example, with mAddons
        // ["0","1"], page 3 reads "1" and is treated as the ringtone list.
        switch(Integer.parseInt(mAddons.get(index - BASE_PAGES))) {
            case 0: {
                // instantiateItem with a null container is used here to fetch the fragment the
                // adapter already holds for this page. When its getActionState is false the
                // activity finishes; otherwise the fragment gets onUpdateViews(true).
                RecordsListFragment records = (RecordsListFragment) mPagerAdapter.instantiateItem(null, index);
                if (!records.getActionState()) {
                    finish();
                }
                else {records.onUpdateViews(true);}
                break;
            }
            case 1: {
                RingtoneListFragment ringtones = (RingtoneListFragment) mPagerAdapter.instantiateItem(null, index);
                if (!ringtones.getActionState()) { finish(); }
                else {ringtones.onUpdateViews(true);}
                break;
            }
        }
    }

	private String getDBPath() {
		// Returns the path of the database URI from Function.createSaveUri, or null when no URI
		// could be made.
		Uri dbUri =  Function.createSaveUri(this, "Database", "ContactsPictures.db", "application/octet-stream");
		return (dbUri != null) ? dbUri.getPath() : null;
	}
	
    private void createViews(Bundle savedInstanceState) {
		// Fresh start: settings come from preferences; a recreated activity instead restores them
		// from the saved bundle in the else branch.
		if(savedInstanceState == null) {
			final SharedPreferences prefs = mApp.getPreferences();
			DBPath = prefs.getString("db_path", null);
			if(DBPath == null) {
                DBPath = getDBPath();
                // With no database path, an alert is shown and the method returns before the pager
                // and tabs exist; the alert's positive button finishes the activity.
                if(DBPath == null) {
					AlertDialogFragment dialog = AlertDialogFragment.showAlert(this.getSupportFragmentManager(), R.string.start_error_title, R.string.no_database_summary, R.string.choose_close, false);
					showAlert(dialog);
					return;
				}
				SharedPreferences.Editor editor = prefs.edit();
                editor.putString("db_path", DBPath);
                // commit writes synchronously, so the path is stored before anything else reads
                // it.
                editor.commit();
			}
			else {
				// A stored path is checked on every fresh start; a missing or unreadable file
				// stops startup with the same alert.
				File file = new File(DBPath);
				if(!file.exists() || !file.canRead()) {
                    AlertDialogFragment dialog = AlertDialogFragment.showAlert(this.getSupportFragmentManager(), R.string.start_error_title, R.string.no_database_summary, R.string.choose_close, false);
					showAlert(dialog);
					return;
				}
			}
			/*** Enable or disable the boot receiver */
			SysUtils.switchBootReceiver(getApplicationContext(), SysUtils.getReceiverState(mApp.getPreferences()));
			// When no "addons" preference exists, every entry value from the resource array is
			// used as the default set.
			Set<String> addons = prefs.getStringSet("addons", new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.addons_entry_values))));
			mAddons = new ArrayList<>(addons);
			// A Set has no fixed order, so sorting keeps page positions stable; for example
			// {"1","0"} becomes ["0","1"]. The sort compares strings, not numbers.
			Collections.sort(mAddons);		// Always keep the same sequence
			mPageCount = BASE_PAGES + mAddons.size();
			TypedArray menuIcons = getResources().obtainTypedArray(R.array.bottom_bar_icons);
			String[] menuTitles = getResources().getStringArray(R.array.bottom_bar_titles);
			bbMenu = new ArrayList<>();
			// Base pages use their own index into the icon and title arrays. Add-on code 0 maps to
			// entry 2 and code 1 to entry 3; for example, with mAddons ["1"], page 2 takes entry
			// 3.
			for(int i = 0; i < mPageCount; i++) {
				int index = i;
                if (i >= BASE_PAGES) {
                    switch (Integer.parseInt(mAddons.get(i - BASE_PAGES))) {
                        case 0:
                            index = 2;
                            break;
                        case 1:
                            index = 3;
                            break;
                    }
                }
				bbMenu.add(new RecordData(menuTitles[index], menuTitles[index], menuIcons.getResourceId(index, 0)));
			}
			// A TypedArray must be recycled once the resource ids have been read.
			menuIcons.recycle();
			// Tips are offered only on a fresh start, not after recreation.
			setupTips(prefs);
		}
		else {
			mPageCount = savedInstanceState.getInt("EXTRA_COUNT");
			mItemSelected = savedInstanceState.getInt("EXTRA_SELECTED");
			mContactName = savedInstanceState.getString("EXTRA_CONTACT_NAME");
			mAddons = savedInstanceState.getStringArrayList("EXTRA_DATA");
			bbMenu = savedInstanceState.getParcelableArrayList("EXTRA_RECORDS");
		}
		
		mImageLoader = ImageUtils.getImageLoader(this);
		mImageLoadingListener = new MyImageLoadingListener(this, true);
		/** Setup pager */
        mPager = (ViewPager) findViewById(R.id.pager);
		// The adapter keeps its own copy of the page count, so the number of pages is set here
		// once.
		mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), mPageCount);
        mPager.setAdapter(mPagerAdapter);
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

				@Override
				public void onPageSelected(int position) {
                    // Keeps the tab and the action-bar title in step when the user swipes between
                    // pages.
                    mTabLayout.getTabAt(position).select();
					setTitle(bbMenu.get(position).mData);
				}

				@Override
				public void onPageScrollStateChanged(int state) {}
			});
		mPager.setPageTransformer(true, new FadeScalePageTransformer());
		
		/** Setup bottom bar */
		mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
		// setupWithViewPager makes one tab per adapter page; the loop below then swaps each tab's
		// view for the custom icon-and-label layout.
		mTabLayout.setupWithViewPager(mPager);
		/** Setup custom tab */
        for(int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
			tab.setCustomView(setTabView(i));
		}
		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					mPager.setCurrentItem(tab.getPosition(), true);
					// The selected tab shows its label and the unselected tab hides its label,
					// both animated.
					animateBBTitle(tab, true, true);
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) { animateBBTitle(tab, false, true); }
				@Override
				public void onTabReselected(TabLayout.Tab tab) {}
			});
		/** 
		  * When the bar moves, re-apply the selected state
		  * and title visibility of every tab without animation
		  */
		mTabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// Only a change of the bar's top edge triggers the re-sync; other layout
					// changes are ignored.
					if(top != oldTop) {
						int curr = mPager.getCurrentItem();
                        for(int i = 0; i < mTabLayout.getTabCount(); i++) {
							boolean selected = (i != curr) ? false : true;
                            TabLayout.Tab tab = mTabLayout.getTabAt(i);
							tab.getCustomView().setSelected(selected);
							animateBBTitle(tab, selected, false);
						}
					}
				}
			});
		// The launch intent chooses the first page, just as onNewIntent does for later intents.
		setCurrPage(getIntent());
	}

	/**
	 * When shown, the icon moves to y 0 and the title scales to 1. When hidden, the icon drops by
	 * a third of its height (integer division: a height of 50 gives 16) and the title scales to 0.
	 * A duration of 0 applies the change at once.
	 */
	public static void animateBBTitle(TabLayout.Tab tab, boolean isShow, boolean isAnimate) {
		float y = 0;
		float factor = 1.0f;
		int duration = 100;

		View icon = tab.getCustomView().findViewById(R.id.bb_icon);
		View title = tab.getCustomView().findViewById(R.id.bb_title);
		if(!isShow) { 
			y = icon.getHeight() / 3;
			factor = 0f; 
		}
		if(!isAnimate) { duration = 0; }
		icon.animate().y(y).setDuration(duration).start();
		title.animate().scaleX(factor).scaleY(factor).setDuration(duration).start();
	}

	/**
	 * Builds a tab view with an icon tinted through AppTheme so it uses colorPrimary in the
	 * selected state, and with the page's label from bbMenu.
	 */
	private View setTabView(int position) {
		View view = LayoutInflater.from(this).inflate(R.layout.bottom_bar_tab, null);
		ImageView icon = (ImageView) view.findViewById(R.id.bb_icon);
		icon.setImageDrawable(AppTheme.getTintListDrawable(this, (int) bbMenu.get(position).mId, AppTheme.SELECTED, R.attr.colorPrimary));
		TextView title = (TextView) view.findViewById(R.id.bb_title);
		title.setText(bbMenu.get(position).mPath);
		return view;
	}
	
	@Override
    public void setTitle(CharSequence title) { getSupportActionBar().setTitle(title); }
	
	/**
	 * getItem builds a new fragment on each call, so only its type is checked. The title is stored
	 * in the first ringtone page's bbMenu entry so that later page changes show it, and it is
	 * applied at once when on is true.
	 */
	public void onSetFragmentTitle(String title, boolean on) {
        for(int i = 0; i < mPagerAdapter.getCount(); i++) {
            if(!(mPagerAdapter.getItem(i) instanceof RingtoneListFragment)) { continue; }
		    bbMenu.get(i).mData = title;
            if(on) { setTitle(title); }
            break;
        }
    }

    /**
     * Offers the tips not yet recorded in the "tip_tags" preference; the dialog appears only if at
     * least one is left.
     */
    private void setupTips(SharedPreferences prefs) {
		ArrayList<String> tipTagsList = Tips.getTipTags();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // Below M: these tips don't apply.
			tipTagsList.remove(Tips.DEFAULT_PHONE_APP.mTag);
			tipTagsList.remove(Tips.DIALPAD.mTag);
		}
		Set<String> tipTags = prefs.getStringSet("tip_tags", null);
		if(tipTags != null) {
			// Tags already in the preference are removed, so each tip is offered only until its
			// tag has been stored.
			for(String tip: tipTags) { if(tipTagsList.contains(tip)) { tipTagsList.remove(tip); } }
		}
		if(tipTagsList.size() > 0) {
			TipsDialogFragment dialog = TipsDialogFragment.newInstance(tipTagsList);
			dialog.show(getSupportFragmentManager(), null);
		}
    }
	
	/**
	 * Accessors through which the hosted fragments reach the pager, its adapter and the per-page
	 * menu entries.
	 */
	public ViewPager getPager() { return mPager; }
	
    public MyPagerAdapter getPagerAdapter() { return mPagerAdapter; }
	
    public ArrayList<RecordData> getMenuItems() { return bbMenu; }

	@Override
	public void onPreferenceSelected(int position, int code) {
		mItemSelected = position;
		// The Settings fragment is always at page 0; see getItem.
		SettingsFragment settings = (SettingsFragment) mPagerAdapter.instantiateItem(null, 0);
		int orderNoPhoto = ((PeekPicsPreference) settings.findPreference("default_no_photo")).getOrder();
		int orderNoNumber = ((PeekPicsPreference) settings.findPreference("default_unknown")).getOrder();
		int contactId = ((SwitchPreferenceCompat) settings.findPreference("contact_id")).getOrder();
		if(position == orderNoPhoto || position == orderNoNumber) {
			mContactName = position == orderNoPhoto ? "default_no_photo" : "default_unknown";
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
		}
		else {
			if(position == contactId) { startActivity(new Intent(this, ContactIdActivity.class)); }
			else {
				if(code == 0) { requestOverlayPermission(); }
				else { requestIgnoreBatteryPermission(); }
			}
		}
	}

	@Override
	public void onRecordSelected(String contactId, String contactName) {
		Intent intent = new Intent(this, RecordDetailActivity.class);
		intent.putExtra("ContactId", contactId);
		intent.putExtra("ContactName", contactName);
		startActivityForResult(intent, REQUEST_RECORD_DETAIL);
	}
	
	@Override
	public void onContactSelected(ContactData contactData, ArrayList<String> numbers, int position, boolean isForced) {
		// The row position is kept so that the REQUEST_CONTACT_DETAIL result can refresh that
		// row's picture.
		mItemSelected = position;
		Intent intent = new Intent(this, ContactDetailActivity.class);
		intent.putExtra("EXTRA_RECORDS", contactData);
		intent.putStringArrayListExtra("Number", numbers);
		intent.putExtra("IsForced", isForced);
		startActivityForResult(intent, REQUEST_CONTACT_DETAIL);
	}

	/**
	 * Visible rows return the live child view; for example, with first visible 5 and 4 children,
	 * the last visible is 8 and pos 7 gives child 2. Off-screen positions get a new view from the
	 * adapter that is not attached to the list, so changes to it are not seen on screen.
	 */
	public static View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = listView.getChildCount() + firstListItemPosition - 1;
		if (pos < firstListItemPosition || pos > lastListItemPosition ) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if(resultCode != RESULT_OK) { return; }

		ImageView previewPic;
		Fragment fr;
		boolean isPresent;
		String imagePath;
		RecyclerView recyclerView;
		SharedPreferences.Editor editor;
		// Any exception while handling a result is printed and swallowed, so a failed preview
		// update does not crash the activity.
		try {
			switch(requestCode) {
                case REQUEST_GALLERY: {
                    // The picked image goes to cropping; the preference key travels with it so the
                    // crop step knows which default it belongs to.
                    Uri selectedImage = data.getData();
                    Intent cIntent = new Intent(this, CropImageActivity.class);
                    cIntent.setData(selectedImage);
                    cIntent.putExtra("EXTRA_CONTACT_NAME", mContactName);
                    startActivityForResult(cIntent, REQUEST_CROP);
                    break;
                }
                case REQUEST_CROP: {
                    imagePath = "file:///" + data.getStringExtra("EXTRA_DATA");
                    isPresent = false;
                    fr = (Fragment) mPagerAdapter.instantiateItem(null, 0);
                    recyclerView = (RecyclerView) fr.getView().findViewById(android.R.id.list);
                    // mItemSelected is the preference position saved in onPreferenceSelected. A row
                    // that is not laid out gets no preview here; the path is saved all the same.
                    View row = ((LinearLayoutManager)recyclerView.getLayoutManager()).findViewByPosition(mItemSelected);
                    previewPic = row == null ? null : (ImageView) row.findViewById(android.R.id.icon1);
                    // A previous value means the loader may still hold the old image under the
                    // same URI, which is evicted further down.
                    if (mApp.getPreferences().getString(mContactName, null) != null) {
                        isPresent = true;
                    }
                    // Save default pic path
                    editor = mApp.getPreferences().edit();
                    editor.putString(mContactName, imagePath.substring("file:///".length()));
                    editor.commit();

                    if (previewPic != null && previewPic.getVisibility() == View.GONE) {
                        previewPic.setVisibility(View.VISIBLE);
                    }
                    if (isPresent) {
                        // Without evicting from both memory and disk caches, the preview would
                        // keep showing the old picture for the unchanged URI.
                        MemoryCacheUtils.removeFromCache(imagePath, mImageLoader.getMemoryCache());
                        DiskCacheUtils.removeFromCache(imagePath, mImageLoader.getDiskCache());
                    }
                    if (previewPic != null) mImageLoader.displayImage(imagePath, previewPic, mImageLoadingListener);
                    break;
                }
                case REQUEST_CONTACT_DETAIL: {
                    // "default_unknown" means there is no contact picture, so the loader is given
                    // a null URI instead of a path.
                    imagePath = data.getStringExtra("ImageUri");
                    fr = (Fragment) mPagerAdapter.instantiateItem(null, 1);
                    previewPic = (ImageView) getViewByPosition(mItemSelected, (ListView) fr.getView().findViewById(android.R.id.list)).findViewById(android.R.id.icon);
                    if (!imagePath.equals("default_unknown")) {
                        MemoryCacheUtils.removeFromCache(imagePath, mImageLoader.getMemoryCache());
                        DiskCacheUtils.removeFromCache(imagePath, mImageLoader.getDiskCache());
                    } else {
                        imagePath = null;
                    }
                    mImageLoader.displayImage(imagePath, previewPic, new MyImageLoadingListener(this, true));
                    // Class id 2 asks the adapter for the records page, whose list is refreshed so
                    // that it shows the changed picture.
                    RecordsListFragment records = (RecordsListFragment) mPagerAdapter.getFragmentByClassId(2);
                    records.mAdapter.notifyDataSetChanged();
                    break;
                }
                case Constant.REQUEST_BACKUP: {
                    // After a backup result, cached images and the theme are reloaded, and the app
                    // restarts so that every screen uses the restored data.
                    mImageLoader.clearMemoryCache();
                    mImageLoader.clearDiskCache();
                    mApp.getAppThemeFromSettings();
                    Function.restart(this);
                    break;
                }
            }
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}
	
	private void showAlert(AlertDialogFragment dialog) {
        dialog.show(this.getSupportFragmentManager(), null);
	}

	@Override
	public void onPositiveClicked(DialogInterface dialog, int requestCode) { finish(); }

    @TargetApi(Build.VERSION_CODES.M)
	private void requestIgnoreBatteryPermission() {
        // If no activity handles the battery-optimization request, a dialog with the
        // settings_battery text is shown instead.
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, 
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
        catch(ActivityNotFoundException ex) {
            ex.printStackTrace();
            SimpleDialog dialog = new SimpleDialog(this, R.layout.simple_dialog, null, getResources().getString(R.string.settings_battery));
            dialog.show();
        }
    }

	@TargetApi(Build.VERSION_CODES.M)
	private void requestOverlayPermission() {
		// Opens the system screen that lets this package draw over other apps.
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}

	private void requestMultiplePermissions() {
		// The order here is the order of grantResults in onRequestPermissionsResult, which
		// requires all four.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
								  Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,  Manifest.permission.READ_PHONE_STATE},  REQUEST_PERMISSIONS);
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// A result of any other length, such as an empty one from an interrupted request, shows
		// nothing and builds no views.
		if(requestCode == REQUEST_PERMISSIONS && grantResults.length == 4) {
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED &&
			   grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
				createViews(null);
			}
			else { 
                AlertDialogFragment dialog = AlertDialogFragment.showAlert(this.getSupportFragmentManager(), R.string.start_error_title, R.string.no_permissions_summary, R.string.choose_close, false);
				showAlert(dialog); 
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Serves the Settings and Contacts pages, then the add-on pages, in the order of the sorted
	 * mAddons.
	 */
	class MyPagerAdapter extends FragmentStatePagerAdapter {
		private int mPageCount;
		
		public MyPagerAdapter(FragmentManager fm, int pageCount) {
			super(fm);
			mPageCount = pageCount;
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch(position) {
                case 0: {
                    fragment = new SettingsFragment();
                    break;
                }
                case 1: {
                    fragment = new ContactsListFragment();
                    break;
                }
                case 2: {
                    // Pages 2 and 3 take the first and second add-on codes.
                    fragment = pickAddon(Integer.parseInt(mAddons.get(0)));
                    break;
                }
                case 3: {
                    fragment = pickAddon(Integer.parseInt(mAddons.get(1)));
                    break;
                }
			}
			return fragment;
		}
		
		@Override
		public int getCount() { return mPageCount; }
		
		/**
		 * Class ids 0–3 stand for Settings, Contacts, Records and Ringtone. The loop stops at the
		 * first matching fragment; if none matches, fr holds the last page's fragment.
		 */
		public Fragment getFragmentByClassId(int classId) {
			Fragment fr = null;
			for(int i = 0; i < getCount(); i++) {
				fr = (Fragment) instantiateItem(null, i);
				if((classId == 0 && fr instanceof SettingsFragment) || 
                    (classId == 1 && fr instanceof ContactsListFragment) ||     
                    (classId == 2 && fr instanceof RecordsListFragment) ||
                    (classId == 3 && fr instanceof RingtoneListFragment) ) { break; }
			}
			return fr;
		}

		/**
		 * Code 0 gives the records list and code 1 gives the ringtone list; any other code returns
		 * null.
		 */
		private Fragment pickAddon(int code) {
			ActionBarFragment fragment = null;
			switch(code) {
                case 0: {
                    fragment = new RecordsListFragment();
                    break;
                }
                case 1: {
                    fragment = new RingtoneListFragment();
                    break;
                }
			}
			return fragment;
		}
	}
}
