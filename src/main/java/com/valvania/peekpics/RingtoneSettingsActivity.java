/*
 * Hosts a RingtoneSettingsFragment in the base layout's container and closes when the home button
 * is pressed.
 */
package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

public class RingtoneSettingsActivity extends ThemedActivity {

    private static final String TAG = "RingtoneSettingsFragment";
    private RingtoneSettingsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity);

        // The fragment is added only on first creation; after recreation the fragment manager has
        // restored it, so it is found by tag rather than added twice.
        if ( savedInstanceState == null ) {
            mFragment = new RingtoneSettingsFragment();
            FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
            fTrans.add(R.id.fragment_container, mFragment, TAG);
            fTrans.commit();
        } else {
            mFragment = (RingtoneSettingsFragment) getSupportFragmentManager().findFragmentByTag(TAG);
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
                break;
        }
        return handled;
    }
}
