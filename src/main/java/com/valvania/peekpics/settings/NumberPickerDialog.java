/*
 * Lets the user pick an integer for a NumberPickerPreference in an AlertDialog and saves the raw
 * value as a string on OK. The picker shows each value multiplied by Constant.DELAY_STEP.
 * newInstance sets the preference through a static field, and onCreateDialog builds the dialog and
 * calls onBindDialogView to set up the picker. mSelected tracks the last picked value so it
 * survives recreation; -1 means nothing was picked yet, and the preference's current value is
 * shown instead.
 */
package com.valvania.peekpics.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.NumberPicker;

import com.valvania.peekpics.R;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.Constant;

import java.lang.reflect.Method;

public class NumberPickerDialog extends PreferenceDialogFragmentCompat {

    /**
     * Static, so all instances share the preference last passed to newInstance; a restored dialog
     * sets it again from its key.
     */
    private static NumberPickerPreference parent;
    private int mSelected;
    private NumberPicker mNumberPicker;

    public void setParent(NumberPickerPreference parent)
    {
        this.parent = parent;
    }

    public NumberPickerDialog()  {
        super();
        mSelected = -1;           // first time calling
    }

    public static NumberPickerDialog newInstance(Preference preference ) {
        final NumberPickerDialog fragment = new NumberPickerDialog();
        fragment.setParent((NumberPickerPreference) preference);
        Bundle bundle = new Bundle(1);
        bundle.putString("key", preference.getKey());
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();

        // After recreation, the picked value is restored, and the preference is taken from the
        // restored settings screen.
        if (savedInstanceState != null) {       // found one, not 1st time calling
            mSelected = savedInstanceState.getInt("EXTRA_SELECTED");
            parent = (NumberPickerPreference) getPreference();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(parent.getDialogTitle())
                .setPositiveButton(getResources().getString(R.string.choose_ok), this)
                .setNegativeButton(getResources().getString(R.string.choose_cancel), this);


        View contentView = onCreateDialogView(context);
        onBindDialogView(contentView);
        builder.setView(contentView);

        onPrepareDialogBuilder(builder);

        final AlertDialog dialog = builder.create();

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

        mNumberPicker = (NumberPicker) view.findViewById(R.id.dialogNumPicker);
        // The range and the wrapping come from the preference's mMin, mMax and mWrapAround.
        mNumberPicker.setMaxValue(parent.mMax);
        mNumberPicker.setMinValue(parent.mMin);
        // -1 means no value has been picked since the dialog first opened, so the preference's
        // stored value is shown.
        mNumberPicker.setValue(mSelected == -1 ? parent.getValue() : mSelected);
        mNumberPicker.setWrapSelectorWheel(parent.mWrapAround);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values change by scrolling.
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mNumberPicker.setFormatter(new NumberPicker.Formatter() {

            @Override
            public String format(int value) {
                // Only the display is scaled: picker value 3 shows as 3 times DELAY_STEP, while 3
                // is the value that gets stored.
                return "" + value * Constant.DELAY_STEP;
            }
        });
        mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mSelected = newVal;
            }
        });

        // Calls the picker's non-public changeValueByOne(true) by reflection. Any failure, such as
        // the method being absent, is only printed, and the dialog still opens.
        try {
            Method method = mNumberPicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(mNumberPicker, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("EXTRA_SELECTED", mSelected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The value is read from the picker itself, not from mSelected. It is stored as a
            // string, such as "3", and only if the change listener accepts it.
            String pushValue = String.valueOf(mNumberPicker.getValue());
            if (parent.callChangeListener(pushValue))
            {
                parent.setValue(pushValue);
            }
        }
    }


}
