/*
 * Lets the user choose an app colour from a ThemePickerPreference's swatches in a one-row,
 * horizontally scrolling list, and applies it on OK. newInstance calls setParent, which builds one
 * ThemeData per colour and checks the one equal to the preference's current colour. onCreateDialog
 * uses that list or restores it from saved state, then binds a RecyclerView to it. Tapping a
 * swatch records its position in mSelected and leaves only that record checked. On OK the colour
 * is persisted, and if it maps to a different AppTheme the app theme is replaced and
 * Function.restart is called.
 */
package com.valvania.peekpics.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvania.peekpics.R;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.peekPICsApp;

import java.util.ArrayList;

public class ThemePickerDialog extends PreferenceDialogFragmentCompat {

    /**
     * This field is static, so every instance shares the preference most recently passed to
     * newInstance. A restored dialog sets it again from its own key.
     */
    private static ThemePickerPreference parent;
    private RecyclerView mRecyclerView;
    private ArrayList<ThemeData> mThemes;
    /**
     * Position of the last tapped swatch, or -1 if none was tapped; onDialogClosed reads it to
     * know which colour to save.
     */
    private int mSelected;


    public ThemePickerDialog() {
        super();
        mSelected = -1;           // first time calling
    }

    /**
     * Pairs names and colours by index, so getColorNames and getColors must list them in the same
     * order. For example, colours c0, c1 and c2 with the preference's selectedColor equal to c1
     * give records 0, 1 and 2, with only record 1 checked.
     */
    public void setParent(ThemePickerPreference parent)
    {
        this.parent = parent;
        mThemes = new ArrayList<>();
        CharSequence[] entries = parent.getColorNames();
        int[] values = parent.getColors();
        for (int i=0; i < entries.length; i++) {
            mThemes.add(new ThemeData(entries[i], values[i]));
        }
        for (ThemeData entry: mThemes) {
            entry.setChecked(entry.mColor == parent.selectedColor);
        }
    }


    /**
     * Use this to create the dialog. It fills mThemes and stores the key under "key", which the
     * base class's getPreference uses to find the preference after recreation.
     */
    public static ThemePickerDialog newInstance(Preference preference ) {
        final ThemePickerDialog fragment = new ThemePickerDialog();
        fragment.setParent((ThemePickerPreference) preference);
        Bundle bundle = new Bundle(1);
        bundle.putString("key", preference.getKey());
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();

        // After recreation, both the tapped position and the records with their check marks are
        // restored, and the preference is taken from the restored settings screen. Otherwise the
        // list built in setParent is used.
        if (savedInstanceState != null) {       // found one, not 1st time calling
            mSelected = savedInstanceState.getInt("EXTRA_SELECTED");
            mThemes = savedInstanceState.getParcelableArrayList("EXTRA_RECORDS");
            parent = (ThemePickerPreference) getPreference();
        }

        // Built here with this fragment as the listener for both buttons, so the base class can
        // pass the pressed button on to onDialogClosed.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(parent.getDialogTitle())
                .setPositiveButton(getResources().getString(R.string.choose_ok), this)
                .setNegativeButton(getResources().getString(R.string.choose_cancel), this);


        // Binding follows inflation so that the RecyclerView exists before its adapter is set.
        View contentView = onCreateDialogView(context);
        onBindDialogView(contentView);
        builder.setView(contentView);

        onPrepareDialogBuilder(builder);

        final AlertDialog dialog = builder.create();

        // Backgrounds are applied on show, because getButton returns no buttons before the dialog
        // is shown.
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

        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        // A horizontal grid with one span lays the swatches out as a single scrolling row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false));
        mRecyclerView.setAdapter(new AppThemeAdapter(mThemes));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("EXTRA_SELECTED", mSelected);
        outState.putParcelableArrayList("EXTRA_RECORDS", mThemes);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Cancel, or OK without tapping a swatch, saves nothing, because mSelected stays -1.
        if (positiveResult &&  mSelected != -1) {
            int pushValue = mThemes.get(mSelected).mColor;
            // A rejection by the listener leaves both the stored colour and the theme as they were.
            if (!parent.callChangeListener(pushValue))
            {
                return;
            }
            // The preference's persistInt override also updates its selectedColor, so the next
            // setParent checks this colour.
            parent.persistInt(pushValue);
            peekPICsApp app = peekPICsApp.getInstance();
            AppTheme oldTheme = app.getAppTheme();
            AppTheme newTheme = AppTheme.getTheme(getActivity(), pushValue);

            // AppTheme.getTheme maps the colour to a theme. A colour that maps to the current
            // theme is stored without a restart.
            if (newTheme != oldTheme) {
                app.setAppTheme(newTheme);
                Function.restart(getActivity());
            }
        }
    }


