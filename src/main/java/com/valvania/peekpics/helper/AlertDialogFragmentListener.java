package com.valvania.peekpics.helper;

import android.content.DialogInterface;

/**
 * Listener to the dialog
 */
public interface AlertDialogFragmentListener {
        /**
         * Receives the dialog and the request code of its target from its positive-button click.
         */
        void onPositiveClicked(DialogInterface dialog, int requestCode);
}
