package com.valvania.peekpics.helper.Adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner rows of plain strings in a layout whose root is a TextView.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	public SpinnerAdapter(Context context, int resource, ArrayList<String> items) {
		super(context, resource, items);
	}
}
