/*
 * Shows an AddonsPreference's entries as a check list in an AlertDialog and writes the checked
 * positions back to the preference. onCreateDialog builds one RecordData per entry, using the
 * entry's index as its id, or takes the list from the saved state. onBindDialogView connects the
 * list view, its click handler and the adapter to that same list. Row clicks and check box changes
 * both edit these shared records, and onDialogClosed turns the checked ids into a string set, then
 * starts a follow-up for three particular keys.
 */
package com.valvania.peekpics.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valvania.peekpics.BackupActivity;
import com.valvania.peekpics.MainActivity;
import com.valvania.peekpics.R;
import com.valvania.peekpics.ThemeActivity;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.Constant;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.RecordData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ListDialog extends PreferenceDialogFragmentCompat {

    /**
     * This field is static, so every instance shares the preference most recently passed to
     * newInstance. A restored dialog sets it again from its own key.
     */
    private static AddonsPreference mParent;
    /**
     * One record per entry, in entry order; a record's mId is its index, and that index is what
     * gets saved.
     */
    private ArrayList<RecordData> mAddons;
    MyCheckAdapter mAdapter;
    ListView mListView;

    public void setParent(AddonsPreference parent) {
        mParent = parent;
    }

    /**
     * Use this to create the dialog. It sets the shared preference and puts the preference's key
     * under "key", the argument the base class reads in getPreference to find the preference again
     * after recreation.
     */
    public static ListDialog newInstance(Preference preference ) {
        final ListDialog fragment = new ListDialog();
        fragment.setParent((AddonsPreference) preference);
        Bundle bundle = new Bundle(1);
        bundle.putString("key", preference.getKey());
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        CharSequence[] entries;

        // On a first show the check marks come from the preference's saved set, which holds entry
        // indexes as strings. For entries A, B, C and a saved set {"0", "2"}, records 0 and 2
        // start checked and record 1 starts unchecked.
        if (savedInstanceState == null) {        // first time accessing
            entries = mParent.getEntries();

            mAddons = new ArrayList<>();
            long id = 0;
            for (CharSequence value: entries) {
                mAddons.add(new RecordData(value.toString(), null, id));
                id++;
            }

            Set<String> values = mParent.getValues();
            for (int i=0; i < mAddons.size(); i++) {
                if (values.contains(String.valueOf(mAddons.get(i).mId))) {
                    mAddons.get(i).isChecked = true;
                }
            }


        } else {
            // After recreation, the records come back from onSaveInstanceState, including check
            // marks not yet confirmed, and the preference from the restored settings screen.
            mAddons = savedInstanceState.getParcelableArrayList("EXTRA_RECORDS");
            mParent = (AddonsPreference) getPreference();
        }
        // The dialog is built here instead of by the base class. This fragment listens to both
        // buttons, so the base class can report which one closed the dialog to onDialogClosed.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(mParent.getDialogTitle())
                .setPositiveButton(getResources().getString(R.string.choose_ok), this)
                .setNegativeButton(getResources().getString(R.string.choose_cancel), this);

        // onCreateDialogView inflates the preference's dialog layout. Binding must follow it so
        // that the list view exists before the adapter is attached.
        View contentView = onCreateDialogView(context);
        onBindDialogView(contentView);
        builder.setView(contentView);

        onPrepareDialogBuilder(builder);

        final AlertDialog dialog = builder.create();

        // Button backgrounds are set once the dialog is shown, because getButton has no buttons to
        // return before then.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface alert) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackground(AppTheme.getThemeAttrDrawable(context, R.attr.listviewDrawable));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackground(AppTheme.getThemeAttrDrawable(context, R.attr.listviewDrawable));
            }
        });

        return dialog;
    }

    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);
        // The dialog layout must contain a ListView with the platform id list.
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                RecordData item = mAddons.get(position);

                // Under the "addons" key a tap toggles the row. Under any other key the tapped row
                // becomes checked and every other row is cleared, and tapping an already checked
                // row leaves it checked.
                if (mParent.getKey().equals("addons")) {
                    item.setChecked(!item.isChecked());
                } else {
                    for (int i=0; i<mAddons.size(); i++) {
                        if (i == position) {
                            if (!item.isChecked()) {
                                item.setChecked(true);
                            }
                        } else {
                            mAddons.get(i).setChecked(false);
                        }
                    }
                }
                // Redraw so the check boxes match the changed records.
                mAdapter.notifyDataSetChanged();
            }
        });
        // The adapter is given mAddons itself, so the click handler, the check box listener and
        // onDialogClosed all work on the same record objects.
        mAdapter= new MyCheckAdapter(getActivity(), R.layout.settings_dialog_list_item, mAddons);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the records keeps check marks that were changed but not yet confirmed with OK.
        outState.putParcelableArrayList("EXTRA_RECORDS", mAddons);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Only OK saves anything. Checked records become their ids as strings, so records 1 and 3
        // checked give {"1", "3"}, and an empty set results if nothing is checked.
        if (positiveResult) {
            Set<String> values = new HashSet<>();
            for(int i=0; i<mAddons.size();i++) {
                if (mAddons.get(i).isChecked) {
                    values.add(String.valueOf(mAddons.get(i).mId));
                }
            }
            // The set is stored only if the change listener accepts it. The key checks below run
            // on every OK either way.
            if (mParent.callChangeListener(values)) {
                mParent.setValues(values);
            }
            // A "theme_id" choice opens ThemeActivity, an "addons" choice calls Function.restart
            // with the activity, and "data_backup" opens BackupActivity with MainActivity.DBPath
            // as "db_path".
            if (mParent.getKey().equals("theme_id")) {
                startActivity(new Intent(getActivity(), ThemeActivity.class));
            } else if (mParent.getKey().equals("addons")) {
                Function.restart(getActivity());
            } else if (mParent.getKey().equals("data_backup")) {
                // The result goes to the activity with request code REQUEST_BACKUP, not to this fragment.
                getActivity().startActivityForResult(new Intent(getActivity(), BackupActivity.class).putExtra("db_path", MainActivity.DBPath), Constant.REQUEST_BACKUP);
            }
        }

    }


    /**
     * Binds each record to a row that has a title and a check box, reusing recycled rows through a
     * ViewHolder kept as the row's tag.
     */
    private class MyCheckAdapter extends ArrayAdapter<RecordData> {
        private LayoutInflater mInflater;
        private int mLayout;
        /**
         * Holds the holder of the row bound last; every getView call reassigns it.
         */
        private ViewHolder mViewHolder;

        public MyCheckAdapter(Context context, int resourceId, ArrayList<RecordData> items) {
            super(context, resourceId, items);
            mInflater = LayoutInflater.from(context);
            mLayout = resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If holder not exist then locate all view from UI file.
            if (convertView == null) {
                // inflate UI from XML file
                convertView = mInflater.inflate(mLayout, parent, false);

                // get all UI view
                mViewHolder = new ViewHolder();

                mViewHolder.title = (TextView) convertView.findViewById(android.R.id.text1);
                mViewHolder.check = (CheckBox) convertView.findViewById(android.R.id.checkbox);
                // set tag for holder
                convertView.setTag(mViewHolder);
                mViewHolder.check = (CheckBox) convertView.findViewById(R.id.radio_account);

                // A check box change writes into the record whose position was last stored in the
                // box's tag, so a row reused for another position updates the right record.
                mViewHolder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int position = (int) buttonView.getTag();
                        mAddons.get(position).setChecked(buttonView.isChecked());

                    }
                });
                // The check box is also kept under the radio_account tag key, while the holder
                // stays the default tag that recycled rows read back.
                convertView.setTag(R.id.radio_account, mViewHolder.check);

            }
            // if holder exist then populate
            else {
                mViewHolder = (ViewHolder)convertView.getTag();
            }

            // get and set data
            RecordData item = getItem(position);
            CharSequence data = item.mPath;
            // A record with a null mPath keeps whatever title the recycled row showed before.
            if (data != null) {
                mViewHolder.title.setText(data);
            }

            // The tag must be set before setChecked. Setting the state can fire the listener
            // above, which reads this tag to pick its record and then writes back the same value.
            mViewHolder.check.setTag(position);
            mViewHolder.check.setChecked(mAddons.get(position).isChecked());

            return convertView;
        }

        private class ViewHolder {
            TextView title;
            CheckBox check;

        }
    }

}
