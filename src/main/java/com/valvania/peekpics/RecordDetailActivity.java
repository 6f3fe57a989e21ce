/*
 * Shows record details for a contact, passing the "ContactId" and "ContactName" intent extras to
 * its fragment. The fragment is added on first creation and found again by tag afterwards. Up and
 * Back post the fragment's result and close the screen, unless the fragment is in selection mode;
 * then they only leave that mode.
 */
package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

public class RecordDetailActivity extends ThemedActivity {
    private static final String TAG = "RecordDetailFragment";

    private RecordDetailFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_activity);

        // Without an intent there is nothing to show, so the activity closes.
        if (getIntent() != null) {

            final String contactid = getIntent().getStringExtra("ContactId");
            final String contactname = getIntent().getStringExtra("ContactName");

            if (savedInstanceState == null) {
                mFragment = RecordDetailFragment.newInstance(contactid, contactname);

                final FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
                fTrans.add(R.id.fragment_container, mFragment, TAG);
                fTrans.commit();

            } else
                mFragment = (RecordDetailFragment) getSupportFragmentManager().findFragmentByTag(TAG);

        } else
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Selection mode takes priority: while it is active, Up keeps the user on this
                // screen.
                if (!mFragment.getActionState()) {
                    mFragment.postResult();
                    finish();
                } else
                    mFragment.onUpdateViews(true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {

        if (!mFragment.getActionState()) {
            mFragment.postResult();
            super.onBackPressed();
        } else
            mFragment.onUpdateViews(true);
    }
}
