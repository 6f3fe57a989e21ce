/*
 * Lists the installed packages that are themes for this app in a grid, with the app itself first.
 * onActivityCreated either restores a saved list or starts LoadPackData. LoadPackData scans the
 * package manager off the main thread through getThemeList and isThemePackage, then publishes the
 * result to mPackList and the adapter. onResume rescans when ThemeActivity.isThemeClicked was set
 * by the store fragment's click handler, so a theme installed from the store appears on return.
 */
package com.valvania.peekpics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvania.peekpics.helper.Adapters.ThemeListAdapter;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.MarginDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemeListFragment extends Fragment {


    private Context mContext;

    private RecyclerView mRecyclerView;
    private ThemeListAdapter mAdapter;
    /**
     * Null until the first scan finishes, and saved as it is in onSaveInstanceState.
     */
    private ArrayList<PackageInfo> mPackList;
    private TextView vThemeEmpty;

    public ThemeListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View themeList = inflater.inflate(R.layout.theme_fragment, container, false);

        vThemeEmpty = (TextView) themeList.findViewById(R.id.empty);
        vThemeEmpty.setText(R.string.theme_empty);

        mRecyclerView = (RecyclerView) themeList.findViewById(android.R.id.list);
        mRecyclerView.addItemDecoration(new MarginDecoration(mContext));
        // Three columns in landscape, two otherwise.
        int listColumns = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, listColumns));

        return themeList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            loadThemeList();

        } else {
            // A saved list is shown again without a rescan. None is saved while a scan is still
            // running, so the scan runs again.
            mPackList = savedInstanceState.getParcelableArrayList("EXTRA_RECORDS");
            if (mPackList != null) {
                setAdapter();
            } else {
                loadThemeList();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("EXTRA_RECORDS", mPackList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is static on ThemeActivity and is cleared before the rescan, so one store visit
        // causes one rescan.
        if (ThemeActivity.isThemeClicked) {
            ThemeActivity.isThemeClicked = false;
            loadThemeList();
        }
    }

    private void loadThemeList() {
        new LoadPackData(mContext).execute();
    }

    private void checkIfEmpty() {
        int vEmptyVisibility = View.VISIBLE;
        if (mAdapter != null) {
            vEmptyVisibility = mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE;
        }
        vThemeEmpty.setVisibility(vEmptyVisibility);
    }

    private void setAdapter() {
        mAdapter = new ThemeListAdapter(mContext, mPackList);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Scans installed packages off the main thread. onPreExecute needs the fragment's view to find
     * the progress indicator, so the task is started only after onCreateView.
     */
    private class LoadPackData extends AsyncTask<Void, Void, ArrayList<PackageInfo>> {

        private View progress = null;
        private Context context;

        public LoadPackData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progress = getView().findViewById(R.id.progress);
            Function.showProgress(context, getView(), progress);
        }

        @Override
        protected ArrayList<PackageInfo> doInBackground(Void... params) {

            // Handed to the fragment in onPostExecute, on the main thread. The result is never
            // null, so onPostExecute needs no null check.
            return getThemeList();
        }

        @Override
        protected void onPostExecute(ArrayList<PackageInfo> packList) {
            mPackList = packList;

            if (packList.size() > 0) {
                setAdapter();
            }

            // Decides from the current adapter whether the empty view is shown.
            checkIfEmpty();

            progress.setVisibility(View.GONE);
        }
    }

    /*
   * Installed theme packages, with this app itself first
   */
    private ArrayList<PackageInfo> getThemeList() {
        ArrayList<PackageInfo> pack = new ArrayList<>();
        // Flag 0 requests only the basic package info, which is enough to read the names.
        List<PackageInfo> packs = mContext.getPackageManager().getInstalledPackages(0);
        String parentPack = mContext.getPackageName();

        // This app's package is inserted at index 0 whenever it is met, and theme packages are
        // appended in the package manager's order. Example: [com.valvania.peekpics.theme.red,
        // com.valvania.peekpics, com.valvania.peekpics.theme.blue] gives [com.valvania.peekpics,
        // …theme.red, …theme.blue].
        for (PackageInfo p : packs) {
            if (p.packageName.equals(parentPack)) {
                pack.add(0, p);
            }
            // The app's own name is shorter than anything the theme pattern can match, so it is
            // never added twice.
            if (isThemePackage(p.packageName)) {
                pack.add(p);
            }
        }

        return pack;
    }

    /*
   * Find if package is a theme package
   */
    private boolean isThemePackage(String packageName) {

        // The dots in the package name are regex wildcards, and find() matches anywhere in the
        // name. "com.valvania.peekpics.theme.dark" matches; "com.valvania.peekpics.theme" alone does
        // not, because at least two more characters must follow.
        String regex = mContext.getPackageName() + ".theme.\\w";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(packageName);

        return matcher.find();
    }

}
