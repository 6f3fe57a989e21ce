/*
 * Maps each selectable UI theme to its style resource and three color resources, and offers static
 * helpers that read colors, resource ids and drawables from the current theme's attributes.
 * getTheme finds the theme whose primary color resolves to a stored color value, falling back to
 * DEFAULT. The tint-list builders turn theme attributes into ColorStateLists; getTintListDrawable
 * picks one of them by the ENABLED, PRESSED, SELECTED or PLAY code and applies it to a wrapped
 * drawable, and tintNavIcon layers a primary-tinted icon over its background.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.valvania.peekpics.R;

public enum AppTheme {
    DEFAULT(R.style.AppTheme_Default,
            R.color.theme_default_primary,
            R.color.theme_default_accent,
            R.color.theme_default_normal),
    VIBRANT_BLUE(R.style.AppTheme_VibrantBlue,
            R.color.theme_vibrant_blue_primary,
            R.color.theme_vibrant_blue_accent,
            R.color.theme_vibrant_blue_normal);

    /**
     * The app theme.
     */
    @StyleRes
    public final int mTheme;

    /**
     * The primary color.
     */
    @ColorRes public final int mPrimary;

    /**
     * The accent color.
     */
    @ColorRes public final int mAccent;

    /**
     * The color to use for controls which are not pressed, checked etc.
     */
    @ColorRes public final int mNormal;

    /**
     * @param theme The theme.
     * @param primary The primary color.
     */
    AppTheme(@StyleRes int theme, @ColorRes final int primary, @ColorRes final int accent, @ColorRes final int normal) {
        // Only resource ids are stored here; turning them into actual colors needs a Context,
        // which is why getTheme resolves them on each call.
        mTheme = theme;
        mPrimary = primary;
        mAccent = accent;
        mNormal = normal;
    }

    public void applyTheme(Resources.Theme theme) {
        // Passing true forces the values in this style to replace any already set in the given
        // theme.
        theme.applyStyle(mTheme, true);
    }

    /**
     * Get the theme belonging to the primary color.
     *
     * @param context Context
     * @param primary The primary color of the theme to get.
     * @return The AppTheme object or the default theme if the color can not be found.
     */
    public static AppTheme getTheme(Context context, int primary) {
        // Matches on the resolved color int, not the resource id, so the caller must pass a color
        // value; if two themes resolve to the same color, the first in declaration order wins.
        AppTheme appTheme = null;
        for (AppTheme theme : AppTheme.values()) {
            if (ContextCompat.getColor(context, theme.mPrimary) == primary) {
                appTheme = theme;
                break;
            }
        }
        // No theme resolved to the given color (for example a stored value that matches neither
        // theme), so DEFAULT is used.
        if (appTheme == null) {
            appTheme = DEFAULT;
        }
        return appTheme;
    }

    @ColorInt
    public static int getThemeAttrColor(Context context, @AttrRes int attr) {
        // A null attribute set makes the lookup read only from the context's theme; index 0 is the
        // single requested attribute, and a missing attribute yields 0, which is fully
        // transparent.
        TypedArray a = context.obtainStyledAttributes(null, new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            // Recycling in finally returns the TypedArray to its pool even if the read throws; the
            // return value is computed before this runs.
            a.recycle();
        }
    }

    /**
     * Gives the resource id the attribute points to rather than its value, or 0 when the attribute
     * is unset or not a reference.
     */
    public static int getThemeAttrColorResource(Context context, @AttrRes int attr) {
        TypedArray a = context.obtainStyledAttributes(null, new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Returns null when the attribute is not set in the theme.
     */
    public static Drawable getThemeAttrDrawable(Context context, @AttrRes int attr) {
        TypedArray a = context.obtainStyledAttributes(null, new int[]{attr});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Reads the same way as getThemeAttrColorResource; both return the referenced resource id.
     */
    public static int getThemeAttrDrawableResource(Context context, @AttrRes int attr) {
        TypedArray a = context.obtainStyledAttributes(null, new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static ColorStateList getEnabledTintList(Context context, @AttrRes int activeColor) {
        // A ColorStateList uses the first state set the view's state satisfies, so the disabled
        // entry must come first; the empty set matches every state and acts as the fallback. An
        // enabled view gets activeColor and a disabled one gets colorNormal.
        int[][] states = new int[][]
                {
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[0]  // enabled state
                };

        int[] colors = new int[]
                {
                        getThemeAttrColor(context, R.attr.colorNormal),
                        getThemeAttrColor(context, activeColor)
                };

        return new ColorStateList(states, colors);
    }

    /**
     * Pressed views get pressedColor; every other state falls through to the empty set and gets
     * colorNormal.
     */
    public static ColorStateList getPressedTintList(Context context, @AttrRes int pressedColor) {
        int[][] states = new int[][]
                {
                        new int[]{android.R.attr.state_pressed}, // pressed
                        new int[0]  // default
                };

        int[] colors = new int[]
                {
                        getThemeAttrColor(context, pressedColor),
                        getThemeAttrColor(context, R.attr.colorNormal)
                };

        return new ColorStateList(states, colors);
    }

    /**
     * Selected views get selectedColor; any other state gets colorNormal.
     */
    public static ColorStateList getSelectedTintList(Context context, @AttrRes int selectedColor) {
        int[][] states = new int[][]
                {
                        new int[]{android.R.attr.state_selected}, // selected
                        new int[0]  // default
                };

        int[] colors = new int[]
                {
                        getThemeAttrColor(context, selectedColor),
                        getThemeAttrColor(context, R.attr.colorNormal)
                };

        return new ColorStateList(states, colors);
    }

    public static ColorStateList getPlayTintList(Context context) {
        // Checked is tested first, so a checked view shows the primary color even when disabled;
        // every view is either enabled or not, so one of the last two entries always matches.
        int[][] states = new int[][]
                {
                        new int[]{android.R.attr.state_checked}, // checked
                        new int[]{android.R.attr.state_enabled}, // enabled
                        new int[]{-android.R.attr.state_enabled}, // disabled
                };

        int[] colors = new int[]
                {
                        getThemeAttrColor(context, R.attr.colorPrimary),
                        getThemeAttrColor(context, R.attr.colorPrimary),
                        getThemeAttrColor(context, R.attr.colorNormal),
                };

        return new ColorStateList(states, colors);
    }

    /**
     * State Types
     */
    public static final int ENABLED = 0;
    /**
     * These codes choose which tint list getTintListDrawable builds.
     */
    public static final int PRESSED = 1;
    public static final int SELECTED = 2;
    public static final int PLAY = 3;

    public static Drawable getTintListDrawable(Context context, int drawableId, int listType, @AttrRes int mainColor) {

        // DrawableCompat.wrap gives a drawable that accepts tint lists on older platform versions
        // too; the wrapped drawable, not the original, must be returned.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        // A listType outside the four codes leaves this null, so setTintList is called with null
        // and the drawable gets no tint list.
        ColorStateList stateList = null;
        switch (listType) {
            case ENABLED:
                stateList = getEnabledTintList(context, mainColor);
                break;
            case PRESSED:
                stateList = getPressedTintList(context, mainColor);
                break;
            case SELECTED:
                stateList = getSelectedTintList(context, mainColor);
                break;
            case PLAY:
                // PLAY uses fixed theme attributes, so mainColor is ignored for this type.
                stateList = getPlayTintList(context);
                break;
        }

        DrawableCompat.setTintList(wrappedDrawable, stateList);
        return wrappedDrawable;
    }

    public static Drawable getTintDrawable(Context context, int drawableId, @AttrRes int mainColor) {

        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        // One color for all states, resolved once here, so a later theme change does not update
        // the returned drawable.
        int color = getThemeAttrColor(context, mainColor);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * Tints the navigation icon with the primary color and layers it over its background.
     *
     * @return Drawable
     */
    public static Drawable tintNavIcon(Context context) {
        // The foreground is last in the layer array, so it is drawn on top of the background.
        Drawable foreground = getTintDrawable(context,
                R.drawable.peek_pic,
                R.attr.colorPrimary);
        Drawable background = ContextCompat.getDrawable(context, R.drawable.peek_pic_bg);
        return new LayerDrawable(new Drawable[]{background, foreground});
    }
}
