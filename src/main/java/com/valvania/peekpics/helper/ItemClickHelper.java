/*
 * Callback for a click on a list item, given the clicked view and its position.
 */
package com.valvania.peekpics.helper;

import android.view.View;

public interface ItemClickHelper {
	void onItemClick(View view, int position);
}
