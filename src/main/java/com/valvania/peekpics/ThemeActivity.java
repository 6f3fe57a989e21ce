/*
 * Hosts a two-page theme screen: a ViewPager with ThemeListFragment and
 * ThemeListAvailableFragment, driven by a TabLayout whose tabs show custom icon-and-title views.
 * Titles and icons come from two resource arrays and are packed into RecordData items, title in
 * mPath and icon resource in mId, which are saved across recreation. A swipe selects the matching
 * tab and sets the action bar title. Selecting a tab moves the pager and animates the tab titles
 * through MainActivity.animateBBTitle, and a layout listener applies selection states again when
 * the tab bar moves vertically.
 */
package com.valvania.peekpics;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.RecordData;
import com.valvania.peekpics.helper.FadeScalePageTransformer;

import java.util.ArrayList;

public class ThemeActivity extends ThemedActivity {

    static boolean isThemeClicked = false;

    /**
     * Must match the pages that getItem handles; positions other than 0 and 1 get a null fragment.
     */
    private static final int NUM_PAGES = 2;


    /**
     * One entry per tab, indexed by page and tab position; it needs at least NUM_PAGES entries.
     */
    private ArrayList<RecordData> bbMenu;
    private ViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    private TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);

        createViews(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("EXTRA_RECORDS", bbMenu);
    }

    private void createViews(Bundle savedInstanceState){
        if (savedInstanceState == null) {
            // The two arrays are read in parallel, by index; a missing icon entry gives resource
            // id 0. The TypedArray is recycled once the ids are copied.
            TypedArray bbIcons = getResources().obtainTypedArray(R.array.theme_bottom_bar_icons);
            String[] bbTitles = getResources().getStringArray(R.array.theme_bottom_bar_titles);
            bbMenu = new ArrayList<RecordData>();

            for (int i = 0; i < bbTitles.length; i++) {
                bbMenu.add(new RecordData(bbTitles[i], null, bbIcons.getResourceId(i, 0)));
            }
            bbIcons.recycle();
        } else {
            // Restores the list saved in onSaveInstanceState instead of rereading the resources.
            bbMenu = savedInstanceState.getParcelableArrayList("EXTRA_RECORDS");
        }

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), NUM_PAGES);
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Empty for now
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab and the action bar title in step with swipes, not just with taps.
                mTabLayout.getTabAt(position).select();
                setTitle(bbMenu.get(position).mPath);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Empty for now
            }

        });
        mPager.setPageTransformer(true, new FadeScalePageTransformer());

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // setupWithViewPager creates one tab per adapter page, two here, and each gets a custom
        // view built from bbMenu.
        mTabLayout.setupWithViewPager(mPager);
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            tab.setCustomView(setTabView(i));
        }
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 or 1 scrolls smoothly to the same page; other positions do not move
                // the pager.
                switch (tab.getPosition()) {
                    case 0:
                        mPager.setCurrentItem(0, true);
                        break;
                    case 1:
                        mPager.setCurrentItem(1, true);
                        break;
                }
                MainActivity.animateBBTitle(tab, true, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                MainActivity.animateBBTitle(tab, false, true);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Empty for now
            }

        });
        // Start with the first page
        mPager.setCurrentItem(0, false);
        // Runs only when the tab bar's top edge changes. It marks the current page's tab selected,
        // clears the others and passes false as animateBBTitle's third argument.
        mTabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (top != oldTop) {
                    int curr = mPager.getCurrentItem();
                    for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                        boolean select = i == curr ? true : false;
                        TabLayout.Tab tab = mTabLayout.getTabAt(i);
                        tab.getCustomView().setSelected(select);
                        MainActivity.animateBBTitle(tab, select, false);
                    }
                }
            }

        });

        // directly send to ActionBar
        setTitle(bbMenu.get(0).mPath);
    }

    /**
     * The icon is a tint list keyed on AppTheme.SELECTED, so it can differ between selected and
     * unselected tabs. mId is cast to int because it holds the icon's resource id.
     */
    private View setTabView(int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.bottom_bar_tab, null);
        ImageView icon = (ImageView) view.findViewById(R.id.bb_icon);
        icon.setImageDrawable(AppTheme.getTintListDrawable(this,
                (int)bbMenu.get(position).mId, AppTheme.SELECTED, R.attr.colorPrimary));
        TextView title = (TextView) view.findViewById(R.id.bb_title);
        title.setText(bbMenu.get(position).mPath);
        return view;
    }

    /**
     * A pager adapter that holds the two theme list pages, in sequence.
     */
    public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

        private int mPageCount;

        public ScreenSlidePagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.mPageCount = pageCount;
        }

        /**
         * Makes a new fragment per call. FragmentPagerAdapter calls this only when that page's
         * fragment is not already held by the fragment manager.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position) {
                case 0:
                    fragment = new ThemeListFragment();
                    break;
                case 1:
                    fragment = new ThemeListAvailableFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mPageCount;
        }

    }

    /**
     * Sends titles to the support action bar rather than the window title; the theme must provide
     * an action bar.
     */
    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

}
