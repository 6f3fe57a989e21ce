package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Settings of the Records page: the auto_record switch.
 */
public class RecordSettingsFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.record_settings);
	}
}
