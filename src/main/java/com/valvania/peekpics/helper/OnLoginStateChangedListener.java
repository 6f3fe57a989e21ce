/*
 * Callback that reports whether the user is now logged in.
 */
package com.valvania.peekpics.helper;

public interface OnLoginStateChangedListener {
	public void onLoginStateChanged(boolean loggedIn);
}
