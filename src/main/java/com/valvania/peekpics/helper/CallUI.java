/*
 * Builds the call screen and fills it in with the caller's details. The constructor gets the
 * incoming page (only when starting on page 0) and the off-hook page from a CallScreen. It wraps
 * them in a ScreenViewPager and starts PrepareScreen. PrepareScreen matches the number against the
 * database on a background thread and fills mContactName, mContactId and the wallpaper drawable.
 * Back on the main thread it sets the texts and wallpapers, then fades the pager in, either
 * directly or once the blur of a translucent theme is done. Last, it notifies the listener;
 * getPicture may also start LoadThumbnail, which sets the profile pictures later.
 */
package com.valvania.peekpics.helper;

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
import com.valvania.peekpics.phone.utils.PhoneNumberHelper;
import com.valvania.peekpics.phone.utils.TelephonyManagerUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallUI {
    //---------------------
    //------------------ Variables
    //---------------------
    //  ---  Context  ---
    private Context mContext;
    /**
     * May be null; PrepareScreen then opens its own readable database through DBHelper instead of
     * asking the presenter.
     */
    private CallPresenter mPresenter;
    /**
     * Written by PrepareScreen.doInBackground and read and cleared in its onPostExecute, so it
     * only holds a value between those two steps.
     */
    private Drawable wallpaper = null;
    //  ---  Settings  ---
    private MySettings mSettings;
    private CallTheme mTheme;
    //  ---  Call Screen  ---
    public CallScreen mCallScreen;
    /**
     * mIncoming is assigned only when startPage is 0 and otherwise stays null, so every later use
     * of it is guarded by mCurrPage == 0.
     */
    public CallScreen.Screen mIncoming, mOffhook;
    /**
     * PrepareScreen sets mContactId and mContactName from a database match; with no match
     * mContactId stays null and the name falls back to the displayed number.
     */
    public String mContactName, mContactNumber, mContactId;
    //  ---  View Inflater  ---
    public ViewGroup iParent, oParent;
    public TextView vIncomingTitle, vOffhookTitle;
    //  ---  ViewPager  ---
    public ScreenViewPager mPager;
    /**
     * Set once from startPage; 0 is the only value for which the incoming page exists.
     */
    private int mCurrPage;
    private OnScreenDrawEndListener mOnScreenDrawedListener;


    //---------------------
    //------------------ Constructors
    //---------------------
    public CallUI(CallPresenter presenter,
                  Context context, int startPage,
                  boolean paging, String phoneNumber,
                  MySettings settings, CallTheme theme) {

        mPresenter = presenter;
        mContext = context;
        mContactNumber = phoneNumber;
        //Settings
        mCurrPage = startPage;
        mSettings = settings;
        mTheme = theme;

        //Prepare Views
        List<CallScreen.Screen> views = new ArrayList<CallScreen.Screen>();

        mCallScreen = new CallScreen(mPresenter, mContext, startPage,
                settings, mTheme);
        // The theme held by CallScreen replaces the argument, and the TRANSLUCENT test in
        // PrepareScreen uses this value.
        mTheme = mCallScreen.mTheme;

        // Pages are added in order incoming then off-hook, so the pager has two pages when
        // starting at 0 and only the off-hook page otherwise.
        if (startPage == 0) {
            views.add(mIncoming = mCallScreen.mIncoming);
            iParent = mIncoming.iParent;
            vIncomingTitle = mIncoming.vIncomingTitle;
        }
        views.add(mOffhook = mCallScreen.mOffhook);
        oParent = mOffhook.oParent;
        vOffhookTitle = mOffhook.vOffhookTitle;

        if (settings.auto_record && mOffhook.btnRecord != null) {
            mOffhook.btnRecord.setEnabled(false);
        }


        //init theme properties
        if (theme != CallThemeHelper.getInstance(context).getCallTheme()) {
            // The shared theme helper is re-initialised only when its current theme differs from
            // the constructor argument, so repeated screens with one theme keep its computed sizes
            // and colours.
            CallThemeHelper.getInstance(context).init(theme);
        }

        ScreenAdapter adapter = new ScreenAdapter(views);


        //  ---  ViewPager  ---
        mPager = new ScreenViewPager(mContext);
        mPager.setPagingEnabled(paging);
        mPager.setPageTransformer(true, new FadeScalePageTransformer());
        mPager.setAdapter(adapter);
        mPager.setCurrentItem(startPage, false);
        // Started last, after the adapter exists, because its onPreExecute hides the pager and its
        // onPostExecute writes into the page views.
        new PrepareScreen().execute();
    }

    //---------------------
    //------------------ Set Blur Profile picture
    //---------------------
    private void applyBlur(final Context context, final ImageView imageView, final List<BlurTask.ViewItem> items) {
        // The blur waits for the wallpaper view's first pre-draw, when it has been laid out; the
        // listener removes itself so the blur runs once, and the pager fades in only after the
        // blur completes.
        imageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        BlurTask.applyBlur(context, imageView, items, new BlurTask.Callback() {
                            @Override
                            public void onComplete() {
                                AnimUtils.fadeIn(mPager, -1);
                            }
                        });
                        // Returning true lets the current frame draw rather than cancelling it.
                        return true;
                    }
                });
    }


    //---------------------
    //------------------ Load Thumbnail from URI
    //---------------------
    private void loadThumbnail(Uri contactUri) {
        new LoadThumbnail().execute(contactUri);
    }

    /**
     * Decodes a contact thumbnail off the main thread and frames it with the theme's item height,
     * border colour and offset through Function.getThumbnail.
     */
    private class LoadThumbnail extends AsyncTask<Uri, Void, Drawable> {

        public LoadThumbnail() {
        }

        @Override
        protected Drawable doInBackground(Uri... uris) {
            InputStream stream = null;
            Bitmap bitmap;
            try {
                // Only a missing file is caught and yields null; the stream is closed in the
                // finally block whichever way the decode ends.
                stream = mContext.getContentResolver().openInputStream(uris[0]);
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return Function.getThumbnail(bitmap,
                    CallThemeHelper.getInstance(mContext).mItemHeight,
                    CallThemeHelper.getInstance(mContext).mBorderColor,
                    CallThemeHelper.getInstance(mContext).mOffset);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // The profile pictures become visible even when no drawable was produced, keeping
            // whatever image they already had.
            mOffhook.oProfilePic.setVisibility(View.VISIBLE);
            if (mCurrPage == 0)
                mIncoming.iProfilePic.setVisibility(View.VISIBLE);

            if (result != null) {
                mOffhook.oProfilePic.setImageDrawable(result);
                if (mCurrPage == 0)
                    mIncoming.iProfilePic.setImageDrawable(result);
            }
        }
    }


    //---------------------
    //------------------ Load Screen AsyncTask
    //---------------------
    private class PrepareScreen extends AsyncTask<Void, Void, String> {
        public PrepareScreen() {
        }

        @Override
        protected void onPreExecute() {
            mPager.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            SQLiteDatabase db = null;
            if (mPresenter != null)
                db = mPresenter.getDB();
            else
                db = DBHelper.getInstance(mContext).getReadableDatabase();

            // data is null when no stored contact matches the number, which later makes getPicture
            // choose the unknown-caller picture.
            ContactData data = DBHelper.compareNumbers(mContext, db, mContactNumber);
            if (data != null) {
                mContactId = data.mLocalId;
                mContactName = data.mName;
            }

            // With skipThumbnail false this call may also start a thumbnail load.
            wallpaper = getPicture(mContext, data, false);

            //format number for better visual
            String number = mContactNumber;
            if (number != null) {
                // Only numbers starting with "+" are reformatted for the current country; any
                // other number is shown exactly as received.
                if (number.startsWith("+")) {
                    number = PhoneNumberHelper.formatNumber(number, TelephonyManagerUtils.getCurrentCountryIso(mContext, Locale.getDefault()));
                }
            }

            // If no contact matched, the name becomes the number, so both lines below would show
            // the same text.
            if (mContactName == null) {
                mContactName = number;
            }

            return number;
        }

        @Override
        protected void onPostExecute(String number) {
            mOffhook.oText.setText(mContactName);
            if (mCurrPage == 0) {
                mIncoming.iText.setText(mContactName);
                if (mIncoming.getVibrate() != null) {
                    mIncoming.mContactIdName.setText(mContactName);
                    mIncoming.getVibrate().startVibrate();
                }
            }

            // The number goes into the title line only when it differs from the shown name, in
            // effect when a contact name was found; a null name (no number and no match) also
            // skips it.
            if (mContactName != null && !mContactName.equals(number)) {
                mOffhook.vOffhookTitle.setText(number);
                if (mCurrPage == 0)
                    mIncoming.vIncomingTitle.setText(number);
            }

            mOffhook.oWallpaper.setImageDrawable(wallpaper);
            if (mCurrPage == 0)
                mIncoming.iWallpaper.setImageDrawable(wallpaper);
            // Dropping the field leaves the drawable held only by the image views.
            wallpaper = null;

            // With the gui setting on, the page containers are set invisible here rather than
            // shown with the rest of the screen.
            if (mSettings.gui) {
                oParent.setVisibility(View.INVISIBLE);
                if (mCurrPage == 0)
                    iParent.setVisibility(View.INVISIBLE);
            }

            // For the translucent theme the containers listed here are blurred over the off-hook
            // wallpaper, and the incoming container is included only when that page exists.
            if (mTheme == CallTheme.TRANSLUCENT) {
                List<BlurTask.ViewItem> items = new ArrayList<BlurTask.ViewItem>();
                if (mCurrPage == 0)
                    items.add(new BlurTask.ViewItem(mIncoming.iBottomContainer, true));
                items.add(new BlurTask.ViewItem(mOffhook.oTopContainer, false));
                items.add(new BlurTask.ViewItem(mOffhook.oBottomContainer, true));
                applyBlur(mContext, mOffhook.oWallpaper, items);
            }
            else {
                AnimUtils.fadeIn(mPager, -1);
            }

            // Only the incoming page has a start animation, so it runs only when that page was
            // built.
            if (mCurrPage == 0)
                mIncoming.startAnim();

            // Fires last, after texts, wallpapers and the fade-in have been started.
            if (mOnScreenDrawedListener != null)
                mOnScreenDrawedListener.onScreenDrawed();
        }
    }



    //---------------------
    //------------------ Return Picture Drawable (from DB, SD card or default)
    //---------------------
    public Drawable getPicture(Context context, ContactData data, boolean skipThumbnail) {
        // Picks the picture by precedence: a custom picture path (and, unless skipped, an async
        // thumbnail load), then a stored photo file, then the noPhoto setting for a known contact
        // or the unknown setting when data is null.
        String picturePath = null;
        Drawable returnValue = null;
        boolean defaultPhoto = true;
        if (data != null) {
            defaultPhoto = data.mIsDefaultPicture;
        }
        // defaultPhoto starts true, so this branch is reached only with non-null data.
        if (!defaultPhoto) {
            picturePath = data.mPicture;
            if (!skipThumbnail) {
                if (data.mIsThumbnail && data.mThumbnail != null) {
                    loadThumbnail(Uri.parse(data.mThumbnail));
                }
            }
        }
        else if (data != null && data.mPhotoFile != -1) {
            returnValue = Function.getPhoto(context, data.mPhotoFile);
        }
        // Reached also in the custom-path branch, where returnValue is still null and picturePath
        // holds data.mPicture.
        if (returnValue == null) {
            if (picturePath == null) {
                if (data != null) {
                    picturePath = mSettings.noPhoto;
                }
                else {
                    picturePath = mSettings.unknown;
                }
            }

            try {
                returnValue = Drawable.createFromPath(picturePath);
            } catch (OutOfMemoryError ex) {
                // On running out of memory the file is decoded again at half width and half
                // height, so a 2000x1000 image becomes 1000x500 and needs about a quarter of the
                // memory.
                ex.printStackTrace();
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = 2;
                returnValue = new BitmapDrawable(context.getResources(),
                        BitmapFactory.decodeFile(picturePath, opt));
            }
        }
        return returnValue;
    }


    /**
     * PrepareScreen starts in the constructor, so the listener is called only if it is set before
     * that task's onPostExecute runs on the main thread.
     */
    public void setOnScreenDrawedListener(OnScreenDrawEndListener listener) {
        mOnScreenDrawedListener = listener;
    }

    public interface OnScreenDrawEndListener {
        public void onScreenDrawed();
    }
}
