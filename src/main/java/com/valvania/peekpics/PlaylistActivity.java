/*
 * Hosts the playlist-picking fragment and hands it the "current_playlist" id from the launching
 * intent, or -1 when that extra is absent. Up and Back go through the fragment. Outside selection
 * mode, the fragment posts a result with no chosen playlist and the screen closes. Inside
 * selection mode, the same keys only leave that mode.
 */
package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

public class PlaylistActivity extends ThemedActivity {
    /**
     * The fragment is added under this tag, so a recreated activity finds the existing instance
     * instead of adding a second one.
     */
    private static final String TAG = "PlaylistFragment";

    private PlaylistFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_activity);

        if (savedInstanceState == null) {
            long playlistId = getIntent().getLongExtra("current_playlist", -1);
            mFragment = PlaylistFragment.newInstance(playlistId);

            final FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
            fTrans.add(R.id.fragment_container, mFragment, TAG);
            fTrans.commit();

        } else
            mFragment = (PlaylistFragment) getSupportFragmentManager().findFragmentByTag(TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!mFragment.getActionState()) {
                    // Position -1 reports that no playlist was chosen.
                    mFragment.postResult(-1);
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
            mFragment.postResult(-1);
            super.onBackPressed();
        } else
            mFragment.onUpdateViews(true);
    }
}
