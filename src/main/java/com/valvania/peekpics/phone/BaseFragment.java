package com.valvania.peekpics.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment with a presenter: the presenter is made in onCreate, gets the Ui in
 * onActivityCreated and loses it in onDestroyView.
 */
public abstract class BaseFragment<P extends BaseFragment.Presenter<U>, U> extends Fragment {

	/**
	 * Holds the Ui while it is ready.
	 */
	public static abstract class Presenter<U> {
		private U mUi;

		public void onUiReady(U ui) {
			mUi = ui;
		}

		public void onUiUnready(U ui) {
			mUi = null;
		}

		public U getUi() {
			return mUi;
		}
	}

	private P mPresenter;

	public abstract P createPresenter();

	public abstract U getUi();

	P getPresenter() {
		return mPresenter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPresenter = createPresenter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPresenter.onUiReady(getUi());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mPresenter.onUiUnready(getUi());
	}
}
