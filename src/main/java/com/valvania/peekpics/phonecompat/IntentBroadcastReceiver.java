package com.valvania.peekpics.phonecompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the restore notification of a hidden call overlay and shows the overlay again.
 */
public class IntentBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("WINDOW_RESTORE".equals(intent.getAction())) {
			CallPresenter.getInstance().restoreWindow();
		}
	}
}
