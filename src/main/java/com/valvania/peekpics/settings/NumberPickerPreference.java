/*
 * Keeps the value as the String it persists and parses it in getValue. The range fields are
 * package-private so other code in this package can read them.
 */
package com.valvania.peekpics.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.valvania.peekpics.R;

/**
 * Dialog preference holding a whole number, stored as a String; NumberPickerDialog shows the wheel.
 * The range comes from android:min / android:max in the XML.
 */
public class NumberPickerPreference extends DialogPreference {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	int mMin;
	int mMax;
	boolean mWrapAround;
	private String mValue;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.number_picker_dialog);
		// Without these attributes the range is 1 to 50.
		mMin = attrs.getAttributeIntValue(ANDROID_NS, "min", 1);
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 50);
		mWrapAround = false;
	}

	public int getValue() {
		return Integer.parseInt(mValue);
	}

	public void setValue(String value) {
		mValue = value;
		// The value is persisted before notifyChanged, so the rebuilt row shows the stored value.
		persistString(value);
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Restoring reads the stored string; otherwise the XML default from onGetDefaultValue is
		// stored.
		setValue(restorePersistedValue ? getPersistedString(mValue) : (String) defaultValue);
	}
}
