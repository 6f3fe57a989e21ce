package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.valvania.peekpics.helper.AppTheme;

/**
 * Base of the app's activities. The app theme chosen in the settings is applied before the views are
 * created, and a layout's Toolbar (R.id.toolbar) becomes the action bar with the Up button.
 */
public class ThemedActivity extends AppCompatActivity {
	protected peekPICsApp mApp;
	Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mApp = peekPICsApp.getInstance();
		mApp.getAppTheme().applyTheme(getTheme());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Layouts without a Toolbar, such as the fullscreen contact_id_activity, keep no action bar.
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (mToolbar != null) {
			mToolbar.setLogo(AppTheme.tintNavIcon(this));
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
}
