/*
 * Immutable record of one phone-state event: its call state code, the phone number, and whether a
 * second call is involved.
 */
package com.valvania.peekpics.helper;

public class PhoneCallData {
    public final String mPhoneNumber;
    public final int mCallState;
    public final boolean mIs2ndCall;

    public PhoneCallData(int callState, String phoneNumber, boolean is2ndCall) {
        mCallState = callState;
        mPhoneNumber = phoneNumber;
        mIs2ndCall = is2ndCall;
    }
}
