// A small replacement for SimpleCropView (com.isseiaoki.simplecropview), which no registry here serves.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
	void onSuccess(Uri outputUri);

	void onError();
}
