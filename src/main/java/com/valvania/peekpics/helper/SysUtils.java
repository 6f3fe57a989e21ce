/*
 * Wraps Android system calls the app uses to check its permissions and role and to control its
 * background parts. The enable switches flip manifest components through the package manager, and
 * switchBootReceiver also starts or stops ServiceAgent to match. When the agent has to start,
 * bootService sets an alarm that broadcasts to BootReceiver about one second later, while
 * startServiceAgent starts the service directly. The methods marked for API 23 call platform
 * methods that exist only from that level, so callers must check the SDK version first.
 */
package com.valvania.peekpics.helper;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telecom.TelecomManager;

import com.valvania.peekpics.phone.ServiceInCall;
import com.valvania.peekpics.service.BootReceiver;
import com.valvania.peekpics.service.ServiceAgent;

public class SysUtils {

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canIgnoreBattery(final Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * Walks the services the activity manager reports and matches them by fully qualified class
     * name, so a class that has the same simple name in another package does not match.
     */
    public static boolean isRunning(Context context, Class<?> cls) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            boolean running = cls.getName().equals(service.service.getClassName());
            if (running) {
                return true;
            }
        }
        return false;
    }

    /**
     * The in-call component is toggled only on API 23 or later and only while this app is the
     * default dialer, whereas BootReceiver is toggled on every call.
     */
    public static void switchInCallService(Context context, boolean enable) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isDefaultDialer(context)) {
            enableComponent(context, ServiceInCall.class, enable);
        }
        enableComponent(context, BootReceiver.class, enable);
    }

    /**
     * Keeps ServiceAgent in line with the flag. Enabling schedules it through the delayed alarm
     * when it is not running, disabling stops it when it is, and a service already in the wanted
     * state is left alone.
     */
    public static void switchBootReceiver(Context context, boolean enable) {
        enableComponent(context, BootReceiver.class, enable);

        boolean isRunning = isRunning(context, ServiceAgent.class);
        if(enable && !isRunning) {
            bootService(context);
        } else if (!enable && isRunning){
            context.stopService(new Intent(context, ServiceAgent.class));
        }
    }

    /**
     * DONT_KILL_APP lets the running process survive the component state change, which matters
     * because these switches are called from inside the app.
     */
    private static void enableComponent(Context context, Class<?> cls, boolean enable) {
        ComponentName componentName = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(componentName,
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isDefaultDialer(Context context) {
        TelecomManager manager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // Compares package names, so it is false when the telecom manager reports no default
        // dialer.
        return context.getPackageName().equals(manager.getDefaultDialerPackage());
    }

    /**
     * Missing keys count as false, so a fresh install with neither preference stored reports
     * false.
     */
    public static boolean getReceiverState(SharedPreferences sp) {
        boolean eventIn = sp.getBoolean("incoming", false);
        boolean eventOut = sp.getBoolean("outgoing", false);
        return eventIn || eventOut;
    }

    /**
     * Sends an explicit broadcast to BootReceiver with this action one second from now, and
     * RTC_WAKEUP fires it even while the device sleeps. Because the request code and intent are
     * the same on every call, a second call replaces the pending alarm instead of adding another
     * one.
     */
    public static void bootService(Context context) {
        Intent intent = new Intent("com.valvania.peekpics.action.SERVICE_STOP", null, context, BootReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
    }

    public static void startServiceAgent(Context ctx) {
        Intent intent = new Intent(ctx, ServiceAgent.class).setAction("SERVICE_START");
        ctx.startService(intent);
    }
}
