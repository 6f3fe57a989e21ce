/*
 * Shows the privacy policy by adding its fragment to the base layout's container on first creation
 * and finding it again by tag after recreation; the Up button closes the screen.
 */
package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

public class PrivacyPolicyActivity extends ThemedActivity {
    /**
     * Finding the fragment by this tag after recreation avoids adding a duplicate on top of the
     * one the fragment manager restores.
     */
    private static final String TAG = "PrivacyPolicyFragment";

    private PrivacyPolicyFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_activity);

        if (savedInstanceState == null) {
            mFragment = PrivacyPolicyFragment.newInstance();

            final FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
            fTrans.add(R.id.fragment_container, mFragment, TAG);
            fTrans.commit();

        } else
            mFragment = (PrivacyPolicyFragment) getSupportFragmentManager().findFragmentByTag(TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves the screen as Back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
