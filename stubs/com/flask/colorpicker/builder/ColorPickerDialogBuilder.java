// A small replacement for the flask colour picker (com.flask.colorpicker), which no registry here serves:
// builds an AlertDialog around a ColorPickerView.
package com.flask.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

public class ColorPickerDialogBuilder {
	private final AlertDialog.Builder mBuilder;
	private final ColorPickerView mPicker;

	private ColorPickerDialogBuilder(Context context) {
		mBuilder = new AlertDialog.Builder(context);
		mPicker = new ColorPickerView(context);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		mPicker.setPadding(padding, padding, padding, padding);
	}

	public static ColorPickerDialogBuilder with(Context context) {
		return new ColorPickerDialogBuilder(context);
	}

	public ColorPickerDialogBuilder setTitle(int title) {
		mBuilder.setTitle(title);
		return this;
	}

	public ColorPickerDialogBuilder initialColor(int color) {
		mPicker.setSelectedColor(color);
		return this;
	}

	public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE type) {
		mPicker.setWheelType(type);
		return this;
	}

	public ColorPickerDialogBuilder density(int density) {
		mPicker.setDensity(density);
		return this;
	}

	public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
		mPicker.setOnColorSelectedListener(listener);
		return this;
	}

	public ColorPickerDialogBuilder setPositiveButton(CharSequence text, final ColorPickerClickListener listener) {
		mBuilder.setPositiveButton(text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int color = mPicker.getSelectedColor();
				// allColors is always a one-element array holding the selected colour here,
				// whereas the library passes the picker's full colour list.
				listener.onClick(dialog, color, new Integer[]{color});
			}
		});
		return this;
	}

	public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		mBuilder.setNegativeButton(text, listener);
		return this;
	}

	public AlertDialog build() {
		mBuilder.setView(mPicker);
		return mBuilder.create();
	}
}
