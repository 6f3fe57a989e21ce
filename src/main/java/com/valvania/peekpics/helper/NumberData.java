/*
 * Pairs a local id with a phone number. Equality and hashCode depend only on the number, so sets
 * and lists treat entries with the same number as duplicates.
 */
package com.valvania.peekpics.helper;

public class NumberData {

	public String mLocalId;
	public String mNumber;

	public NumberData(String localId, String number) {
		mLocalId = localId;
		mNumber = number;
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object != null) {
			result = mNumber.equals(((NumberData) object).mNumber);
		}
		return result;
	}

	@Override
	public int hashCode() {
		return 159 + (mNumber == null ? 0 : mNumber.hashCode());
	}

}