    /**
     * Parcelable so the list survives recreation. Fields are written and read in the same order:
     * name, colour, then the checked byte.
     */
    private static class ThemeData implements Parcelable {

        public CharSequence mName;
        public int mColor;
        public boolean isChecked;


        public ThemeData(CharSequence name, int color) {
            mName = name;
            mColor = color;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }


        /**
         * Rebuilds records from a parcel through the private constructor when the saved list is
         * read back.
         */
        public static final Parcelable.Creator<ThemeData> CREATOR = new Parcelable.Creator<ThemeData>() {
            public ThemeData createFromParcel(Parcel in) {
                return new ThemeData(in);
            }

            public ThemeData[] newArray(int size) {
                return new ThemeData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            TextUtils.writeToParcel(mName, out, flags);
            out.writeInt(mColor);
            out.writeByte((byte) (isChecked ? 1: 0));
        }
        private ThemeData(Parcel in) {
            mName = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            mColor = in.readInt();
            isChecked = in.readByte() != 0;
        }
    }


    /**
     * Reads its rows from the dialog's mThemes field, so it shows whatever mThemes holds at bind
     * time, including a restored list.
     */
    private class AppThemeAdapter extends RecyclerView.Adapter<AppThemeAdapter.AppThemeViewHolder> {


        public AppThemeAdapter(ArrayList<ThemeData> themes) {
            notifyDataSetChanged();
        }

        @Override
        public AppThemeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            Context context = viewGroup.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.apptheme_list_item, viewGroup, false);
            return new AppThemeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AppThemeViewHolder appThemeViewHolder, int i) {
            appThemeViewHolder.bind(mThemes.get(i));
        }

        @Override
        public int getItemCount() {
            // A null list gives an empty row of swatches.
            return mThemes == null ? 0 : mThemes.size();
        }

        public class AppThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final ImageView vIcon;
            private final TextView vTitle;
            private final ViewGroup vContent;
            private ThemeData mItem;


            public AppThemeViewHolder(View itemView) {
                super(itemView);

                vContent = (ViewGroup) itemView.findViewById(android.R.id.content);
                vIcon  = (ImageView) itemView.findViewById(android.R.id.icon);
                vTitle = (TextView) itemView.findViewById(android.R.id.text1);
                // Clicks are taken on the content view inside the item.
                vContent.setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the row's position in mThemes. Tapping the swatch that
                // is already checked still updates mSelected but skips the refresh.
                mSelected = getAdapterPosition();

                if (!mThemes.get(mSelected).isChecked) {
                    // For example, tapping row 2 of three leaves records 0 and 1 unchecked and
                    // record 2 checked, then redraws every row.
                    for (int i = 0; i < mThemes.size(); i++) {
                        mThemes.get(i).setChecked(i == mSelected);
                    }
                    notifyDataSetChanged();
                }



            }

            public void bind(ThemeData item) {
                mItem = item;
                // Function.setChecked sets how the title looks in the checked and unchecked
                // states.
                if (mItem.isChecked) {
                    Function.setChecked(getActivity(), vTitle, true);
                } else {
                    Function.setChecked(getActivity(), vTitle, false);
                }

                GradientDrawable preview = new GradientDrawable();
                // mColor is a colour int, drawn here as an oval swatch.
                preview.setColor(item.mColor);
                preview.setShape(GradientDrawable.OVAL);
                vIcon.setImageDrawable(preview);
                vTitle.setText(mItem.mName);

            }
        }
    }
}
