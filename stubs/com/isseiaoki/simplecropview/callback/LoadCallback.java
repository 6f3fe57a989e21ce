// A small replacement for SimpleCropView (com.isseiaoki.simplecropview), which no registry here serves.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
	void onSuccess();

	void onError();
}
