/*
 * Hosts a RecordSettingsFragment in the base layout and closes when the home button is pressed.
 * The fragment is added only on first creation; after recreation, the fragment manager has
 * restored it, and it is looked up by its tag.
 */
package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

public class RecordSettingsActivity extends ThemedActivity {
    private static final String TAG = "RecordSettingsFragment";
	private RecordSettingsFragment mFragment;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity);

        if (savedInstanceState == null) {
        	mFragment = new RecordSettingsFragment();
	        FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
	        fTrans.add(R.id.fragment_container, mFragment, TAG);
	        fTrans.commit();
        } else {
        	// Looking it up rather than adding again avoids stacking a second copy over the
        	// restored one.
        	mFragment = (RecordSettingsFragment) getSupportFragmentManager().findFragmentByTag(TAG);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        handled = true;
	        break;
		default:
			handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
}
