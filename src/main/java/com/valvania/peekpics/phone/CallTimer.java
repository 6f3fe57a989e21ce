package com.valvania.peekpics.phone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback on the main thread at once and then every interval until cancelled.
 */
public class CallTimer {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mCallback;
	private long mInterval;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// Posted first, so a cancel from the callback removes it.
			mHandler.postDelayed(this, mInterval);
			mCallback.run();
		}
	};

	public CallTimer(Runnable callback) {
		mCallback = callback;
	}

	public void start(long intervalMs) {
		cancel();
		mInterval = intervalMs;
		mTick.run();
	}

	public void cancel() {
		mHandler.removeCallbacks(mTick);
	}
}
