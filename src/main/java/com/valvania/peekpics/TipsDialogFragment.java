/*
 * Shows a list of tips, passed in as tags, as swipeable pages in a dialog with previous, next and
 * close buttons and a page counter. Each page shown for the first time adds its tag to the
 * "tip_tags" string set in the app preferences. mShowed remembers which positions were already
 * written during this dialog and is carried across recreation in the saved state. MyPagerAdapter
 * creates a TipFragment per tag and asks MyViewPager to measure the current page when the
 * selection changes. The tags must come from newInstance, since onCreateView reads them from the
 * arguments.
 */
package com.valvania.peekpics;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.MyViewPager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TipsDialogFragment extends DialogFragment {

    private static final String TAG = TipsDialogFragment.class.getSimpleName();

    private SharedPreferences mPrefs;
    private ArrayList<String> mTips;
    /**
     * Positions already recorded in preferences for this dialog. saveTips writes only when a
     * position is added for the first time.
     */
    HashSet<Integer> mShowed = new HashSet<>();

    public static TipsDialogFragment newInstance(ArrayList<String> tips) {

        TipsDialogFragment fragment = new TipsDialogFragment();
        fragment.setStyle(STYLE_NO_TITLE, R.style.AppTheme_TipsDialog);

        Bundle args = new Bundle();
        args.putStringArrayList("EXTRA_RECORDS", tips);
        fragment.setArguments(args);

        return fragment;
    }

    public TipsDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = peekPICsApp.getInstance().getPreferences();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("EXTRA_RECORDS", mShowed);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View parent = inflater.inflate(R.layout.tips_dialog, container, false);
        mTips = getArguments().getStringArrayList("EXTRA_RECORDS");

        // After recreation the saved set is restored. Only a fresh dialog records page 0 directly,
        // because onPageSelected does not fire for the page shown first.
        if (savedInstanceState != null) {
            mShowed = (HashSet<Integer>) savedInstanceState.getSerializable("EXTRA_RECORDS");
        } else {
            mShowed = new HashSet<>();
            saveTips(0);
        }

        final MyViewPager pager = (MyViewPager) parent.findViewById(R.id.pager);
        // The page count is fixed from the tag list at creation.
        final MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager(), mTips.size());

        pager.setAdapter(adapter);

        final TextView currPage = (TextView) parent.findViewById(R.id.current_page);
        // Starts at page 1. formatText inserts the number into the string resource's format.
        currPage.setText(formatText(R.string.tip_dialog_curr_page, 1) + " ");

        final TextView totalPages = (TextView) parent.findViewById(R.id.total_pages);
        totalPages.setText(formatText(R.string.tip_dialog_total_pages, mTips.size()));

        final ImageButton btnBefore = (ImageButton) parent.findViewById(R.id.btn_before);
        btnBefore.setImageDrawable(AppTheme.getTintListDrawable(getActivity(), R.drawable.before, AppTheme.ENABLED, R.attr.colorPrimary));
        // Disabled at first because the pager opens on page 0; onPageSelected updates both buttons
        // afterwards.
        btnBefore.setEnabled(false);
        btnBefore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = pager.getCurrentItem();
                if (position > 0) {
                    pager.setCurrentItem(position - 1);
                }
            }
        });

        final ImageButton btnNext = (ImageButton) parent.findViewById(R.id.btn_next);
        btnNext.setImageDrawable(AppTheme.getTintListDrawable(getActivity(), R.drawable.next, AppTheme.ENABLED, R.attr.colorPrimary));

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = pager.getCurrentItem();
                // The bounds check keeps the pager in range while the button is enabled. Example:
                // with 4 tips at position 3, the test 3 < 3 fails and nothing happens.
                if (position < adapter.getCount() - 1) {
                    pager.setCurrentItem(position + 1);
                }
            }
        });

        Button btnClose = (Button) parent.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position is zero-based and the counter one-based.
                currPage.setText(formatText(R.string.tip_dialog_curr_page, position + 1) + " ");
                saveTips(position);
                btnBefore.setEnabled(position == 0 ? false : true);
                btnNext.setEnabled(position == adapter.getCount() - 1 ? false : true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return parent;
    }

    @Override
    public void show(FragmentManager manager, String tag) {

        // Adds the dialog with commitAllowingStateLoss, so showing it after the activity saved its
        // state does not throw. An IllegalStateException from the transaction is logged, and the
        // dialog is not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d(TAG, "Failed to show dialog ", e);
        }
    }

    /**
     * Creates a TipFragment per tag. FragmentPagerAdapter keeps created pages in the child
     * fragment manager, so getItem runs only for pages that do not exist yet.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * -1 matches no position, so the first primary item that has a view is always measured.
         */
        private int mCurrentPosition = -1;
        private int mPageCount;

        public MyPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            mPageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            return TipFragment.newInstance(mTips.get(position));
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            if (position != mCurrentPosition) {

                Fragment fragment = (Fragment) object;
                MyViewPager pager = (MyViewPager) container;
                // If the page's view does not exist yet, mCurrentPosition is left unchanged, so
                // the next setPrimaryItem call for the same position tries again.
                if (fragment != null && fragment.getView() != null) {
                    mCurrentPosition = position;
                    pager.measureCurrentView(fragment.getView());
                }
            }
        }


        @Override
        public int getCount() {
            return mPageCount;
        }

    }

    private String formatText(@StringRes int resId, int page) {
        // The page number is passed as a string, so the resource's placeholder takes a string
        // argument.
        return String.format(getString(resId), Integer.toString(page));
    }

    private void saveTips(int position) {
        if (mShowed.add(position)) {
            // Copies the stored set before adding to it, so the instance returned by getStringSet
            // is not changed and the editor receives a new set.
            Set<String> tipTags = new HashSet<>(mPrefs.getStringSet("tip_tags", new HashSet<String>()));
            String tipTag = mTips.get(position);
            tipTags.add(tipTag);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putStringSet("tip_tags", tipTags);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }
}
