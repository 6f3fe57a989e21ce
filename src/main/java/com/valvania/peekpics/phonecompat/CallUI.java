/*
 * Builds the in-call pages for one phone number and fills them with the caller's details once a
 * background lookup finishes. The constructor takes the incoming page from CallScreen only when
 * position is 0, always takes the offhook page, puts them in a ScreenViewPager and starts
 * PrepareScreen. PrepareScreen matches the number against the contacts database off the UI thread,
 * picks a wallpaper through getPicture and formats the number. It then sets names, titles and
 * wallpapers on the UI thread, optionally blurs the containers and fades the pager in. getPicture
 * may also start LoadThumbnail, which fills the profile pictures on its own.
 */
package com.valvania.peekpics.phonecompat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.helper.Adapters.ScreenAdapter;
import com.valvania.peekpics.helper.AnimUtils;
import com.valvania.peekpics.helper.BlurTask;
import com.valvania.peekpics.helper.CallTheme;
import com.valvania.peekpics.helper.CallThemeHelper;
import com.valvania.peekpics.helper.ContactData;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.MySettings;
import com.valvania.peekpics.helper.ScreenViewPager;
import com.valvania.peekpics.helper.FadeScalePageTransformer;
import com.valvania.peekpics.phone.utils.PhoneNumberHelper;
import com.valvania.peekpics.phone.utils.TelephonyManagerUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallUI {
	private Context mContext;
	public CallScreen mCallScreen;
	/**
	 * Written by PrepareScreen.doInBackground and read in onPostExecute, which sets it to null
	 * after handing the drawable to the image views.
	 */
	private Drawable wallpaper = null;
	public String mContactId, mContactName;
	public String mContactNumber;
	/**
	 * 0 means the incoming page exists; for any other value mIncoming, iParent and vIncomingTitle
	 * stay null, which is why every incoming-page access checks for 0.
	 */
	private int mCurrPage;
	private CallTheme mTheme;
	private MySettings mSettings;

	public CallScreen.Screen mIncoming, mOffhook;
	public ViewGroup iParent, oParent;
	public TextView vIncomingTitle, vOffhookTitle;
	public ScreenViewPager mPager;

	public CallUI(Context context, int position, boolean pagingEnabled, final String number, MySettings settings,
			CallTheme theme) {
		mContext = context;

		mContactNumber = number;
		mCurrPage = position;
		mSettings = settings;
		mTheme = theme;

		List<CallScreen.Screen> screens = new ArrayList<>();
		mCallScreen = new CallScreen(mContext, position, settings, mTheme);
		// The theme is read back from CallScreen, and it is this value that later decides whether
		// the blur path runs.
		mTheme = mCallScreen.mTheme;

		if (position == 0) {
			mIncoming = mCallScreen.mIncoming;
			screens.add(mIncoming);
			iParent = mIncoming.iParent;
			vIncomingTitle = mIncoming.vIncomingTitle;
		}

		mOffhook = mCallScreen.mOffhook;
		screens.add(mOffhook);
		oParent = mOffhook.oParent;
		vOffhookTitle = mOffhook.vOffhookTitle;

		// START auto recording
		if (settings.auto_record && mOffhook.btnRecord != null) {
			mOffhook.btnRecord.setEnabled(false);
		}
		// END

		if (theme != CallThemeHelper.getInstance(mContext).getCallTheme()) {
			CallThemeHelper.getInstance(mContext).init(theme);
		}

		// START PAGER
		ScreenAdapter adapter = new ScreenAdapter(screens);

		mPager = new ScreenViewPager(mContext);
		mPager.setPagingEnabled(pagingEnabled);
		mPager.setPageTransformer(true, new FadeScalePageTransformer());
		mPager.setAdapter(adapter);
		// false jumps straight to the page with no scroll animation.
		mPager.setCurrentItem(position, false);
		// END

		new PrepareScreen().execute();

	}

	private class PrepareScreen extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// The pager stays invisible until onPostExecute or the blur callback fades it in.
			mPager.setVisibility(View.INVISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {

			SQLiteDatabase sqLiteDB;

			// Reuses the presenter's database while it is bound, and otherwise opens a readable
			// one from DBHelper.
			if (CallPresenter.getInstance().isBound()) {
				sqLiteDB = CallPresenter.getInstance().getDB();
			} else {
				sqLiteDB = DBHelper.getInstance(mContext).getReadableDatabase();
			}

			// When no contact matches this is null: the id and name fields keep their current
			// values, and getPicture falls back to the unknown-caller picture.
			ContactData contactData = DBHelper.compareNumbers(mContext, sqLiteDB, mContactNumber);

			if (contactData != null) {
				mContactId = contactData.mLocalId;
				mContactName = contactData.mName;
			}

			wallpaper = getPicture(mContext, contactData, false);

			String number = mContactNumber;
			// Only numbers starting with "+" are reformatted, using the country ISO from
			// TelephonyManagerUtils.
			if (number != null && number.startsWith("+")) {
				number = PhoneNumberHelper.formatNumber(number,
						TelephonyManagerUtils.getCurrentCountryIso(mContext, Locale.getDefault()));
			}
			// With no contact name the display name falls back to the number. It stays null only
			// if the number itself is null.
			if (mContactName == null) {
				mContactName = number;
			}
			return number;
		}

		@Override
		protected void onPostExecute(String result) {
			mOffhook.oText.setText(mContactName);
			if (mCurrPage == 0) {
				mIncoming.iText.setText(mContactName);
				// The name label and vibration are set up only when the incoming page has a
				// vibrate object.
				if (mIncoming.getVibrate() != null) {
					mIncoming.mContactIdName.setText(mContactName);
					mIncoming.getVibrate().startVibrate();
				}
			}

			// The title shows the number only when it differs from the name. When the name fell
			// back to the number, both are equal and the titles are left untouched.
			if (mContactName != null && !mContactName.equals(result)) {
				mOffhook.vOffhookTitle.setText(result);
				if (mCurrPage == 0) {
					mIncoming.vIncomingTitle.setText(result);
				}
			}

			mOffhook.oWallpaper.setImageDrawable(wallpaper);
			if (mCurrPage == 0) {
				mIncoming.iWallpaper.setImageDrawable(wallpaper);
			}
			wallpaper = null;

			// With the gui setting on, the parent containers are hidden after the content is
			// filled in.
			if (mSettings.gui) {
				oParent.setVisibility(View.INVISIBLE);
				if (mCurrPage == 0) {
					iParent.setVisibility(View.INVISIBLE);
				}
			}

			// For the translucent theme the fade-in waits for the blur callback; any other theme
			// fades in at once.
			if (mTheme == CallTheme.TRANSLUCENT) {
				List<BlurTask.ViewItem> items = new ArrayList<>();

				if (mCurrPage == 0) {
					items.add(new BlurTask.ViewItem(mIncoming.iBottomContainer, true));
				}
				items.add(new BlurTask.ViewItem(mOffhook.oTopContainer, false));
				items.add(new BlurTask.ViewItem(mOffhook.oBottomContainer, true));

				applyBlur(mContext, mOffhook.oWallpaper, items);
			} else {
				AnimUtils.fadeIn(mPager, -1);
			}

			if (mCurrPage == 0) {
				mIncoming.startAnim();
			}

			// Fires as soon as this task posts, which for the translucent theme can be before the
			// blur completes.
			if (mOnScreenDrawedListener != null) {
				mOnScreenDrawedListener.onScreenDrawed();
			}
		}
	}

	/**
	 * Waits for the wallpaper view's next pre-draw, when it has been laid out. The listener
	 * removes itself so the blur runs once, and returning true lets that frame draw.
	 */
	private void applyBlur(final Context context, final ImageView image, final List<BlurTask.ViewItem> viewList) {
		image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				image.getViewTreeObserver().removeOnPreDrawListener(this);

				BlurTask.applyBlur(context, image, viewList, new BlurTask.Callback() {
					@Override
					public void onComplete() {
						AnimUtils.fadeIn(mPager, -1);
					}
				});

				return true;
			}
		});
	}

	/**
	 * Decodes the image at the given content Uri and frames it with the helper's item height,
	 * border colour and offset. It returns null when the Uri cannot be opened.
	 */
	private class LoadThumbnail extends AsyncTask<Uri, Void, Drawable> {

		@Override
		protected Drawable doInBackground(Uri... params) {
			Uri thumbnailUri = params[0];

			InputStream thumbIs = null;
			Bitmap bitmap = null;

			try {
				thumbIs = mContext.getContentResolver().openInputStream(thumbnailUri);
				bitmap = BitmapFactory.decodeStream(thumbIs);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (thumbIs != null) {
					try {
						thumbIs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return Function.getThumbnail(bitmap, CallThemeHelper.getInstance(mContext).mItemHeight,
					CallThemeHelper.getInstance(mContext).mBorderColor,
					CallThemeHelper.getInstance(mContext).mOffset);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// Both profile picture views become visible even when result is null; the image is set
			// only when a thumbnail was produced.
			mOffhook.oProfilePic.setVisibility(View.VISIBLE);
			if (mCurrPage == 0) {
				mIncoming.iProfilePic.setVisibility(View.VISIBLE);
			}
			if (result != null) {
				mOffhook.oProfilePic.setImageDrawable(result);
				if (mCurrPage == 0) {
					mIncoming.iProfilePic.setImageDrawable(result);
				}
			}
		}
	}

	private void loadThumbnail(Uri uri) {
		new LoadThumbnail().execute(uri);
	}

	/**
	 * The wallpaper is chosen in this order: the contact's own picture path, then its photo file,
	 * then a settings fallback. Example: contactData null makes isDefault true and leaves drawable
	 * null, so picturePath becomes mSettings.unknown.
	 */
	public Drawable getPicture(Context context, ContactData contactData, boolean skipThumbnail) {
		boolean isDefault;
		String picturePath = null;
		Drawable drawable = null;

		if (contactData != null) {
			isDefault = contactData.mIsDefaultPicture;
		} else {
			isDefault = true;
		}

		if (!isDefault) {
			picturePath = contactData.mPicture;

			// The thumbnail loads asynchronously into the profile pictures and is not part of the
			// returned drawable.
			if (!skipThumbnail && contactData.mIsThumbnail && contactData.mThumbnail != null) {
				loadThumbnail(Uri.parse(contactData.mThumbnail));
			}

		} else if (contactData != null) {
			// A photo file value of -1 skips this lookup.
			if (contactData.mPhotoFile != -1) {
				drawable = Function.getPhoto(context, contactData.mPhotoFile);
			}
		}

		if (drawable == null) {
			if (picturePath == null) {
				if (contactData != null) {
					// A known contact without a picture gets the noPhoto path; an unmatched number
					// gets the unknown path.
					picturePath = mSettings.noPhoto;
				} else {
					picturePath = mSettings.unknown;
				}
			}

			try {
				drawable = Drawable.createFromPath(picturePath);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;

				drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(picturePath, options));
			}
		}

		return drawable;
	}

	/**
	 * Optional; while it is null, PrepareScreen finishes without notifying anyone.
	 */
	private OnScreenDrawEndListener mOnScreenDrawedListener;

	public void setOnScreenDrawedListener(OnScreenDrawEndListener listener) {
		mOnScreenDrawedListener = listener;
	}

	public interface OnScreenDrawEndListener {
		public void onScreenDrawed();
	}
}
