package com.valvania.peekpics.helper;

import android.view.View;

/**
 * Receives item clicks together with the clicked view and its adapter position.
 */
public interface ItemClickHelperAdapter {

    /**
     * position comes from getAdapterPosition and can be RecyclerView.NO_POSITION (-1).
     */
    abstract void onItemClick(View v, int position);
}
