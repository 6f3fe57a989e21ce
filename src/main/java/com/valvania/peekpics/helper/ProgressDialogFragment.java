package com.valvania.peekpics.helper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate progress dialog that the user cannot cancel; it leaves when removed.
 */
public class ProgressDialogFragment extends DialogFragment {

	/**
	 * Returns a new instance on every call.
	 */
	public static ProgressDialogFragment getInstance() {
		return new ProgressDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		return dialog;
	}
}
