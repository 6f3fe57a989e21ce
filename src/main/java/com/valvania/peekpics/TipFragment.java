/*
 * Shows the text of one tip as a page of the tips dialog, looking the text up by the tag stored in
 * the fragment's arguments.
 */
package com.valvania.peekpics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvania.peekpics.helper.Tips;

public class TipFragment extends Fragment {


    private static final String ARG_TIP_TAG = "arg_tip_tag";

    private String mTipTag;


    /**
     * The tag goes into the arguments rather than a field, so it is still there when the framework
     * recreates the fragment through the empty constructor.
     */
    public static TipFragment newInstance(String tipTag) {
        TipFragment fragment = new TipFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TIP_TAG, tipTag);
        fragment.setArguments(args);
        return fragment;
    }

    public TipFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View parent = inflater.inflate(R.layout.tip_fragment, container, false);
        mTipTag = getArguments().getString(ARG_TIP_TAG);
        TextView displayTip = (TextView) parent.findViewById(android.R.id.text1);
        String tip = Tips.getTipByTag(getActivity(), mTipTag);
        displayTip.setText(tip);


        return parent;
    }
}
