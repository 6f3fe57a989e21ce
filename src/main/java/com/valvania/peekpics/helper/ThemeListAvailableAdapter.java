/*
 * Shows downloadable themes as cards with a name and a preview image fetched by Universal Image
 * Loader, and forwards row taps with their position to a registered ItemClickHelperAdapter.
 * Binding sets the title and asks the shared ImageLoader to display the picture URL in the card's
 * image view, using one shared listener. When an image finishes loading for a URI not yet seen,
 * the listener makes the image view's grandparent visible and animates it. Later loads of the same
 * URI leave it as it is.
 */
package com.valvania.peekpics.helper;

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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashSet;

public class ThemeListAvailableAdapter extends RecyclerView.Adapter<ThemeListAvailableAdapter.ThemeAvailableViewHolder> {

    private Context mContext;
    /**
     * Used as passed, without a copy, so changes the caller makes to the list show through once
     * the adapter is notified.
     */
    private ArrayList<AppData> mList;
    private ImageLoader mImageLoader;
    /**
     * Image URIs already revealed, shared by all rows through the single listener.
     */
    private HashSet<String> mDisplayedImages;
    private ItemClickHelperAdapter mItemClickListener;
    private ThemeImageLoadingListener mThemeImageLoadingListener;

    public ThemeListAvailableAdapter(Context context, ImageLoader imageLoader, ArrayList<AppData> list) {
        mContext = context;
        mImageLoader = imageLoader;
        mList = list;
        mDisplayedImages = new HashSet<>();
        mThemeImageLoadingListener = new ThemeImageLoadingListener();
    }

    @Override
    public ThemeAvailableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.theme_list_item, parent, false);

        return new ThemeAvailableViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(ThemeAvailableViewHolder viewHolder, int position) {
        viewHolder.bind(mList.get(position));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setOnItemClickListener(final ItemClickHelperAdapter itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public class ThemeAvailableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final CardView parent;
        public final ImageView icon;
        public final TextView title;

        private AppData mItem;

        public ThemeAvailableViewHolder(Context context, View itemView) {
            super(itemView);

            parent = (CardView) itemView.findViewById(android.R.id.content);
            icon = (ImageView) itemView.findViewById(android.R.id.icon);
            title = (TextView) itemView.findViewById(android.R.id.text1);

            itemView.setOnClickListener(this);
        }

        public void bind(AppData item) {
            mItem = item;

            title.setText(mItem.mThemeName);
            // The http scheme is prefixed to the stored picture value to form the request URL.
            String url = "http:" + mItem.mPicture;

            mImageLoader.displayImage(url, icon, mThemeImageLoadingListener);
        }

        @Override
        public void onClick(View v) {
            // Passes the position at click time rather than the bound item.
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    private class ThemeImageLoadingListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Walks two levels up from the image view to reach the view that is shown and
                // animated.
                View parent = (View) imageView.getParent().getParent();
                // Keyed by URI, so two rows with the same picture animate only once.
                boolean firstDisplay = !mDisplayedImages.contains(imageUri);
                if (firstDisplay) {
                    parent.setVisibility(View.VISIBLE);
                    parent.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.change_preview));

                    mDisplayedImages.add(imageUri);
                }
            }
        }
    }

}
