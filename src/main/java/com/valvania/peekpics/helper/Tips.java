/*
 * Fixed list of in-app tips, each pairing a lookup tag with a string resource. Callers can list
 * the tags and then turn any tag back into its localized text.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.support.annotation.StringRes;

import com.valvania.peekpics.R;

import java.util.ArrayList;

public enum Tips {
    DEFAULT_PHONE_APP("tag_default_phone_app", R.string.tip_default_phone_app),
    DIALPAD("tag_dialpad", R.string.tip_dialpad);

    public final String mTag;
    public final int mTipResId;

    Tips(String tag, @StringRes int tipResId) {
        mTag = tag;
        mTipResId = tipResId;
    }

    /**
     * Linear search in declaration order. It returns null for an unknown tag or a null tag, since
     * equals(null) is false for every entry.
     */
    public static String getTipByTag(Context context, String tipTag) {
        String tip = null;
        for (Tips value : Tips.values()) {
            if(value.mTag.equals(tipTag)) {
                tip = context.getString(value.mTipResId);
                break;
            }
        }
        return tip;
    }

    /**
     * Returns a new list on each call, in declaration order, so callers may change it freely.
     */
    public static ArrayList<String> getTipTags() {
        ArrayList<String> tipTags = new ArrayList<>();
        for (Tips value : Tips.values()) {
            tipTags.add(value.mTag);
        }
        return tipTags;
    }
}
