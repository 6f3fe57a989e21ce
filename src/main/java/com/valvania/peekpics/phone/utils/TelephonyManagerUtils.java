package com.valvania.peekpics.phone.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class TelephonyManagerUtils {

	/**
	 * The country of the current network, else of the SIM, else of the locale, in upper case.
	 */
	public static String getCurrentCountryIso(Context context, Locale locale) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tm.getNetworkCountryIso();
		if (TextUtils.isEmpty(iso)) {
			iso = tm.getSimCountryIso();
		}
		if (TextUtils.isEmpty(iso)) {
			iso = locale.getCountry();
		}
		return iso.toUpperCase(Locale.US);
	}
}
