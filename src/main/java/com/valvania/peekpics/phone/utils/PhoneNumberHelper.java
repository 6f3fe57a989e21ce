package com.valvania.peekpics.phone.utils;

import android.telephony.PhoneNumberUtils;

/**
 * Number formatting through PhoneNumberUtils. Where that gives null (a number it cannot
 * handle), the input number is returned.
 */
public class PhoneNumberHelper {

	public static String formatNumber(String number, String countryIso) {
		String formatted = PhoneNumberUtils.formatNumber(number, countryIso);
		return formatted != null ? formatted : number;
	}

	public static String formatNumber(String number, String normalizedNumber, String defaultCountryIso) {
		String formatted = PhoneNumberUtils.formatNumber(number, normalizedNumber, defaultCountryIso);
		return formatted != null ? formatted : number;
	}

	public static String normalizeNumber(String number) {
		String normalized = PhoneNumberUtils.normalizeNumber(number);
		return normalized != null ? normalized : number;
	}
}
