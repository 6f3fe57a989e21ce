package com.valvania.peekpics.phone;

/**
 * Interface used for classes that manage show/hide behavior for onscreen fragments.
 */
interface FragmentDisplayManager {
    /** Called when a fragment is ready to be displayed. */
    void onFragmentUiReady();

    /** Called when a fragment is ready to be hidden. */
    void onFragmentUiUnReady();
}
