/*
 * Computes theme-dependent drawing values once and caches them in a lazily created singleton.
 * Border colour, border offset and item height come from the call theme. Primary and accent
 * colours come from the app theme. The first call needs InCallPresenter to already hold its
 * settings and call theme, because all fields are fixed at that point.
 */
package com.valvania.peekpics.phone;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.valvania.peekpics.R;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.CallTheme;
import com.valvania.peekpics.helper.MySettings;
import com.valvania.peekpics.peekPICsApp;

public class SettingsHelper {
    public final MySettings mSettings;
    public final CallTheme mCallTheme;
    public final int mBorderColor;
    public final int mOffset;
    public final int mItemHeight;
    public final int mPrimaryColor;
    public final int mAccentColor;
    private static SettingsHelper sHelper = null;
    /**
     * Synchronized so that concurrent first calls cannot build two instances. The application
     * context stops the singleton from holding an activity.
     */
    public static synchronized SettingsHelper getInstance(Context context) {
        if (sHelper == null) {
            sHelper = new SettingsHelper(context.getApplicationContext());
        }
        return sHelper;
    }
    private SettingsHelper(Context context) {
        mSettings = InCallPresenter.getInstance().getSettings();
        mCallTheme = InCallPresenter.getInstance().getCallTheme();
        int color = Color.WHITE;
        int offset = context.getResources().getDimensionPixelSize(R.dimen.border_width);
        int dimen = R.dimen.profile_pic_size;
        // TRANSLUCENT uses a gray border and keeps the offset. GLOW uses a black border and the 88
        // photo size. DARK uses white, the 88 size and zero offset. SILVER uses white and zero
        // offset. Any other theme uses white, the border width and the profile picture size.
        switch (mCallTheme) {
            case TRANSLUCENT:
                color = ContextCompat.getColor(context, R.color.medium_gray);
                break;
            case GLOW:
                color = Color.BLACK;
                dimen = R.dimen.icon_photo_88;
                break;
            case DARK:
                dimen = R.dimen.icon_photo_88;
                // falls through: DARK also has no border offset
            case SILVER:
                offset = 0;
                break;
            default:
                break;
        }
        mBorderColor = color;
        mOffset = offset;
        // Resolves the chosen dimension resource to whole pixels.
        mItemHeight = context.getResources().getDimensionPixelSize(dimen);
        AppTheme appTheme = peekPICsApp.getInstance().getAppTheme();
        mPrimaryColor = ContextCompat.getColor(context, appTheme.mPrimary);
        mAccentColor = ContextCompat.getColor(context, appTheme.mAccent);
    }
}
