package com.valvania.peekpics;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * A Fragment that lists Accounts found in the system
 */
public class AccountListFragment extends ListFragment implements AdapterView.OnItemClickListener {

    static final String EXTRA_ACCOUNTS = "EXTRA_ACCOUNTS";
    /**
     * Prefix of a selection clause. savePrefs appends a quoted type, giving e.g. account_type =
     * 'com.google'.
     */
    static final String ACCOUNT_TYPE = "account_type = ";

    private AccountManager am;
    private PackageManager pm;
    private ArrayList<AccountData> mAccounts;
    private HashSet<String> mAccountTypes;
    private AccountsAdapter mAdapter;
    private SharedPreferences mPrefs;

    private Context mContext;
    private String mQuery = "";
    private boolean isAllContacts = false;

    public static AccountListFragment newInstance() {
        return new AccountListFragment();
    }

    public AccountListFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext = getActivity();
        mPrefs = peekPICsApp.getInstance().getPreferences();
        am = AccountManager.get(mContext);
        pm = mContext.getPackageManager();
        mAccounts = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.activity_account_list);
        } else {
            // On restore, the saved list, with its check states, replaces the empty list made in
            // onCreate.
            mAccounts = savedInstanceState.getParcelableArrayList(EXTRA_ACCOUNTS);
        }

        // The system is queried and the stored ticks are set only when nothing was restored, so
        // a restored list keeps its unsaved ticks and unticks.
        if (mAccounts.size() == 0) {
            populate(am.getAccounts());
            loadPrefs();
        }

        mAdapter = new AccountsAdapter(mContext, mAccounts);

        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_account_done:
                savePrefs();
                postResult(getActivity(), Activity.RESULT_OK, mQuery);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(EXTRA_ACCOUNTS, mAccounts);
    }

    /**
     * Always finishes the activity. The query is null on cancel and is carried in the
     * "selection_query" extra.
     */
    static void postResult(Activity activity, int result, String query) {
        Intent intent = new Intent("ACTION_QUERY");
        intent.putExtra("selection_query", query);
        activity.setResult(result, intent);
        activity.finish();
    }

    /**
     * A row is ticked if its quoted type occurs anywhere in the stored query. For example, " AND
     * (account_type = 'com.google')" ticks the row of type com.google.
     */
    private void loadPrefs() {
        String query = mPrefs.getString("selection_query", "");
        for (int i = 0; i < mAccounts.size(); i++) {
            String quotedType = "'" + mAccounts.get(i).getType() + "'";
            if (query.contains(quotedType)) mAccounts.get(i).setChecked(true);
        }
    }

    /**
     * Two ticked types a and b give " OR account_type = 'a' OR account_type = 'b'". Dropping the
     * leading " OR " then yields " AND (account_type = 'a' OR account_type = 'b')". commit()
     * writes synchronously, before the activity finishes.
     */
    private void savePrefs() {
        for (int i = 0; i < mAccounts.size(); i++) {
            if (mAccounts.get(i).isChecked)
                mQuery += " OR " + ACCOUNT_TYPE + "'" + mAccounts.get(i).getType() + "'";
        }
        if (mQuery != "")
            mQuery = " AND (" + mQuery.substring(" OR ".length()) + ")";

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("selection_query", mQuery);
        editor.commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Row 0 is "All contacts". Toggling it sets every row, row 0 included, to its new state.
        boolean isChecked = mAccounts.get(position).isChecked;
        mAccounts.get(position).setChecked(!isChecked);
        if (position == 0) {
            isAllContacts = !isChecked;
            for (int i = 0; i < mAccounts.size(); i++) {
                mAccounts.get(i).setChecked(!isChecked);
            }
        } else {
            if (isAllContacts) {
                // isAllContacts is true in this branch, so this always clears row 0's tick.
                mAccounts.get(0).setChecked(isAllContacts ? false : true);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adds one row for each account type found in contacts data but not yet in mAccountTypes.
     * HashSet.add returns false for a type already seen, so each type is added at most once.
     */
    private void fillMissingAccounts() {
        String[] projection = new String[] {
                "account_name",
                "account_type",
        };
        String name;
        String type;
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                type = cursor.getString(cursor.getColumnIndex("account_type"));
                if (mAccountTypes.add(type)) {
                    name = cursor.getString(cursor.getColumnIndex("account_name"));
                    mAccounts.add(new AccountData(mContext, name, type));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Sort accounts by type label.
        Collections.sort(mAccounts, new Comparator<AccountData>(){
            @Override
            public int compare(AccountData o1, AccountData o2) {
                int result;
                CharSequence label1 = o1.getTypeLabel();
                CharSequence label2 = o2.getTypeLabel();
                if (label1 == null) {
                    result = (label2 == null) ? 0 : 1;
                } else {
                    // Case-insensitive order, so "exchange" sorts before "Google".
                    result = (label2 == null) ? -1 : label1.toString().compareToIgnoreCase(label2.toString());
                }
                return result;
            }
        } );

        // add special "All contacts" account
        mAccounts.add(0, new AccountData(mContext, getResources().getString(R.string.account_all_contacts)));
    }

    /**
     * Populate the list item with accounts data and icon
     * @param accounts the accounts known to the system
     */
    public void populate(Account[] accounts) {

        mAccountTypes = new HashSet<>();

        mAccounts.clear();
        AuthenticatorDescription[] types = am.getAuthenticatorTypes();

        for (int i = 0; i < accounts.length; i++) {
            String accountType = accounts[i].type;
            // The type is recorded before any check, so a rejected or unmatched account is not
            // re-added by fillMissingAccounts.
            mAccountTypes.add(accountType);
            AuthenticatorDescription ad = getAuthenticatorDescription(accountType, types);
            if (ad != null) {
                AccountData ac = null;
                // The constructor rejects an account by throwing. Swallowing the exception just
                // leaves that account out of the list.
                try { ac = new AccountData(mContext, pm, accounts[i].name, ad); }
                catch (IllegalArgumentException e) {}
                if ( ac != null )
                    mAccounts.add(ac);
            }
        }
        fillMissingAccounts();
    }

    private static AuthenticatorDescription getAuthenticatorDescription(String type,
                                                                        AuthenticatorDescription[] dictionary) {
        // Returns the first authenticator whose type matches, or null when none does.
        for (int i = 0; i < dictionary.length; i++) {
            if (dictionary[i].type.equals(type)) {
                return dictionary[i];
            }
        }
        // No match found, so just return null.
        return null;
    }

    /**
     * Parcelable so the list and its ticks survive in saved state. context is not parcelled, so
     * restored instances have it null.
     */
    private static class AccountData implements Parcelable {
        private String mName;
        private String mType;
        private CharSequence mTypeLabel;
        private Drawable mIcon;
        private Context context;
        private boolean isChecked;

        // special constructor to use when it's a view all contacts
        public AccountData(Context context, String type) {
            this.context = context;
            this.mTypeLabel = type;
            this.mIcon = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
        }
        /**
         * Row built from contacts data: the raw type doubles as the label, with the default app
         * icon.
         */
        public AccountData(Context context, String name, String type) {
            this.context = context;
            this.mName = name;
            this.mType = type;
            this.mTypeLabel = type;
            this.mIcon = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
        }
        /**
         * When description is null, only the name is set; type, label and icon stay null.
         */
        public AccountData(Context context, PackageManager pm, String name, AuthenticatorDescription description) {
            this.context = context;
            this.mName = name;
            if (description != null) {
                this.mType = description.type;
                String packageName = description.packageName;
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;

                // Reject accounts whose package can't write contacts, and non-Google
                // accounts whose name is an e-mail address.
                int permCheck = pm.checkPermission(android.Manifest.permission.WRITE_CONTACTS, packageName);
                if (permCheck != PackageManager.PERMISSION_GRANTED
                        || (!this.mType.equals("com.google") && emailPattern.matcher(this.mName).matches())
                        ) {
                    throw new IllegalArgumentException("Wrong package");
                }

                // A labelId of 0 means none is declared. The empty label makes the adapter hide
                // the title.
                if (description.labelId != 0) {
                    this.mTypeLabel = pm.getText(packageName, description.labelId, null);
                } else {
                    this.mTypeLabel = "";
                }

                if (description.iconId != 0) {
                    this.mIcon = pm.getDrawable(packageName, description.iconId, null);
                } else {
                    this.mIcon = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
                }
            }
        }

        public String getName() { return this.mName; }
        public String getType() { return this.mType; }
        public CharSequence getTypeLabel() { return this.mTypeLabel; }
        public Drawable getIcon() { return this.mIcon; }

        public String toString() { return this.mName; }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        // Parcelling part
        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mName);
            out.writeString(mType);
            // The write order must match AccountData(Parcel): name, type, label, icon bitmap,
            // checked byte. The label is written with TextUtils so styled text is kept.
            TextUtils.writeToParcel (mTypeLabel, out, 0);
            if (mIcon != null) {
                // Any other Drawable type (vector, adaptive) is drawn into a bitmap of its size.
                Bitmap bitmap;
                if (mIcon instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) mIcon).getBitmap();
                } else {
                    bitmap = Bitmap.createBitmap(mIcon.getIntrinsicWidth(), mIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    mIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    mIcon.draw(canvas);
                }
                out.writeParcelable(bitmap, 0);
            } else {
                out.writeParcelable(null, 0);
            }
            out.writeByte((byte) (isChecked ? 1 : 0));
        }

        public static final Parcelable.Creator<AccountData> CREATOR
                = new Parcelable.Creator<AccountData>() {
            public AccountData createFromParcel(Parcel in) {
                return new AccountData(in);
            }

            public AccountData[] newArray(int size) {
                return new AccountData[size];
            }
        };
        private AccountData(Parcel in) {
            mName = in.readString();
            mType = in.readString();
            mTypeLabel = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            Bitmap bitmap = in.readParcelable(getClass().getClassLoader());
            // no context is available when restored from a parcel
            if (bitmap != null)
                mIcon = new BitmapDrawable(Resources.getSystem(), bitmap);
            else
                mIcon = null;
            // The checked flag is carried as a single byte, 1 or 0.
            isChecked = in.readByte() != 0;
        }
    }

    private class AccountsAdapter extends ArrayAdapter<AccountData> {
        private LayoutInflater mInflater;
        private ViewHolder mViewHolder;

        public AccountsAdapter(Context context, ArrayList<AccountData> accountData) {
            super(context, R.layout.account_list_item, accountData);
            mInflater = LayoutInflater.from(context);
        }

        // Row 0 has its own look, so its view is never reused for another row, nor another's for it.
        @Override
        public int getViewTypeCount() { return 2; }

        @Override
        public int getItemViewType(int position) { return position == 0 ? 0 : 1; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.account_list_item, parent, false);
                mViewHolder = new ViewHolder();

                mViewHolder.icon = (ImageView)convertView.findViewById(android.R.id.icon);
                mViewHolder.title = (TextView)convertView.findViewById(android.R.id.text1);
                mViewHolder.summary = (TextView)convertView.findViewById(android.R.id.text2);

                // no icon and summary for special case like "All contacts"
                if (position == 0) {
                    convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    mViewHolder.icon.setVisibility(View.GONE);
                    mViewHolder.summary.setVisibility(View.GONE);
                    mViewHolder.title.setPadding((int)getResources().getDimension(R.dimen.item_padding_4), 0,
                            mViewHolder.title.getPaddingRight(), 0);
                }

                mViewHolder.check = (CheckBox)convertView.findViewById(R.id.radio_account);
                mViewHolder.check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The tag holds the row index last bound in getView, so a recycled checkbox
                        // updates the row it currently shows.
                        int position = (int)buttonView.getTag();
                        AccountData account = mAccounts.get(position);
                        account.setChecked(buttonView.isChecked());
                    }
                });

                convertView.setTag(mViewHolder);
                // Also keeps the checkbox under its own id key, separate from the holder tag.
                convertView.setTag(R.id.radio_account, mViewHolder.check);
            } else {
                mViewHolder = (ViewHolder)convertView.getTag();
            }

            AccountData accountData = getItem(position);

            CharSequence typeLabel = accountData.getTypeLabel();
            if (typeLabel != "") {
                mViewHolder.title.setText(typeLabel);
                mViewHolder.title.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.title.setVisibility(View.GONE);
            }
            mViewHolder.summary.setText(accountData.getName());
            mViewHolder.icon.setImageDrawable(accountData.getIcon());
            // The tag is set before setChecked because setChecked fires the listener. A stale tag
            // would write the state into the previous row.
            mViewHolder.check.setTag(position);
            mViewHolder.check.setChecked(mAccounts.get(position).isChecked());
            return convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView summary;
            ImageView icon;
            CheckBox check;
        }
    }
}
