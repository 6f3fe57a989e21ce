/*
 * Searches the Play store web page for apps whose package names contain this app's package name
 * plus ".theme", and shows them in a grid where a tap opens that app's store page.
 * onActivityCreated either reuses a saved list or starts a fetch. A fetch starts only when the
 * connection type allowed by the "theme_id" preference is present. LoadAppData scrapes the page
 * off the main thread, then hands the list to mAppList, setAdapter and checkIfEmpty. mAppList is
 * the shared state: it feeds the adapter, the click handler and the saved instance state.
 */
package com.valvania.peekpics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvania.peekpics.helper.Adapters.ThemeListAvailableAdapter;
import com.valvania.peekpics.helper.AppData;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.ImageUtils;
import com.valvania.peekpics.helper.ItemClickHelper;
import com.valvania.peekpics.helper.MarginDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ThemeListAvailableFragment extends Fragment {


    private Context mContext;
    private ImageLoader mImageLoader;

    /**
     * Connection rule read from the "theme_id" preference in onCreate. 1 allows a fetch on any
     * connected network and 0 only on Wi-Fi. Any other value allows no fetch, so the no-network
     * text is shown.
     */
    private int mConnType;
    private RecyclerView mRecyclerView;
    private ThemeListAvailableAdapter mAdapter;
    /**
     * Null until a fetch finishes or a saved list is restored, and still null after a failed
     * fetch. The click handler indexes it by adapter position, so it must be the same list the
     * adapter was built from.
     */
    private ArrayList<AppData> mAppList;
    /**
     * Shared empty-state view. Its text is changed to say why the grid is empty (no themes, no
     * network, error), and checkIfEmpty toggles its visibility.
     */
    private TextView vThemeEmpty;

    /**
     * Pauses image loading while a fling settles and resumes it on idle or drag, so covers are not
     * decoded for rows that only scroll past. mImageLoader is assigned in onActivityCreated.
     */
    private RecyclerView.OnScrollListener mRvOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                mImageLoader.pause();
            } else {
                mImageLoader.resume();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }
    };

    public ThemeListAvailableFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mConnType = Function.getValueFromSet(peekPICsApp.getInstance().getPreferences(), "theme_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View themeList = inflater.inflate(R.layout.theme_fragment, container, false);

        vThemeEmpty = (TextView) themeList.findViewById(R.id.empty);
        vThemeEmpty.setText(R.string.theme_empty);

        mRecyclerView = (RecyclerView) themeList.findViewById(android.R.id.list);
        mRecyclerView.addItemDecoration(new MarginDecoration(mContext));
        // Three columns in landscape and two otherwise, fixed from the orientation at the time the
        // view is created.
        int listColumns = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        mRecyclerView.setLayoutManager(new GridLayoutManager(mContext, listColumns));

        mRecyclerView.addOnScrollListener(mRvOnScrollListener);

        return themeList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mImageLoader = ImageUtils.getImageLoader(mContext);

        // A fresh start fetches from the network, and so does a recreated fragment without a saved
        // list (none is saved while a fetch is still running, without network or after a failed
        // fetch). Otherwise the saved list is reused and nothing is fetched again.
        if (savedInstanceState == null || savedInstanceState.getParcelableArrayList("EXTRA_RECORDS") == null) {

            boolean connected = false;

            ConnectivityManager connMgr = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                // Example: with mConnType 0 on a mobile-data connection neither test holds, so
                // connected stays false and the no-network text is shown instead of fetching.
                if (mConnType == 1 || (mConnType == 0 && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                    connected = true;
                    new LoadAppData(mContext).execute();
                }
            }

            if (!connected) {
                // This is the same view as vThemeEmpty; with no adapter set, checkIfEmpty makes it
                // visible.
                TextView vEmpty = (TextView) getView().findViewById(R.id.empty);
                vEmpty.setText(getResources().getString(R.string.theme_no_network));
                checkIfEmpty();
            }
        } else {
            mAppList = savedInstanceState.getParcelableArrayList("EXTRA_RECORDS");
            if (mAppList != null) {
                setAdapter();
                checkIfEmpty();
            } else {
                TextView vEmpty = (TextView) getView().findViewById(R.id.empty);
                vEmpty.setText(getResources().getString(R.string.theme_no_network));
                checkIfEmpty();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("EXTRA_RECORDS", mAppList);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the empty view when no adapter exists yet (nothing fetched, or an empty result) or
     * when the adapter has no items, and hides it otherwise. Callers set the view's text first.
     */
    private void checkIfEmpty() {
        int vEmptyVisibility = View.VISIBLE;
        if (mAdapter != null) {
            vEmptyVisibility = mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE;
        }
        vThemeEmpty.setVisibility(vEmptyVisibility);
    }

    private void setAdapter() {
        // Built from mAppList, so the click handler's index into mAppList matches the adapter
        // position.
        mAdapter = new ThemeListAvailableAdapter(mContext, mAppList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new ItemClickHelper() {
            @Override
            public void onItemClick(View v, int pos) {
                String packName = mAppList.get(pos).mPackName;
                // Makes ThemeListFragment's onResume rescan installed packages when the user comes
                // back, so a theme installed from the store shows up.
                ThemeActivity.isThemeClicked = true;
                // The market: URI needs a store app to handle it. When none is installed,
                // ActivityNotFoundException falls back to the same page on the web.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packName)));
                }
            }
        });

    }


    /*
     * Sets up the default HTTPS connection for the store search: system trust
     * store and the platform's hostname check.
     *
     * @throws Error if the SSL context cannot be initialised
     */
    static void setUpStoreConnection() {

        // Captured before the replacement below, so the new verifier runs the platform's hostname
        // check.
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        HostnameVerifier hv = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return defaultVerifier.verify(hostname, sslSession);
            }
        };

        try {
            // These calls replace process-wide defaults, so every later HttpsURLConnection in the
            // app uses this socket factory and verifier. The verifier therefore accepts every host
            // that the platform accepts, not only play.google.com.
            System.setProperty("jsse.enableSNIExtension", "false");
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
        } catch (GeneralSecurityException gse) {
            // Rethrown as an Error, which the catch of Exception in doInBackground does not
            // handle.
            throw new ExceptionInInitializerError(gse);
        }
    }

    /**
     * Runs the store search off the main thread. onPreExecute shows the progress view,
     * doInBackground scrapes and filters the results, and onPostExecute publishes them to mAppList
     * and the grid. It is started from onActivityCreated.
     */
    private class LoadAppData extends AsyncTask<Void, Void, ArrayList<AppData>> {

        private View progress = null;
        private Context context;

        public LoadAppData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = getView().findViewById(R.id.progress);
            Function.showProgress(mContext, getView(), progress);
        }

        @Override
        protected ArrayList<AppData> doInBackground(Void... params) {

            // Stays null if the request or the parsing throws, which onPostExecute shows as a
            // network error. An empty list instead means the search found no matching themes.
            ArrayList<AppData> result = null;
            // For example, package "com.valvania.peekpics" gives the query
            // "com.valvania.peekpics.theme".
            String query = context.getPackageName() + ".theme";

            try {
                ArrayList<AppData> appList = new ArrayList<>();
                setUpStoreConnection();
                String s_url = "https://play.google.com/store/search?q=" + query + "&c=apps";
                Document doc = Jsoup.connect(s_url).get();
                Elements divClassList;
                Elements divClassApp;

                // Keeps only the app cards inside the result list; each card carries its package
                // name in the data-docid attribute.
                divClassList = doc.select("div.id-card-list.card-list");
                divClassList = divClassList.select("div.card.no-rationale.square-cover.apps");

                // Walks the cards front to back by reading the first remaining card and then
                // removing it. Example: cards A, B, C are read as A (list becomes B, C), then B
                // (list becomes C), then C, where the size is 1 and the loop ends.
                if (divClassList.size() > 0) {
                    do {
                        // Selected from all remaining cards, so the loop stops once none of them
                        // has a cover block left. first() below takes the image of the card at the
                        // front.
                        divClassApp = divClassList.select("div.cover-inner-align");

                        if (divClassApp.size() <= 0) {
                            break;
                        }

                        // attr on Elements returns the value from the first element that has the
                        // attribute, which is the card at the front.
                        String pack = divClassList.attr("data-docid");

                        // Drops search hits that are not themes of this app; the query may appear
                        // anywhere in the package name.
                        if (pack.contains(query)) {
                            Element elementImg = divClassApp.select("img.cover-image").first();
                            String name = elementImg.attr("alt");

                            String picture = elementImg.attr("data-cover-large").replace("-rw", "");

                            appList.add(new AppData(pack, name, picture));
                        }
                        if (divClassList.size() > 1) {
                            divClassList.remove(0);
                        } else {
                            break;
                        }
                    } while (true);
                }
                // Handed to the fragment in onPostExecute, on the main thread.
                result = appList;
            } catch (Exception e) {
                return result;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<AppData> appList) {
            super.onPostExecute(appList);
            // The fragment was recreated or left meanwhile; its new view fetches on its own.
            if (getView() == null) {
                return;
            }
            // Assigned even when null or empty, so onSaveInstanceState saves exactly what was
            // fetched. A null list triggers a new fetch after recreation.
            mAppList = appList;

            if (appList == null) {
                TextView txt = (TextView) getView().findViewById(R.id.empty);
                txt.setText(getResources().getString(R.string.theme_network_error));
            } else if (appList.size() > 0) {
                setAdapter();
            }

            checkIfEmpty();

            // progress was looked up in onPreExecute from the view that existed then.
            progress.setVisibility(View.GONE);
        }
    }

}
