/*
 * Holds a call state, its phone number and a second-call flag, all in final fields set by the
 * constructor.
 */
package com.valvania.peekpics.phonecompat.helper;

public class PhoneCallData {
    public final int mCallState;
    public final String mPhoneNumber;
    public final boolean mIs2ndCall;

    public PhoneCallData(int state, String number, boolean is2ndCall) {
        mCallState = state;
        mPhoneNumber = number;
        mIs2ndCall = is2ndCall;
    }
}
