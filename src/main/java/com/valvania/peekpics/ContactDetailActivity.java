/*
 * Shows one contact's photo settings and lets the user choose between the contacts-provider photo
 * and a custom picture, toggle an icon flag, and pick a gallery image that CropImageActivity
 * crops. Each radio change, checkbox change or crop result goes through saveData, which writes the
 * flags and picture path to the "Contacts" row and mirrors them in mContactData, then setContact
 * redraws the header image and yields its URI. initImageUri holds the URI from first creation and
 * mImageUri the current one; both survive recreation through the saved-state bundle. On back or
 * up, checkChanges compares the two and postResult returns an ACTION_UPDATE_CONTACT intent with
 * the URI to report.
 */
package com.valvania.peekpics;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.BitmapUtils;
import com.valvania.peekpics.helper.ContactData;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.PreviewDialog;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ContactDetailActivity extends ThemedActivity {

	/**
	 * Saved-state keys for the starting and current image URIs.
	 */
	private static final String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";
	private static final String EXTRA_INIT_IMAGE_URI = "EXTRA_INIT_IMAGE_URI";
	private ContactData mContactData;
	private SQLiteDatabase mDB;
	/**
	 * Set true only by a crop result, so that checkChanges can tell a newly chosen picture from
	 * merely reselecting the custom option.
	 */
	private boolean isChanged;
	private DBHelper mDBHelper;
	private ArrayList<String> mContactNumber;
	private boolean mIsForced;
	/**
	 * URI worked out on first creation; checkChanges uses it as the baseline.
	 */
	private String initImageUri;
	/**
	 * Current displayed image URI; checkChanges sets it to null when there is nothing new to
	 * report.
	 */
	private String mImageUri;
	private RadioButton vPeekPics;
	private CheckBox vIconPhoto;
	private ImageView vAddPic;

	private ImageView vContactPhoto;

	// Request codes
	private static final int REQUEST_GALLERY = 1;
	private static final int REQUEST_CROP = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail_activity);
		mToolbar.setLogo(null);
		mToolbar.setNavigationIcon(BitmapUtils.dropShadow(this,
						BitmapFactory.decodeResource(getResources(), R.drawable.back)
						, 1, 1, 1f, false));
		mToolbar.setBackgroundColor(Color.TRANSPARENT);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// And hide the Title
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		if (getIntent() != null) {
			mContactData = getIntent().getParcelableExtra(
					"EXTRA_RECORDS");
			// The "Number" extra must be present, because copying a null list into a new ArrayList
			// throws.
			mContactNumber = new ArrayList<>(getIntent()
					.getStringArrayListExtra("Number"));
			mIsForced = getIntent().getBooleanExtra("IsForced",
					false);
			createViews(savedInstanceState);
		} else
			finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("EXTRA_RECORDS", mContactData);
		outState.putStringArrayList("EXTRA_CONTACT_NUMBER",
				mContactNumber);
		// These keys differ from the intent extra names; createViews reads them back and replaces
		// the intent values when the activity is restored.
		outState.putBoolean("EXTRA_DATA", mIsForced);
		outState.putString(EXTRA_INIT_IMAGE_URI, initImageUri);
		outState.putString(EXTRA_IMAGE_URI, mImageUri);
		super.onSaveInstanceState(outState);
	}

	private void createViews(Bundle savedInstanceState) {
		CollapsingToolbarLayout ctl = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		ctl.setExpandedTitleTextAppearance(R.style.CollapsedTextAppearance);
		ctl.setCollapsedTitleTextAppearance(R.style.CollapsedTextAppearance);
		ctl.setTitle(mContactData.mName);
		
		// Database
		mDBHelper = DBHelper.getInstance(this);
		mDB = mDBHelper.getWritableDatabase();

		vContactPhoto = (ImageView) findViewById(R.id.contactPhoto);
		final View vBtnAddPic = findViewById(R.id.btnAddPic);
		vBtnAddPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The gallery opens only while the custom-picture option is checked.
				if(vPeekPics.isChecked())
					startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),REQUEST_GALLERY);
			}
		});

		vAddPic = (ImageView) findViewById(R.id.addPic);
		vAddPic.setImageDrawable(BitmapUtils.dropShadow(this,
						BitmapFactory.decodeResource(getResources(), R.drawable.add_pic)
						, 1, 1, 1f, false));
		
		RadioGroup vChoosePhoto = (RadioGroup) findViewById(R.id.radio_choosePhoto);
		vPeekPics = (RadioButton) vChoosePhoto.findViewById(R.id.radio_peekpics);
		vIconPhoto = (CheckBox) vChoosePhoto.findViewById(R.id.radio_iconphoto);
		boolean isDefaultPhoto = mContactData.mIsDefaultPicture;
		boolean isIconPhoto = mContactData.mIsThumbnail;
		// The radio state starts from the stored default flag, and the add button works only for a
		// custom picture.
		if (isDefaultPhoto) {
			((RadioButton) vChoosePhoto.findViewById(R.id.radio_defaultPhoto))
					.setChecked(true);
			vBtnAddPic.setEnabled(false);
		} else {
			vPeekPics.setChecked(true);
			vBtnAddPic.setEnabled(true);
			vAddPic.setVisibility(View.VISIBLE);
		}
		// The icon checkbox is meaningful only with a custom picture, so its enabled state follows
		// that radio.
		vIconPhoto.setEnabled(vPeekPics.isChecked());
		vIconPhoto.setChecked(isIconPhoto);
		// Listeners are attached after the initial states are set, so restoring the UI does not
		// write to the database.
		vIconPhoto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					// Passing the checkbox id makes saveData store the flag without redrawing the
					// photo.
					saveData(buttonView.getId(), null);
			}
		});
		vChoosePhoto
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int whichRadioSelected = group.findViewById(checkedId).getId();
						vIconPhoto.setEnabled(vPeekPics.isChecked());
						vAddPic.setVisibility(whichRadioSelected == R.id.radio_defaultPhoto?View.GONE:View.VISIBLE);
						vBtnAddPic.setEnabled(vAddPic.getVisibility() == View.VISIBLE? true:false);
						// saveData stores "1" for default_photo only when the default radio is the
						// checked one.
						saveData(group.findViewById(checkedId).getId(), null);
					}
				});
		
		Button vPreview = ((Button) vChoosePhoto.findViewById(R.id.radio_preview));
		vPreview.setCompoundDrawablesWithIntrinsicBounds(AppTheme.getTintDrawable(this, R.drawable.preview, R.attr.colorPrimary), null, null, null);
		vPreview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The preview uses the first number, so the list must not be empty.
				PreviewDialog dialog = new PreviewDialog(ContactDetailActivity.this, mContactNumber.get(0));
				dialog.show();
			}
		});
		
		// Only a fresh start records the baseline URI; on restore both URIs come back from the
		// bundle and setContact only redraws, its return value discarded.
		if (savedInstanceState == null) {
			isChanged = false;
			initImageUri = setContact(mContactData.mPhotoFile,
					mContactData.mLocalId, mContactData.mName);
			mImageUri = initImageUri;
		} else {
			mContactData = savedInstanceState.getParcelable("EXTRA_RECORDS");
			mContactNumber = savedInstanceState.getStringArrayList("EXTRA_CONTACT_NUMBER");
			mIsForced = savedInstanceState.getBoolean("EXTRA_DATA");
			initImageUri = savedInstanceState.getString(EXTRA_INIT_IMAGE_URI);
			mImageUri = savedInstanceState.getString(EXTRA_IMAGE_URI);
			setContact(mContactData.mPhotoFile, mContactData.mLocalId,
					mContactData.mName);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The result is set before finishing, so the caller receives it.
			checkChanges();
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			// Get selected image item
			case REQUEST_GALLERY:
				try {
					Uri selectedImage = data.getData();
					// The picked image goes on to cropping, with the current time in milliseconds
					// as a file name unique per pick.
					Intent cIntent = new Intent(this,
							CropImageActivity.class);
					cIntent.setData(selectedImage);
					cIntent.putExtra("EXTRA_CONTACT_NAME",
							String.valueOf(System.currentTimeMillis()));
					startActivityForResult(cIntent, REQUEST_CROP);

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case REQUEST_CROP:
				try {
					isChanged = true;
					// The crop screen returns a file path, which is stored as the new picture and
					// marks the screen as changed.
					String imagePath = data.getStringExtra("EXTRA_DATA");
					mImageUri = "file:///" + imagePath;
					// Passing the custom-picture id also stores default_photo as "0".
					saveData(R.id.radio_peekpics, imagePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Fallback display: the theme accent colour behind a centred mask image.
	 */
	private void setUnknown() {
		ColorDrawable color = new ColorDrawable(AppTheme.getThemeAttrColor(this, R.attr.colorAccent));
		Drawable mask = ContextCompat.getDrawable(this, R.drawable.mask);
		vContactPhoto.setScaleType(ImageView.ScaleType.CENTER);
		vContactPhoto
				.setBackground(color);
		vContactPhoto
				.setImageDrawable(mask);
	}

	private String setContact(long photoFileId, String contactId,
			String contactName) {
		String imageUri = null;
		vContactPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// A null local id always takes the provider branch.
		boolean isDefaultPhoto = contactId == null ? true
				: mContactData.mIsDefaultPicture;
		if (!isDefaultPhoto && contactId != null) {
			String path = mContactData.mPicture;
			if (path != null) {
				Drawable drawable = Drawable.createFromPath(path);
				if (drawable != null) {
					vContactPhoto.setImageDrawable(drawable);
					imageUri = "file:///" + path;
				} else {
					imageUri = path;
					setUnknown();
				}
			} else {
				setUnknown();
			}
		} else {
			AssetFileDescriptor fd = null;
			Uri base = null;
			if ((base = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI,
					photoFileId)) != null) {
				try {
					fd = getContentResolver().openAssetFileDescriptor(base, "r");
					if (fd != null) {
						imageUri = mContactData.mThumbnail.replace("/photo", "");
						vContactPhoto.setImageDrawable(new BitmapDrawable(getResources(),
									BitmapFactory.decodeFileDescriptor(
											fd.getFileDescriptor())));
					} else {
						setUnknown();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					setUnknown();
				} finally {
					// The descriptor is closed in every case once decoding is done or has failed.
					if (fd != null) {
						try {
							fd.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return imageUri;
	}

	/**
	 * Flags are stored as "1"/"0" strings in the row whose _id is mLocalId; a non-null imagePath
	 * also replaces the stored picture.
	 */
	private void saveData(int id, String imagePath) {
		String isDefaultPhoto = id == R.id.radio_defaultPhoto ? "1" : "0";
		mContactData.mIsDefaultPicture = "1".equals(isDefaultPhoto);
		String isThumbnail = vIconPhoto.isChecked() ? "1" : "0";
		mContactData.mIsThumbnail = "1".equals(isThumbnail);
		ContentValues cv = new ContentValues();
		cv.put("default_photo", isDefaultPhoto);
		cv.put("iconphoto", isThumbnail);
		if (imagePath != null) {
			cv.put("picture", imagePath);
			// The previous picture file is removed before the new path takes its place.
			if (mContactData.mPicture != null)
				Function.removeFile(this, mContactData.mPicture, true);
			mContactData.mPicture = imagePath;
		}

		mDB.update(
				"Contacts",
				cv,
				"_id = ?",
				new String[] { mContactData.mLocalId });
		// The icon flag does not change the displayed photo, so only radio and crop changes redraw
		// it.
		if (id != R.id.radio_iconphoto) {
			mImageUri = setContact(mContactData.mPhotoFile,
					mContactData.mLocalId, mContactData.mName);
			FadeInBitmapDisplayer.animate(vContactPhoto, 400);
		}

	}

	@Override
	public void onBackPressed() {
		checkChanges();
		super.onBackPressed();
	}
	
	private void postResult() {
		Intent intent = new Intent("ACTION_UPDATE_CONTACT");
		intent.putExtra("ImageUri", mImageUri);
		setResult(mImageUri != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
	}
	
	private void checkChanges(){
		if(initImageUri != null){
			if(mImageUri != null)
				mImageUri = initImageUri.equals(mImageUri) && (!isChanged || !vPeekPics.isChecked())?null:mImageUri;
			else
				mImageUri = "default_unknown";
		}
		postResult();
	}

}
