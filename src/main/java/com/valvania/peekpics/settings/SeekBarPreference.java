/*
 * Holds the progress as an int and persists it as a String. onSetInitialValue loads the value,
 * onBindViewHolder shows it on the bar, and drags by the user write it back.
 */
package com.valvania.peekpics.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.valvania.peekpics.R;

/**
 * Preference row with an inline SeekBar; the progress is stored as a String. The upper end comes
 * from android:max in the XML.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int mMax;
	private int mProgress;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.seekbar_preference);
		// Without android:max, the bar runs from 0 to 10.
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 10);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		SeekBar seekBar = (SeekBar) holder.findViewById(R.id.seekbar);
		// The listener is cleared so the bar reports nothing to this preference while it is being
		// configured.
		seekBar.setOnSeekBarChangeListener(null);
		// Max comes before progress. With mMax 200 and progress 150, setting progress first would
		// clamp it to the bar's previous max, such as the SeekBar default of 100.
		seekBar.setMax(mMax);
		seekBar.setProgress(mProgress);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		String value = restorePersistedValue ? getPersistedString(String.valueOf(mProgress)) : (String) defaultValue;
		mProgress = Integer.parseInt(value);
		// Written back so the key exists in storage even when the XML default was used.
		persistString(value);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags are persisted; setProgress in onBindViewHolder reports fromUser as false.
		if (fromUser) {
			mProgress = progress;
			persistString(String.valueOf(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
