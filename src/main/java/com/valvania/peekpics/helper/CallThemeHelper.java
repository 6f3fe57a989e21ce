/*
 * Application-wide singleton that turns the selected CallTheme into border color, border offset
 * and item height in pixels. init must run before the public fields are read.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.valvania.peekpics.R;

public class CallThemeHelper {
    private static CallThemeHelper sHelper = null;
    public int mOffset;
    public int mItemHeight;
    public int mBorderColor;
    private CallTheme mCallTheme;
    private Context mContext;

    private CallThemeHelper(Context context) {
        mContext = context;
    }

    public static synchronized CallThemeHelper getInstance(final Context context) {
        if (sHelper == null) {
            sHelper = new CallThemeHelper(context.getApplicationContext());
        }
        return sHelper;
    }

    /**
     * The theme must be non-null, or the switch throws NullPointerException. The defaults are a
     * white border, the border_width offset and profile_pic_size.
     */
    public void init(final CallTheme theme) {
        mCallTheme = theme;
        int borderColor = Color.WHITE;
        int offset = mContext.getResources().getDimensionPixelSize(R.dimen.border_width);
        int dimenId = R.dimen.profile_pic_size;


        switch (mCallTheme) {
            case TRANSLUCENT:
                borderColor = ContextCompat.getColor(mContext, R.color.medium_gray);

                break;
            case GLOW:
                borderColor = Color.BLACK;
                dimenId = R.dimen.icon_photo_88;
                break;
            // DARK falls into the SILVER case, so it gets icon_photo_88 and a zero offset and
            // keeps the white border. GLOW keeps the border_width offset.
            case DARK:
                dimenId = R.dimen.icon_photo_88;
                // fall through
            case SILVER:
                offset = 0;
                break;
            default:
                break;
        }
        mBorderColor = borderColor;
        mOffset = offset;
        mItemHeight = mContext.getResources().getDimensionPixelSize(dimenId);
    }

    public CallTheme getCallTheme() {
        return mCallTheme;
    }
}
