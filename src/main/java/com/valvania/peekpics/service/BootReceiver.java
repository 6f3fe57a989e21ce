/*
 * Starts the ServiceAgent background service and feeds it outgoing call numbers. Boot actions and
 * the service-stop action always start the service. When the app is not the default dialer,
 * outgoing-call broadcasts post the dialed number as a sticky OutCall event, and any other
 * broadcast starts the service once per process. The default-dialer flag is refreshed only on a
 * start, and ServiceAgent reads it when it is created.
 */
package com.valvania.peekpics.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valvania.peekpics.helper.SysUtils;

import org.greenrobot.eventbus.EventBus;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();
    /**
     * Static, so it lasts for the process: after the first start, later non-boot broadcasts no
     * longer start the service.
     */
    private static boolean isRun = false;
    /**
     * Stays false below API 23, because it is only refreshed there.
     */
    private static boolean isDefaultDialer = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.valvania.peekpics.action.SERVICE_STOP".equals(action)
            || Intent.ACTION_BOOT_COMPLETED.equals(action)
            || "android.intent.action.QUICKBOOT_POWERON".equals(action)
            || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)) {
            // Forced start service by other means
            // Force start service after device boot
            startService(context);
        } else if (!isDefaultDialer) {
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
                // New outgoing call
                String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                // Numbers beginning with "*" are not posted, so getOutgoingNumber finds nothing
                // for them.
                if (phoneNumber != null && !phoneNumber.startsWith("*")) {
                    // Post the number of the outgoing call
                    EventBus.getDefault().postSticky(new ServiceAgent.OutCall(phoneNumber));
                }
            } else {
                // Start service on the first other broadcast
                if (!isRun) {
                    startService(context);
                }
            }
        }
    }

    public static boolean isDefaultDialer() {
        return isDefaultDialer;
    }

    private void startService(Context context) {
        isRun = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Set before the service is started so that ServiceAgent.onCreate reads the fresh
            // value.
            isDefaultDialer = SysUtils.isDefaultDialer(context);
        }

        SysUtils.startServiceAgent(context);
    }

}
