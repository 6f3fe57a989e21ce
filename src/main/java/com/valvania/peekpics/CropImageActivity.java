/*
 * Hosts a CropImageFragment. On first creation it passes in the intent's data URI and its
 * EXTRA_CONTACT_NAME extra; after a recreation it finds the existing fragment again by its tag
 * instead of adding a second one.
 */
package com.valvania.peekpics;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

public class CropImageActivity extends ThemedActivity {

    private static final String TAG = "CropImageFragment";
    private CropImageFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity);
        findViewById(android.R.id.content).setBackgroundResource(R.drawable.bg_tile);
        // A saved state means the fragment manager has already restored the fragment, so a new one
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            Uri uri = getIntent().getData();
            String fileName = getIntent().getStringExtra("EXTRA_CONTACT_NAME");
            mFragment = CropImageFragment.newInstance(uri, fileName);
            FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
            fTrans.add(R.id.fragment_container, mFragment, TAG);
            fTrans.commit();
        } else {
            mFragment = (CropImageFragment) getSupportFragmentManager().findFragmentByTag(TAG);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action bar's home button closes the screen without setting a result.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
