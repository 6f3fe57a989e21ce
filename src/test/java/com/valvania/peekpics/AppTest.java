package com.valvania.peekpics;

import android.Manifest;

import com.valvania.peekpics.helper.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run behind the licence check (ShadowPeekPICsApp): the app object, its
 * preferences with a database path, the runtime permissions granted, and the singletons reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekPICsApp.class, instrumentedPackages = "com.valvania.peekpics.peekPICsApp")
public abstract class AppTest {
	protected peekPICsApp app;
	protected File dbFile;

	@Before
	public void setUpApp() {
		app = (peekPICsApp) RuntimeEnvironment.getApplication();
		// ACRA's crash handler ends the process; the test JVM keeps its own.
		Thread.setDefaultUncaughtExceptionHandler(null);
		ShadowApplication sa = shadowOf(app);
		sa.grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		dbFile = new File(app.getFilesDir(), "Database/ContactsPictures.db");
		dbFile.getParentFile().mkdirs();
		app.getPreferences().edit().putString("db_path", dbFile.getAbsolutePath()).commit();
	}

	@After
	public void tearDownApp() {
		DBHelper db = ReflectionHelpers.getStaticField(DBHelper.class, "mInstance");
		if (db != null) db.close();
		ReflectionHelpers.setStaticField(DBHelper.class, "mInstance", null);
	}
}
