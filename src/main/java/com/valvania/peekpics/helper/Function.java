/*
 * Static helpers shared across the app: contact queries against the contacts provider, file and
 * image-cache removal, popup list menus, date and duration formatting, small view and drawable
 * changes, a random ringtone pick from a playlist table, and creation of a save location. The
 * methods keep no state of their own; each works only on the Context, views or database its caller
 * passes in. getMaxCount and getNewContactId work as a pair: a count taken before contacts change
 * is later passed in as maxCount, so a larger count marks the last row by id as new.
 * NegativeDismiss is one shared listener instance for any dialog button.
 */
package com.valvania.peekpics.helper;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.ListPopupWindow;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.helper.Adapters.SortAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class Function {

	/**
	 * Counts contacts that have a phone number and a non-empty display name. getNewContactId uses
	 * the same filter, so its count can be compared with this one. The cursor is closed before
	 * returning.
	 */
	public static int getMaxCount(Context ctx) {
		String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " + ContactsContract.Contacts.DISPLAY_NAME + " <> ''";
		Cursor cursor = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, selection, null, null);
		int ret = cursor.getCount();
		cursor.close();
		return ret;
	}

	// get newly added contact id
	public static String getNewContactId(Context ctx, int maxCount) {
		// Only column 0, the lookup key, is read below.
		String[] projection = {ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};

		String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " + ContactsContract.Contacts.DISPLAY_NAME + " <> ''";

		// Ordered by id, which grows as contacts are added.
		Cursor cursor = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, ContactsContract.Contacts._ID);

		// Stays null when the cursor is empty or the count has not grown past maxCount.
		String lookupKey = null;

		// Example: maxCount 10 was taken earlier and 11 rows match now, so row 10, the last, is
		// returned; with 10 or fewer rows the result is null.
		if (cursor.moveToFirst()) {
			int count = cursor.getCount();

			// The last row, the highest id, is taken as the newly added contact.
			if (maxCount < count && cursor.moveToPosition(count - 1))
				lookupKey = cursor.getString(0);
		}
		cursor.close();
		return lookupKey;
	}

	/**
	 * Finds the contact that owns a phone number through the phone lookup filter URI. The number
	 * is URI-encoded so characters such as '+' or '#' stay inside one path segment. Returns the
	 * first match's lookup key, or null if nothing matches.
	 */
	public static String getLookupKey(Context ctx, String number) {
		String[] projection = {ContactsContract.Contacts.LOOKUP_KEY};
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);

		String lookupKey = null;
		if (cursor.moveToFirst())
		    lookupKey = cursor.getString(0);
		cursor.close();
		return lookupKey;
	}
	
	/**
	 * Collects the phone numbers stored for one contact, matched by lookup key. Each row adds its
	 * normalized form when there is one, otherwise the number as typed. Rows with neither are
	 * skipped, so the list can be empty but never holds null. Duplicate numbers from separate rows
	 * are kept.
	 */
	public static ArrayList<String> getNumberList(Context ctx, String lookupKey) {

		ArrayList<String> numList = new ArrayList<>();
		String[] projection = new String[] {
			ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
		};
		
		String criteria = ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?";
		
		// The final null is the cancellation signal, so this query cannot be cancelled.
		Cursor pCur = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, criteria, new String[] { lookupKey }, null, null);
        
		while (pCur.moveToNext()) {
			// Column 2 is NORMALIZED_NUMBER and column 1 is NUMBER, in projection order.
			String number = pCur.getString(2);
			if (null == number) {
				number = pCur.getString(1);
			}
			if (null != number) {
				numList.add(number);
			}
		}
		pCur.close();
		return numList;
	}

	/**
	 * Shared click listener that only dismisses the dialog it is given. It holds no reference to
	 * any dialog, so one instance serves every negative button.
	 */
	public static DialogInterface.OnClickListener NegativeDismiss = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	/**
	 * Deletes a regular file. The path is taken from the root: a separator is put in front, so
	 * "sdcard/a.jpg" becomes "/sdcard/a.jpg". Missing paths and directories are left alone. With
	 * clearCache, the image loader's memory and disk caches drop the entry, so a stale copy is not
	 * shown.
	 */
	public static void removeFile(Context ctx, String path, boolean clearCache) {
		path = File.separator + path;
        File file = new File(path);

        if(file.exists() && file.isFile()) {
            file.delete();
            if (clearCache) {
                path = "file://" + path;
                // The caches can only be reached once the loader is initialized, so a default
                // configuration is used if none was set up before.
                if (!ImageLoader.getInstance().isInited())
                    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(ctx));
                MemoryCacheUtils.removeFromCache(path, ImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache(path, ImageLoader.getInstance().getDiskCache());
            }
        }
	}

	/**
	 * Shows a modal popup list anchored to v, with entries drawn by SortAdapter for the given
	 * sortOrder. The selector and background are set after show() because the popup's list view is
	 * only created by show(); before that getListView() returns null.
	 */
	public static void showListMenu(Context ctx, final ListPopupWindow lpw, View v, AdapterView.OnItemClickListener listener, CharSequence[] list, int sortOrder, int listWidth) {
        lpw.setModal(true);
        lpw.setAdapter(new SortAdapter(ctx, R.layout.sort_list_item, list, sortOrder));
        lpw.setWidth(listWidth);
        lpw.setAnchorView(v);
        lpw.setOnItemClickListener(listener);
        lpw.show();
        lpw.getListView().setSelector(AppTheme.getThemeAttrDrawable(ctx, R.attr.listviewDrawable));
        lpw.getListView().setBackgroundResource(AppTheme.getThemeAttrColorResource(ctx, R.attr.colorBG));
    }

    /**
     * Formats milliseconds as a clock-style duration. Example: 75000 gives "01:15", and 3725000
     * gives "1:02:05". From 24 hours on, the hour field wraps back to 0.
     */
    public static String formatDuration(long duration) {
        // An hour or more shows its hours, which "mm:ss" would drop.
        final SimpleDateFormat formatter = new SimpleDateFormat(duration < 3600000 ? "mm:ss" : "H:mm:ss", Locale.ENGLISH);
        // A duration, not a clock time: the local zone's offset must not be added.
        formatter.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return formatter.format(duration);
    }

	// the grid column number prefs are stored as string sets,
	// so the value is read with an iterator
	public static int getValueFromSet(SharedPreferences prefs, String key) {
		// Returns 0 when no set is stored. Only the first element the iterator yields is read. A
		// non-numeric string throws NumberFormatException.
		Set<String> strSet = prefs.getStringSet(key, null);
		return (strSet == null) ? 0 : Integer.parseInt(strSet.iterator().next());
	}

	/**
	 * Returns the current local time as "yyyy-MM-dd HH:mm:ss". formatDateTime parses the same
	 * pattern, so this output can be passed back in.
	 */
	public static String getTimeStamp() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return sdf.format(new Date());
	}

	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string in the local time zone. The result is formatted in the
	 * device locale with date, time, year and an abbreviated month. A string that does not parse
	 * prints a stack trace and returns null.
	 */
	public static String formatDateTime(Context ctx, String dateTime) {
		String finalDateTime = null;
		SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		Date date;
		try {
			date = iso8601Format.parse(dateTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		int flags = DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_MONTH;
		finalDateTime = DateUtils.formatDateTime(ctx,date.getTime(),flags);
		return finalDateTime;
	}

	public static void showProgress(Context ctx, final View main, final View view) {
		ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress_bar);
		// SRC_IN keeps the spinner's shape and alpha but replaces its colour with the theme's
		// primary colour.
		pb.getIndeterminateDrawable().setColorFilter(AppTheme.getThemeAttrColor(ctx, R.attr.colorPrimary), PorterDuff.Mode.SRC_IN);
		view.setVisibility(View.VISIBLE);
	}

    /**
     * Applies the search highlight style to the first occurrence of text in mainText, then sets
     * the result on tv. The match is case-sensitive. Example: with mainText "Holiday" and text
     * "lid", the span covers characters 2 to 5.
     */
    public static void formatText(Context ctx, TextView tv, String mainText, String text) {
        SpannableString ss  = new SpannableString(mainText);
        int start = mainText.indexOf(text);
        ss.setSpan(new TextAppearanceSpan(ctx, R.style.searchTextHiglight), start, start + text.length(), 0);
        tv.setText(ss);
    }

    /**
     * When checked, shows a check mark as the left compound drawable. Otherwise it clears all
     * compound drawables, including any top, right or bottom ones.
     */
    public static void setChecked(Context ctx, TextView tv, boolean checked) {
        if (checked)
            tv.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(ctx, R.drawable.checked), null, null, null);
        else
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        tv.invalidate();
    }

	/**
	 * Recreates the activity by finishing it and starting a new instance of the same class. The
	 * fade override must come right after startActivity for it to replace the default transition.
	 */
	public static void restart(Activity act) {
		act.finish();
		act.startActivity(new Intent(act, act.getClass()));
		act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);		
	}

	/**
	 * Tests whether the view's current bounds overlap playRect. getX and getY include translation,
	 * so a view being dragged is tested where it is drawn. Both rectangles must be in the parent's
	 * coordinates.
	 */
	public static boolean isHovered(View view, RectF playRect) {
		float left = view.getX();
		float top = view.getY();
		
		RectF rect2 = new RectF(left, top, left + view.getWidth(), top + view.getHeight());
		
		return RectF.intersects(playRect, rect2);
	}

	/**
	 * Maps an angle in degrees to 1 to 4 by its sign and the ±90 boundaries: 0 to 90 gives 1,
	 * above 90 gives 4, -90 and below gives 2, and between -90 and 0 gives 3. Examples: 45 gives
	 * 1, 135 gives 4, -135 gives 2, -45 gives 3.
	 */
	public static int getQuadrant(float degree) {
		int ret;
		if (degree >= 0) {
			if (degree <= 90)
				ret = 1;
			else
				ret = 4;
		} else {
			if (degree <= -90)
				ret = 2;
			else
				ret = 3;
		}
		return ret;
	}

    /**
     * The bitmap is centre-cropped and scaled to a size-by-size square, then wrapped in
     * RoundImage. With a non-zero inset, an oval of color sits behind it and the image is inset by
     * that many pixels on each side, so the colour shows around it. With inset 0 the wrapped image
     * is returned alone.
     */
    public static Drawable getThumbnail(Bitmap thumb, int size, int color, int inset) {

        Drawable d = new RoundImage(ThumbnailUtils.extractThumbnail(thumb, size, size));
        if (inset != 0) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(color);
            gd.setShape(GradientDrawable.OVAL);
            Drawable[] layers = {gd, d};
            d = new LayerDrawable(layers);
            ((LayerDrawable) d).setLayerInset(1, inset, inset, inset, inset);
        }
        return d;
    }

	/**
	 * Hides the second layer by setting its alpha to 0. mutate() runs first so other drawables
	 * that share the same constant state are not changed. The button's drawable must be a
	 * LayerDrawable with at least two layers, or a cast or index exception is thrown.
	 */
	public static void hideActive(ImageButton ib) {
		LayerDrawable layers = (LayerDrawable) ib.getDrawable().mutate();
		layers.getDrawable(1).setAlpha(0);
	}

	/**
	 * Loads a contact's full-size display photo by its photo file id. Returns null when the
	 * provider has no such photo. The descriptor is closed in finally whether decoding succeeded
	 * or not.
	 */
	public static Drawable getPhoto(Context ctx, long id) {
        AssetFileDescriptor fd = null;
        Drawable bd;
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, id);
        try {
            fd = ctx.getContentResolver().openAssetFileDescriptor(photoUri, "r");
            if (fd != null) {
                bd = new BitmapDrawable(ctx.getResources(), BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor()));
            } else
                bd = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bd = null;
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bd;
    }


	/**
	 * setActualDefaultRingtoneUri writes system settings, so the app needs permission to write
	 * them.
	 */
	public static void changeRingtone(Context ctx, SQLiteDatabase db, long playlistID) {
		String[] projection = {"ringtone_id", "ringtone"};
        String selection = "id = ?";
		String[] selectionArgs = {Long.toString(playlistID)};
		// Picks one ringtone row of the playlist at random; an empty playlist leaves the ringtone
		// as it is. Column 1 is a file path that selects the media content URI, and column 0 is
		// appended to it as the id.
		Cursor c = db.query("Ringtones", projection, selection, selectionArgs, null, null, null);
		// Example: 5 rows give nextInt(5), which is 0 to 4 and always a valid position. The count
		// check runs first because nextInt throws when given 0.
		if (c.getCount() > 0 && c.moveToPosition(new Random().nextInt(c.getCount()))) {
			RingtoneManager.setActualDefaultRingtoneUri(
					ctx,
					RingtoneManager.TYPE_RINGTONE,
					Uri.withAppendedPath(
							MediaStore.Audio.Media.getContentUriForPath(c.getString(1)),
                            c.getString(0)));
		}
		c.close();
	}

    /**
     * On Lollipop and later, with mounted storage, the file is created through DocumentFile under
     * <app name>/<type>. Otherwise a file URI is built and the directories are created. Returns
     * null if a directory or the file cannot be created.
     */
    public static Uri createSaveUri(Context ctx, String type, String fileName, String mime) {

        Uri fileUri = null;
        boolean hasExternal = false;
        File extDir = Environment.getExternalStorageDirectory();
        String appName = ctx.getResources().getString(R.string.app_name);
        File saveDir;

        // saveDir is used only by the file-URI branch below; the DocumentFile branch builds its
        // own <app name>/<type> path.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // We can read and write the media
            hasExternal = true;
            saveDir = new File(extDir.getAbsolutePath() + File.separator + appName + File.separator + type + File.separator);
        } else {
            saveDir = new File(ctx.getFilesDir() + File.separator + type + File.separator);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasExternal) {
            DocumentFile pickerDir = DocumentFile.fromFile(extDir);
            DocumentFile appCatalog = pickerDir.findFile(appName);
            // findFile matches by name. A missing directory is created here, and a null from
            // createDirectory makes the method return a null URI.
            if (appCatalog == null || !appCatalog.exists()) {
                appCatalog = pickerDir.createDirectory(appName); // app directory
            }
            if (appCatalog != null) {
                DocumentFile photoCatalog = appCatalog.findFile(type);
                if (photoCatalog == null || !photoCatalog.exists()) {
                    photoCatalog = appCatalog.createDirectory(type); // sub directory
                }
                if (photoCatalog != null) {
                    DocumentFile newFile = photoCatalog.createFile(mime, fileName); // new file
                    if (newFile != null)
                        fileUri = newFile.getUri();
                }
            }
        } else {
            if (!saveDir.exists())
                saveDir.mkdirs();
            // Only a URI is built here; the file itself is not created.
            File file = new File(saveDir, fileName);
            if (file != null)
                fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

}
