/*
 * Gives a multi-select list preference the app's own row layout and dialog layout; ListDialog
 * casts its preference to this type and does the choosing and saving of entries.
 */
package com.valvania.peekpics.settings;

import android.content.Context;
import android.support.v14.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import com.valvania.peekpics.R;

public class AddonsPreference extends MultiSelectListPreference {

    public AddonsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.settings_list_item);
        setDialogLayoutResource(R.layout.settings_list_dialog);
    }


}
