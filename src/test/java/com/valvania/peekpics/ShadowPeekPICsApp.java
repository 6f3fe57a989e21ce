package com.valvania.peekpics;

import android.support.v7.preference.PreferenceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test-only: lets the tests begin behind the licence check. It does what peekPICsApp.onCreate does
 * before the signer and installer check, and stops there; the check itself is unchanged and runs
 * in StartTest.
 */
@Implements(peekPICsApp.class)
public class ShadowPeekPICsApp extends ShadowApplication {
	@RealObject
	private peekPICsApp app;

	@Implementation
	protected void onCreate() {
		ReflectionHelpers.setStaticField(peekPICsApp.class, "mInstance", app);
		ReflectionHelpers.setField(app, "mContext", app.getApplicationContext());
		ReflectionHelpers.setField(app, "mPrefs", PreferenceManager.getDefaultSharedPreferences(app));
		app.getAppThemeFromSettings();
		PreferenceManager.setDefaultValues(app, R.xml.settings, false);
	}
}
