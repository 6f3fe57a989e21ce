/*
 * Inflates the privacy_policy_fragment layout and fills its TextView with id text1 with the
 * privacy policy string resource, parsed from HTML so that its markup shows as styled text.
 */
package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the privacy policy text.
 */
public class PrivacyPolicyFragment extends Fragment {

	public static PrivacyPolicyFragment newInstance() {
		return new PrivacyPolicyFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// False for attachToRoot, because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.privacy_policy_fragment, container, false);
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		text.setText(Html.fromHtml(getString(R.string.privacy_policy_text)));
		return view;
	}
}
