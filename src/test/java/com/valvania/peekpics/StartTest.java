package com.valvania.peekpics;

import android.app.Application;

import com.valvania.peekpics.phone.ServiceInCall;
import com.valvania.peekpics.service.BootReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;
import android.telecom.TelecomManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The real start: the licence check refuses this build and leaves the call components disabled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartTest {
	@Test
	public void startRefusesAndDisablesTheCallComponents() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(ctx.getPackageName());
		Throwable result = LaunchApp.start();
		assertEquals("Wrong package", result.getMessage());
		assertFalse(LaunchApp.isEnabled(BootReceiver.class));
		assertFalse(LaunchApp.isEnabled(ServiceInCall.class));
	}
}
