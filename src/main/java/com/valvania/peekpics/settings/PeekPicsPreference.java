/*
 * Shows a preference row with a preview image loaded from a file path that the app's shared
 * preferences store under this preference's key. The constructor creates the image loader and the
 * loading listener once. onBindViewHolder reads the path each time the row is bound and passes it
 * to Universal Image Loader as a file URI.
 */
package com.valvania.peekpics.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.helper.ImageUtils;
import com.valvania.peekpics.helper.MyImageLoadingListener;
import com.valvania.peekpics.peekPICsApp;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PeekPicsPreference extends Preference {

    private SharedPreferences mPrefs = peekPICsApp.getInstance().getPreferences();
    private ImageLoader mImageLoader;
    private final MyImageLoadingListener mImageLoadingListener;

    public PeekPicsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mImageLoader = ImageUtils.getImageLoader(context);
        mImageLoadingListener = new MyImageLoadingListener(context, false);
        setLayoutResource(R.layout.settings_peekpics_list_item);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);


            ImageView preview = (ImageView) holder.findViewById(android.R.id.icon1);
            String imagePath = mPrefs.getString(getKey(), null);

            // With no stored path, the preview's visibility stays as the layout sets it.
            if (imagePath != null) {
                preview.setVisibility(View.VISIBLE);
                mImageLoader.displayImage("file:///" + imagePath, preview, mImageLoadingListener);
            }

    }

}
