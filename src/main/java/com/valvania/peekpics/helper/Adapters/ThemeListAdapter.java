/*
 * Lists installed theme packages as cards and lets the user pick one as the active theme. The
 * constructor creates one placeholder per package holding only its name. Binding a placeholder
 * starts a LoadThemePreview task that checks the package's signature and installer, reads its
 * cover, theme_id and theme_name resources, and replaces the placeholder in mThemes. A finished
 * preview fills its holder if that holder still shows the same row. A click stores the chosen
 * theme id in preferences and moves the checked mark to that row; mThemeId and mDisplayedImages
 * are shared by all holders and tasks.
 */
package com.valvania.peekpics.helper.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.peekPICsApp;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;

public class ThemeListAdapter extends
		RecyclerView.Adapter<ThemeListAdapter.ThemeViewHolder> {

	/**
	 * Per-row state; icon, id and title stay null until the package's resources load, and a null
	 * id marks the row as not loaded.
	 */
	private class ThemePreviewItem {
		final String mPackName;
		final Drawable icon;
		final String id;
		final String title;
		public boolean isChecked;

		public ThemePreviewItem(String packName, Drawable icon, String id,
				String title) {
			this.mPackName = packName;
			this.icon = icon;
			this.id = id;
			this.title = title;
		}

		public boolean isChecked() {
			return isChecked;
		}

		public void setChecked(boolean checked) {
			this.isChecked = checked;
		}
	}

	/**
	 * Loads one row's preview off the main thread, writes it into mThemes at mPosition, and hands
	 * it to the holder in onPostExecute.
	 */
	private class LoadThemePreview extends
			AsyncTask<Void, Void, ThemePreviewItem> {

		private int mPosition;
		private ThemeViewHolder mViewHolder;
		private String mPackName;
		private String mParentPack;

		public LoadThemePreview(ThemeViewHolder viewHolder, String packName,
				int position) {
			this.mViewHolder = viewHolder;
			this.mPackName = packName;
			this.mPosition = position;
			// The app's own package needs no separate context, and doInBackground checks against
			// this name.
			this.mParentPack = mContext.getPackageName();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected ThemePreviewItem doInBackground(Void... arg0) {
			// get package context
			Context packageContext = mContext;
			// If the package context can't be created, the app's own context is kept.
			if (!mPackName.equals(mParentPack)) {
				try {
					packageContext = mContext.createPackageContext(mPackName,
							Context.CONTEXT_IGNORE_SECURITY);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

			PackageManager pm = mContext.getPackageManager();

			// Verify
			// check package signature against the expected SHA digest
			boolean matchSignatureVerify = false;
			try {
				PackageInfo pi = pm.getPackageInfo(mPackName,
						PackageManager.GET_SIGNATURES);
				// A match on any one of the package's signatures is enough; each signature's SHA
				// digest is Base64-encoded with default flags, which end the string with a
				// newline, and compared with a fixed expected string.
				for (Signature signature : pi.signatures) {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					String currentSignature = Base64.encodeToString(
							md.digest(), 0);

					if ("1aruApMiCDaB3yns9j6rkfTX4P4=\n"
							.equals(currentSignature)) {
						matchSignatureVerify = true;
					}
				}
			} catch (Exception ex) {
				// Any failure here, including a missing package or no signatures, leaves the
				// signature check false.
				Log.e("HtmlTextView", ex.getMessage()
						+ " Failed to get a signature for the package: "
						+ mPackName);
			}

			// Verify
			// check installer package name
			String installerPackageName = pm
					.getInstallerPackageName(mPackName);
			// A package with no recorded installer fails this check.
			boolean matchInstallerVerify = (installerPackageName != null && installerPackageName
					.startsWith("com.android.vending"));

			// get theme info
			ThemePreviewItem themePreview = null;
			// Only packages passing both checks get a preview; others return null, so their card
			// is never filled.
			if (matchSignatureVerify && matchInstallerVerify) {
				Resources mResources = packageContext.getResources();
				try {
					Drawable icon = ContextCompat.getDrawable(packageContext,
							mResources.getIdentifier("cover", "drawable",
									mPackName));
					String id = mResources.getString(mResources.getIdentifier(
							"theme_id", "string", mPackName));
					String title = mResources.getString(mResources
							.getIdentifier("theme_name", "string", mPackName));
					// The new entry starts unchecked, and onPostExecute sets its mark from
					// mThemeId.
					mThemes.set(mPosition, new ThemePreviewItem(mPackName, icon,
							id, title));
				} catch (Exception e) {
					e.printStackTrace();
				}
				themePreview = mThemes.get(mPosition);
			}

			return themePreview;
		}

		@Override
		protected void onPostExecute(final ThemePreviewItem result) {
			super.onPostExecute(result);

			// A null id means loading failed and the placeholder came back.
			if (result != null && result.id != null) {
				// The mark is decided when loading ends, against whatever theme is active at that
				// moment.
				result.setChecked(result.id.equals(mThemeId));
				// A holder recycled for another row meanwhile is left to that row's own load.
				if (mViewHolder.getAdapterPosition() == mPosition)
					mViewHolder.fill(result);
			}
		}
	}

	public class ThemeViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		public final CardView parent;
		public final ImageView icon;
		public final TextView title;

		private ThemePreviewItem mItem;

		public ThemeViewHolder(Context context, View v) {
			super(v);
			parent = (CardView) v.findViewById(android.R.id.content);
			icon = (ImageView) v.findViewById(android.R.id.icon);
			title = (TextView) v.findViewById(android.R.id.text1);
			v.setOnClickListener(this);
		}

		/**
		 * A row whose id is still null starts a new load each time it is bound, so rebinding an
		 * unfinished or failed row starts another task for the same position; loaded rows are
		 * filled at once.
		 */
		public void bind(ThemeViewHolder holder, ThemePreviewItem item) {
			mItem = item;
			if (mItem.id == null) {
				new LoadThemePreview(holder,
						mItem.mPackName, getAdapterPosition()).execute();
			} else {
				fill(mItem);
			}
		}

		public void fill(ThemePreviewItem item) {
			if (item.isChecked == true) {
				Function.setChecked(mContext, title, true);
			} else {
				Function.setChecked(mContext, title, false);
			}
			// The icon and title come from the theme package's own resources.
			icon.setImageDrawable(item.icon);
			title.setText(item.title);
			// Every filled card is shown, but it animates in only the first time a theme id is
			// filled. Later binds of the same id, in this or a recycled holder, skip the animation.
			parent.setVisibility(View.VISIBLE);
			if (mDisplayedImages.add(item.id)) {
				parent.startAnimation(AnimationUtils.loadAnimation(mContext,
						R.anim.change_preview));
			}
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();

			// Clicking the theme that is already checked does nothing.
			if (mThemes.get(position).isChecked() != true) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString("my_theme_id", mThemes.get(position).id);
				// commit writes the preference synchronously before the in-memory state changes.
				editor.commit();
				// Rows that finish loading later compare with the new id.
				mThemeId = mThemes.get(position).id;

				// Only the clicked row stays checked; notifyDataSetChanged then rebinds every row
				// so loaded ones refill with the new mark.
				for (int i = 0; i < mThemes.size(); i++)
					mThemes.get(i).setChecked((i == position) ? true : false);

				notifyDataSetChanged();
			}
		}
	}

	private SharedPreferences mPrefs;
	private Context mContext;
	/**
	 * Theme ids whose card has already animated in; shared by all holders and never cleared.
	 */
	private HashSet<String> mDisplayedImages;
	/**
	 * Id of the active theme, read from preferences with the app's own theme_id string as the
	 * default.
	 */
	private String mThemeId;

	/**
	 * One entry per installed theme in the given order, so indexes match adapter positions; load
	 * tasks replace entries in place.
	 */
	private ArrayList<ThemePreviewItem> mThemes;

	public ThemeListAdapter(final Context context,
			final ArrayList<PackageInfo> installedThemes) {

		mContext = context;
		mDisplayedImages = new HashSet<String>();
		mPrefs = peekPICsApp.getInstance().getPreferences();
		mThemeId = mPrefs.getString("my_theme_id",
				mContext.getResources().getString(R.string.theme_id));

		// load themes into Array
		mThemes = new ArrayList<ThemePreviewItem>();
		// Only the package name is kept from each PackageInfo.
		for (PackageInfo entry : installedThemes) {
			mThemes.add(new ThemePreviewItem(entry.packageName, null, null,
					null));
		}
	}

	@Override
	public ThemeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		final Context c = viewGroup.getContext();
		final View v = LayoutInflater.from(c).inflate(R.layout.theme_list_item,
				viewGroup, false);
		return new ThemeViewHolder(c, v);
	}

	@Override
	public void onBindViewHolder(ThemeViewHolder holder, int position) {
		holder.bind(holder, mThemes.get(position));
	}

	@Override
	public int getItemCount() {
		return mThemes == null ? 0 : mThemes.size();
	}
}
