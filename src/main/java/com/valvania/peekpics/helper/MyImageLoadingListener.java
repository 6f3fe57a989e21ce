/*
 * Image loader callbacks that show each loaded bitmap as a thumbnail ringed in the theme's accent
 * colour. If there is no image, they show a tinted placeholder instead. With playAnim, the view is
 * hidden while loading and shown with an animation when done; if the load is cancelled, the view
 * is just shown again.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.peekPICsApp;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class MyImageLoadingListener extends SimpleImageLoadingListener {

	private boolean mPlayAnim;
    private int mItemHeight;

    private Context mContext;
    private int borderWidth;
    private int borderColor;
	public MyImageLoadingListener(Context ctx, boolean playAnim) {
        mContext = ctx;
		mPlayAnim = playAnim;
        Resources res = mContext.getResources();
        // Thumbnails are cropped to a square of this height.
        mItemHeight = res.getDimensionPixelSize(R.dimen.item_height_default);
        // Twice the border dimension is passed to getThumbnail as its inset, so the accent colour
        // shows that wide on each side.
        borderWidth = res.getDimensionPixelSize(R.dimen.border_width) * 2;
        borderColor = ContextCompat.getColor(mContext, peekPICsApp.getInstance().getAppTheme().mAccent);
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
        if (mPlayAnim)
		    view.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        ImageView imageView = (ImageView)view;
		if (loadedImage != null) {
            imageView.setImageDrawable(Function.getThumbnail(loadedImage, mItemHeight, borderColor, borderWidth));
		} else {
            // SRC_ATOP keeps the placeholder's shape but draws it in the accent colour.
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.no_photo);
            drawable.setColorFilter(new PorterDuffColorFilter(borderColor, PorterDuff.Mode.SRC_ATOP));
            imageView.setImageDrawable(drawable);
		}

        // The view is made visible before the animation starts, since an invisible view would play
        // it unseen.
        if (mPlayAnim) {
            imageView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.change_preview);
            imageView.startAnimation(anim);
        }
	}

	// A failed load shows the placeholder, as a load without a bitmap does.
	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		onLoadingComplete(imageUri, view, null);
	}

	// A cancelled load leaves the image to whatever load follows, but shows the view again.
	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		if (mPlayAnim)
			view.setVisibility(View.VISIBLE);
	}

}
