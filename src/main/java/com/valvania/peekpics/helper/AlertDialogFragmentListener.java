package com.valvania.peekpics.helper;

import android.content.DialogInterface;

/**
 * Listener to the dialog
 */
public interface AlertDialogFragmentListener {
        /**
         * Receives the dialog and the which value from its positive-button click.
         */
        void onPositiveClicked(DialogInterface dialog, int which);
}
