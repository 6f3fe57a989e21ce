/*
 * Shows AppData themes as cards, each with the theme's name and a picture loaded by Universal
 * Image Loader. Binding a holder sets the title and requests the image at the stored picture
 * address prefixed with the http: scheme. When an image arrives, the one shared listener shows and
 * animates its card the first time that address loads. Clicks go, with the row position, to the
 * listener set through setOnItemClickListener.
 */
package com.valvania.peekpics.helper.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.helper.AppData;
import com.valvania.peekpics.helper.ImageUtils;
import com.valvania.peekpics.helper.ItemClickHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashSet;

public class ThemeListAvailableAdapter extends
        RecyclerView.Adapter<ThemeListAvailableAdapter.ThemeAvailableViewHolder> {

    /**
     * A single instance serves every row; it finds the card from the image view it is handed, so
     * it needs no holder.
     */
    private class ThemeImageLoadingListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Climbing two parents from the image view reaches the card, so theme_list_item
                // must nest the icon exactly one container deep inside it.
                View parent = (View) imageView.getParent().getParent();
                // Only an address loading for the first time makes its card visible and animates
                // it; later loads of the same address change neither.
                if (mDisplayedImages.add(imageUri)) {
                    parent.setVisibility(View.VISIBLE);
                    parent.startAnimation(AnimationUtils.loadAnimation(mContext,
                            R.anim.change_preview));
                }
            }
        }
    }

    public class ThemeAvailableViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        public final CardView parent;
        public final ImageView icon;
        public final TextView title;

        private AppData mItem;

        public ThemeAvailableViewHolder(Context context, View v) {
            super(v);
            parent = (CardView) v.findViewById(android.R.id.content);
            icon = (ImageView) v.findViewById(android.R.id.icon);
            title = (TextView) v.findViewById(android.R.id.text1);
            v.setOnClickListener(this);
        }

        public void bind(AppData item) {
            mItem = item;
            title.setText(mItem.mThemeName);
            // The full address is the key in mDisplayedImages, so two themes with the same picture
            // animate only once between them.
            String imageAddress = "http:" + mItem.mPicture;
            mImageLoader.displayImage(imageAddress, icon, mThemeImageLoadingListener);
        }

        @Override
        public void onClick(View v) {
            // setOnItemClickListener must be called before the first click.
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    private Context mContext;
    private ItemClickHelper mItemClickListener;
    private ImageLoader mImageLoader;
    private HashSet<String> mDisplayedImages;
    private ThemeImageLoadingListener mThemeImageLoadingListener;
    private ArrayList<AppData> mList;

    public ThemeListAvailableAdapter(final Context context,
            final ArrayList<AppData> appList) {

        mContext = context;
        mImageLoader = ImageUtils.getImageLoader(context);
        // The list is kept by reference, not copied; a null list makes getItemCount throw.
        mList = appList;
        mDisplayedImages = new HashSet<String>();
        mThemeImageLoadingListener = new ThemeImageLoadingListener();
    }

    @Override
    public ThemeAvailableViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        final Context c = viewGroup.getContext();
        final View v = LayoutInflater.from(c).inflate(R.layout.theme_list_item,
                viewGroup, false);
        return new ThemeAvailableViewHolder(c, v);
    }

    @Override
    public void onBindViewHolder(ThemeAvailableViewHolder holder, int position) {
        holder.bind(mList.get(position));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setOnItemClickListener(final ItemClickHelper itemClickListener) {
        // Replaces any earlier listener; each click uses whichever listener is set when it
        // happens.
        this.mItemClickListener = itemClickListener;
    }
}
