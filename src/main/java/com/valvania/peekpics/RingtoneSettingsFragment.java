package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Settings of the Ringtones page: the ringtone rotation switch.
 */
public class RingtoneSettingsFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.ringtone_settings);
	}
}
