/*
 * Lists installed theme packages as cards, loading each card's cover, id and name in the
 * background and marking the theme whose id is saved under my_theme_id. Each package starts as a
 * placeholder item with a null id. Binding a placeholder starts a LoadThemePreview task that reads
 * the package's resources, replaces the item in mThemes at the row's position, and fills the
 * holder if it still shows that row. Binding a loaded item fills the card directly. A click on an
 * unchecked row saves its id to the shared preferences, moves the checked mark to that row and
 * rebinds all rows.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.peekPICsApp;

import java.util.ArrayList;
import java.util.HashSet;

public class ThemeListAdapter extends RecyclerView.Adapter<ThemeListAdapter.ThemeViewHolder> {

    private ArrayList<ThemePreviewItem> mThemes;
    private Context mContext;
    /**
     * Id of the selected theme. It starts from the saved preference, or from the app's own
     * theme_id string when none is saved, and clicks change it.
     */
    private String mThemeId;
    private SharedPreferences mPrefs;
    /**
     * Theme ids whose card has already been filled once, used to play the reveal animation only
     * the first time.
     */
    private HashSet<String> mDisplayedImages;

    public ThemeListAdapter(Context context, ArrayList<PackageInfo> themeList) {
        mContext = context;

        mDisplayedImages = new HashSet<String>();

        mPrefs = peekPICsApp.getInstance().getPreferences();
        mThemeId = mPrefs.getString("my_theme_id", mContext.getResources().getString(R.string.theme_id));

        mThemes = new ArrayList<>();
        for (PackageInfo e : themeList) {
            // Only the package name is known here; the null id marks the item as not yet loaded.
            mThemes.add(new ThemePreviewItem(e.packageName, null, null, null));
        }
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.theme_list_item, parent, false);

        return new ThemeViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder viewHolder, int position) {
        viewHolder.bind(viewHolder, mThemes.get(position));
    }

    @Override
    public int getItemCount() {
        return mThemes == null ? 0 : mThemes.size();
    }

    private class LoadThemePreview extends AsyncTask<Void, Void, ThemePreviewItem> {
        private String mPackName;
        private String mParentPack;
        private int mPosition;

        private ThemeViewHolder mViewHolder;

        public LoadThemePreview(ThemeViewHolder viewHolder, String packName, int position) {
            super();

            mViewHolder = viewHolder;
            mPackName = packName;
            mPosition = position;

            // The app's own package, whose resources are read through the adapter's own context
            // instead of a package context.
            mParentPack = mContext.getPackageName();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ThemePreviewItem doInBackground(Void... params) {
            Context packageContext = null;
            if (!mPackName.equals(mParentPack)) {
                try {
                    packageContext = mContext.createPackageContext(mPackName, Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                packageContext = mContext;
            }
            // When the package context cannot be made, the placeholder is returned unchanged. Its
            // null id makes onPostExecute skip it, and a later bind starts another load.
            if (packageContext == null) {
                return mThemes.get(mPosition);
            }
            Resources resources = packageContext.getResources();
            try {
                // Each resource is looked up by name in the theme package. A missing name gives
                // identifier 0, which makes the lookup throw and leaves the placeholder in place,
                // so the row is retried on its next bind.
                Drawable icon =
                        ContextCompat.getDrawable(packageContext, resources.getIdentifier("cover", "drawable", mPackName));
                String id = resources.getString(resources.getIdentifier("theme_id", "string", mPackName));
                String title = resources.getString(resources.getIdentifier("theme_name", "string", mPackName));
                // The loaded item replaces the placeholder, so later binds of this position go
                // straight to fill.
                mThemes.set(mPosition, new ThemePreviewItem(mPackName, icon, id, title));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mThemes.get(mPosition);
        }

        @Override
        protected void onPostExecute(ThemePreviewItem result) {
            super.onPostExecute(result);
            if (result != null && result.id != null) {
                // Checked state comes from comparing with the theme id read when the adapter was
                // built, or chosen since.
                result.setChecked(result.id.equals(mThemeId));
                // A holder recycled for another row meanwhile is left to that row's own load.
                if (mViewHolder.getAdapterPosition() == mPosition)
                    mViewHolder.fill(result);
            }
        }
    }

    private class ThemePreviewItem {
        final String mPackName;
        final Drawable icon;
        final String id;
        final String title;

        /**
         * Whether this theme is the selected one; set by onPostExecute on load and by onClick for
         * every row.
         */
        public boolean isChecked;

        public ThemePreviewItem(String packName, Drawable icon, String id, String title) {
            mPackName = packName;
            this.icon = icon;
            this.id = id;
            this.title = title;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final CardView parent;
        public final ImageView icon;
        public final TextView title;

        private ThemePreviewItem mItem;

        public ThemeViewHolder(Context context, View itemView) {
            super(itemView);
            parent = (CardView) itemView.findViewById(android.R.id.content);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            title = (TextView) itemView.findViewById(android.R.id.text1);

            itemView.setOnClickListener(this);
        }

        /**
         * The holder passed in by onBindViewHolder is the same object as this.
         */
        public void bind(ThemeViewHolder holder, ThemePreviewItem item) {
            mItem = item;

            if (mItem.id == null) {
                // The task fills this holder when it finishes, if the holder still shows this row.
                // The position is captured now, at bind time.
                new LoadThemePreview(holder, mItem.mPackName, getAdapterPosition()).execute();
            } else {
                fill(mItem);
            }
        }

        public void fill(ThemePreviewItem item) {
            if (item.isChecked) {
                Function.setChecked(mContext, title, true);
            } else {
                Function.setChecked(mContext, title, false);
            }
            // fill is reached only for items whose id is set, and the id is set only after cover,
            // id and name have all loaded.
            icon.setImageDrawable(item.icon);
            title.setText(item.title);

            // Every filled card is shown. add returns false for an id already shown, so the card is
            // animated only the first time each theme appears.
            parent.setVisibility(View.VISIBLE);
            if (mDisplayedImages.add(item.id)) {
                parent.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.change_preview));
            }
        }

        @Override
        public void onClick(final View v) {
            // The row's current position indexes mThemes, which has one entry per package in
            // adapter order.
            final int position = getAdapterPosition();

            // An already checked row is ignored, so repeated taps do not rewrite the preference.
            if (!mThemes.get(position).isChecked()) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("my_theme_id", mThemes.get(position).id);
                editor.commit();
                // Rows that finish loading later compare with the new id.
                mThemeId = mThemes.get(position).id;

                for (int i = 0; i < mThemes.size(); ++i) {
                    // Iterate through the list and change checkbox state.
                    mThemes.get(i).setChecked(i == position);
                }

                // Update the data set.
                notifyDataSetChanged();
            }
        }
    }
}
