package com.valvania.peekpics.helper;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.peekPICsApp;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DropboxImageLoadingListener extends SimpleImageLoadingListener {
	private Context mContext;
	private boolean mPlayAnim;
	private int itemHeight;
	private int borderColor;
	private int borderWidth;

	
	public DropboxImageLoadingListener(Context context, boolean playAnim) {
		this.mContext = context;
		this.mPlayAnim = playAnim;
		itemHeight = context.getResources().getDimensionPixelSize(R.dimen.item_height_default);
		borderColor = AppTheme.getThemeAttrColor(context, R.attr.colorAccent);
		// The cast truncates the dimension before it is doubled, so 1.5 px becomes 1 and then 2.
		borderWidth = (int) context.getResources().getDimension(R.dimen.border_width) * 2;
	}

	@Override
	public void onLoadingComplete(String imageUri, View imgView, Bitmap loadedImage) {
		ImageView imageView = (ImageView) imgView;
		if (loadedImage != null) {
			if (!imageUri.contains("file:///")) {
				Uri userPic = Function.createSaveUri(mContext, Environment.DIRECTORY_PICTURES, "dropbox_user_pic.jpeg", "image/jpeg");
				if (userPic != null) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(new File(userPic.getPath()));						
						// Written at full quality. Any failure clears userPic, so the preference
						// below records null instead of a path to a partial file.
						loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					} catch (Exception e) {
						e.printStackTrace();
						userPic = null;
					} finally {
						try {
							if (fos != null) fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}							
				}
				SharedPreferences prefs = peekPICsApp.getInstance().getPreferences();
				SharedPreferences.Editor ed = prefs.edit();
				// When no save location could be created, or the picture could not be written, the
				// preference is set to null; commit writes it before the thumbnail is shown.
				ed.putString("dropbox_user_pic", userPic != null ? "file:///" + userPic.getPath() : null);
				ed.commit();
			}
			imageView.setImageDrawable(Function.getThumbnail(loadedImage, itemHeight, borderColor, borderWidth));
		}
		// Runs even when loadedImage is null, so the parent is made visible whether or not an
		// image arrived.
		animate(imageView);
	}

	private void animate(View imgView) {
		final View parent = (View) imgView.getParent();
		// The frame is drawn after the next layout pass, when the parent has its size. The
		// listener removes itself first, so it draws only once.
		parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				BitmapUtils.drawFrame(mContext, parent, 0, 0, 0, 0, 2, AppTheme.getThemeAttrColor(mContext, R.attr.colorNormal), 6, false);
			}
		});
		parent.setVisibility(View.VISIBLE);
		// When enabled, the image scales from 0 to full size on both axes over 200 ms.
		if (mPlayAnim) {
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(imgView, View.SCALE_X, 0f, 1f);
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(imgView, View.SCALE_Y, 0f, 1f);
			set.playTogether(scaleX, scaleY);
			set.setDuration(200);
			set.start();
		}
	}
}
