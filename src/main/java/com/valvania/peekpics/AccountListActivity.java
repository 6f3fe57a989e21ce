package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

/**
 * The {@link android.app.Activity} used to display the activity that provides a list of Accounts
 */
public class AccountListActivity extends ThemedActivity {

    private static final String TAG = "AccountListFragment";

    private AccountListFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity);

        // Only a fresh start adds the fragment. After recreation the fragment manager has already
        // restored it under TAG, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            mFragment = AccountListFragment.newInstance();
            FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
            fTrans.add(R.id.fragment_container, mFragment, TAG);
            fTrans.commit();

        } else {
            mFragment = (AccountListFragment) getSupportFragmentManager().findFragmentByTag(TAG);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes with RESULT_CANCELED and a null query, so the caller gets no new
                // selection.
                AccountListFragment.postResult(this, RESULT_CANCELED, null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // postResult already calls finish(), before the default back handling runs.
        AccountListFragment.postResult(this, RESULT_CANCELED, null);
        super.onBackPressed();
    }
}
