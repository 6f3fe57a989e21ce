/*
 * Declares static methods, each taking a Context and returning an Intent, for UI-ready and
 * call-state-button broadcasts.
 */
package com.valvania.peekpics.phone.utils;

import android.content.Context;
import android.content.Intent;

public class ObjectFactory {

    public static Intent getUiReadyBroadcastIntent(Context context) {
        return null;
    }

    public static Intent getCallStateButtonBroadcastIntent(Context context) {
        return null;
    }
}
