package com.valvania.peekpics;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valvania.peekpics.service.BootReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start command (mvn test -Dtest=LaunchApp): starts the app as a tap on its launcher
 * icon does, the application first and then the launcher activity, and prints what came of it. The
 * default test run skips it; StartTest checks the same start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LaunchApp {

	/** Creates the application as the system does; returns null, or what its start threw. */
	static Throwable start() {
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		peekPICsApp app = new peekPICsApp();
		try {
			ReflectionHelpers.callInstanceMethod(app, "attachBaseContext",
					ReflectionHelpers.ClassParameter.from(Context.class, base));
			app.onCreate();
		} catch (Throwable e) {
			return e;
		} finally {
			// ACRA's crash handler ends the process; the JVM keeps its own.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		Intent launcher = base.getPackageManager().getLaunchIntentForPackage(base.getPackageName());
		Robolectric.buildActivity(MainActivity.class, launcher).setup();
		return null;
	}

	/** The component's state as set, or else as the manifest declares it. */
	static boolean isEnabled(Class<?> component) throws PackageManager.NameNotFoundException {
		Context ctx = RuntimeEnvironment.getApplication();
		PackageManager pm = ctx.getPackageManager();
		ComponentName name = new ComponentName(ctx, component);
		int state = pm.getComponentEnabledSetting(name);
		if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
			return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		}
		int flags = PackageManager.MATCH_DISABLED_COMPONENTS;
		return (Service.class.isAssignableFrom(component) ? pm.getServiceInfo(name, flags) : pm.getReceiverInfo(name, flags)).enabled;
	}

	@Test
	public void launch() throws Exception {
		Throwable result = start();
		System.out.println("peekPICs start: " + (result == null ? "MainActivity shown" : "refused: " + result));
		System.out.println("BootReceiver " + (isEnabled(BootReceiver.class) ? "enabled" : "disabled")
				+ ", ServiceInCall " + (isEnabled(com.valvania.peekpics.phone.ServiceInCall.class) ? "enabled" : "disabled"));
	}
}
