/*
 * A dialog preference that stores one colour as an int and gives ThemePickerDialog the colour list
 * and the names. The constructor reads colour strings and names from XML attributes and parses the
 * colours into ints. onGetDefaultValue and onSetInitialValue load the starting colour, and
 * persistInt keeps selectedColor equal to the colour last stored.
 */
package com.valvania.peekpics.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.valvania.peekpics.R;

public class ThemePickerPreference extends DialogPreference {
    private int[] mColors;
    private CharSequence[] mNames;
    int selectedColor = 0;
    CharSequence selectedColorName = null;

    public ThemePickerPreference(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {

        // The shorter constructors all delegate to this one.
        super(context, attrs, android.R.attr.dialogPreferenceStyle);
        setLayoutResource(R.layout.settings_list_item);
        setDialogLayoutResource(R.layout.settings_themepick_dialog);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ThemePickerPreference);

        CharSequence[] unParsedColors = a.getTextArray(R.styleable.ThemePickerPreference_themeColors);
        mNames = a.getTextArray(R.styleable.ThemePickerPreference_themeNames);
        selectedColorName = a.getString(R.styleable.ThemePickerPreference_themeSelectedName);

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. Without a
        // themeColors attribute, mColors stays null.
        if (unParsedColors != null && unParsedColors.length > 0) {
            int length = unParsedColors.length;
            mColors = new int[length];
            for (int i=0; i < length; i++) {
                mColors[i] = Color.parseColor(unParsedColors[i].toString());
            }
        }

        // The TypedArray must be recycled after its last read.
        a.recycle();
    }


    public ThemePickerPreference(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ThemePickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThemePickerPreference(Context context) {
        this(context, null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is a colour string parsed to an int, the same form that persistInt
        // stores.
        return Color.parseColor(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A restored value falls back to 0 if nothing is stored. Otherwise the default becomes the
        // selection and is written at once.
        if (restorePersistedValue) {
            selectedColor = getPersistedInt(0);
        } else {
            selectedColor = (Integer) defaultValue;
            persistInt(selectedColor);
        }
    }

    public int[] getColors() {
        return mColors;
    }

    public CharSequence[] getColorNames() {
        return mNames;
    }

    @Override
    public boolean persistInt(int value) {
        // selectedColor is updated even when the base class stores nothing, as it does for a
        // non-persistent preference.
        selectedColor = value;
        return super.persistInt(value);
    }




}
