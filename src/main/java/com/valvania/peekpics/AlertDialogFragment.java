/*
 * Shows a non-cancelable alert built from a title, an HTML summary or a custom layout, and one or
 * two buttons. A newInstance overload packs these values into the fragment's arguments.
 * onCreateDialog reads them back, picks the content view and adds the buttons, and the show
 * override adds the fragment through a transaction. Positive clicks go to mListener, which
 * onAttach resolves from the target fragment or the host activity and onDetach clears, so the
 * listener is known by the time the dialog is built.
 */
package com.valvania.peekpics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.valvania.peekpics.helper.AlertDialogFragmentListener;
import com.valvania.peekpics.helper.AppTheme;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class AlertDialogFragment extends DialogFragment {
    private static final String TAG = AlertDialogFragment.class.getSimpleName();
    /**
     * Argument keys. Absent int keys read back as 0 and absent strings as null, so 0 means "not
     * set" for every resource id stored under these keys.
     */
    private static final String ARG_CUSTOM_VIEW_RES_ID = "custom_view_res_id";
    private static final String ARG_CUSTOM_VIEW_TEXT = "custom_view_text";
    private static final String ARG_TITLE_RES_ID = "title_res_id";
    private static final String ARG_SUMMARY_RES_ID = "summary_res_id";
    private static final String ARG_SUMMARY_TEXT = "summary_text";
    private static final String ARG_BUTTON_TITLE_RES_ID = "button_title_res_id";
    private static final String ARG_NEGATIVE_BUTTON = "negative_button";
    private static final String ARG_LISTENER = "listener";

    /**
     * Receives positive clicks. It is set during attach and cleared on detach, and stays null when
     * neither the target fragment nor the activity provides one.
     */
    private AlertDialogFragmentListener mListener;

    /**
     * @return created {@link AlertDialogFragment} instance
     */
    public static AlertDialogFragment showAlert(FragmentManager fm, int title, int summary, int buttonTitle, boolean negative) {
        return AlertDialogFragment.newInstance(title, summary, buttonTitle, negative);
    }

    /**
     * Same as the overload above, except the summary is passed as HTML text instead of a string
     * resource id.
     */
    public static AlertDialogFragment showAlert(FragmentManager fm, int title, String summary, int buttonTitle, boolean negative) {
        return AlertDialogFragment.newInstance(title, summary, buttonTitle, negative);
    }

    /**
     * @return created {@link AlertDialogFragment} instance
     */
    public static AlertDialogFragment showAlert(FragmentManager fm, int customView, String viewText, int title,
                                                int summary, int buttonTitle, boolean negative) {
        return AlertDialogFragment.newInstance(customView, viewText, title, summary, buttonTitle, negative);
    }

    /**
     * @return created {@link AlertDialogFragment} instance
     */
    public static AlertDialogFragment showAlert(FragmentManager fm, int customView, String viewText, int title,
                                                String summary, int buttonTitle, boolean negative) {
        return AlertDialogFragment.newInstance(customView, viewText, title, summary, buttonTitle, negative);
    }

    /**
     * Stores only resource ids and the negative flag. With no custom view key, onCreateDialog
     * reads customView as 0 and shows the summary resource as HTML.
     */
    public static AlertDialogFragment newInstance(int title, int summary, int buttonTitle, boolean negative) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES_ID, title);
        args.putInt(ARG_SUMMARY_RES_ID, summary);
        args.putInt(ARG_BUTTON_TITLE_RES_ID, buttonTitle);
        args.putBoolean(ARG_NEGATIVE_BUTTON, negative);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the summary as text, so onCreateDialog reads the summary id as 0 and falls back to
     * this string.
     */
    public static AlertDialogFragment newInstance(int title, String summary, int buttonTitle, boolean negative) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES_ID, title);
        args.putString(ARG_SUMMARY_TEXT, summary);
        args.putInt(ARG_BUTTON_TITLE_RES_ID, buttonTitle);
        args.putBoolean(ARG_NEGATIVE_BUTTON, negative);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Custom view variant. When customView is nonzero the summary is stored but not shown, since
     * onCreateDialog uses the layout instead of the HTML text view.
     */
    public static AlertDialogFragment newInstance(int customView, String viewText, int title, int summary, int buttonTitle, boolean negative) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CUSTOM_VIEW_RES_ID, customView);
        args.putString(ARG_CUSTOM_VIEW_TEXT, viewText);
        args.putInt(ARG_TITLE_RES_ID, title);
        args.putInt(ARG_SUMMARY_RES_ID, summary);
        args.putInt(ARG_BUTTON_TITLE_RES_ID, buttonTitle);
        args.putBoolean(ARG_NEGATIVE_BUTTON, negative);
        fragment.setArguments(args);
        return fragment;
    }

    public static AlertDialogFragment newInstance(int customView, String viewText, int title, String summary, int buttonTitle, boolean negative) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CUSTOM_VIEW_RES_ID, customView);
        args.putString(ARG_CUSTOM_VIEW_TEXT, viewText);
        args.putInt(ARG_TITLE_RES_ID, title);
        args.putString(ARG_SUMMARY_TEXT, summary);
        args.putInt(ARG_BUTTON_TITLE_RES_ID, buttonTitle);
        args.putBoolean(ARG_NEGATIVE_BUTTON, negative);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Missing keys read as 0 or null. For example, newInstance(title, "<b>Hi</b>", ok, false)
        // yields customView 0, summary 0 and summaryText set, so the HTML branch below shows that
        // text.
        final int customView = getArguments().getInt(ARG_CUSTOM_VIEW_RES_ID);
        final String customViewText = getArguments().getString(ARG_CUSTOM_VIEW_TEXT);
        final int title = getArguments().getInt(ARG_TITLE_RES_ID);
        final int summary = getArguments().getInt(ARG_SUMMARY_RES_ID);
        final String summaryText = getArguments().getString(ARG_SUMMARY_TEXT);
        int buttonTitle = getArguments().getInt(ARG_BUTTON_TITLE_RES_ID);
        final boolean negative = getArguments().getBoolean(ARG_NEGATIVE_BUTTON);

        // The dialog is not cancelable and ignores outside touches (see below), so only its
        // buttons close it. The fragment's own flag is set too, as it overrides the builder's.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        builder.setTitle(title);
        builder.setCancelable(false);

        View contentView;
        if (customView != 0) {
            contentView = getActivity().getLayoutInflater().inflate(customView, null);
            // Only the input and progress layouts get extra setup, and other layouts are shown as
            // inflated. The input field is prefilled only when text was given.
            if (customView == R.layout.dialog_input) {
                if (customViewText != null) {
                    EditText input = (EditText) contentView.findViewById(android.R.id.input);
                    input.setText(customViewText);
                }
            } else if (customView == R.layout.dialog_progress) {
                // The id looked up for the progress bar depends on whether a listener was
                // attached. The bar is then made visible and tinted with the theme's primary
                // color.
                ProgressBar progressBar = (ProgressBar) contentView.findViewById(
                        mListener == null ? R.id.progress : android.R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.getIndeterminateDrawable().setColorFilter(
                        AppTheme.getThemeAttrColor(getActivity(), R.attr.colorPrimary), PorterDuff.Mode.SRC_IN);
            }
        } else {
            // Without a custom layout the summary is rendered as HTML, preferring the string
            // resource and using summaryText when the resource id is 0.
            contentView = getActivity().getLayoutInflater().inflate(R.layout.html_text, null);
            HtmlTextView text = (HtmlTextView) contentView.findViewById(android.R.id.text1);
            if (summary != 0) {
                text.setHtml(getResources().getString(summary));
            } else
                text.setHtml(summaryText);
        }
        builder.setView(contentView);

        // With no listener the positive button still closes the dialog, but nothing is notified.
        DialogInterface.OnClickListener positiveClick = null;
        if (mListener != null) {
            positiveClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The target request code lets a listener that shows several dialogs tell
                    // which one was confirmed.
                    mListener.onPositiveClicked(dialog, getTargetRequestCode());
                }
            };
        }
        // A title of 0 keeps the dialog free of a positive button. This fits the progress layout,
        // which needs no button.
        if (buttonTitle != 0) {
            builder.setPositiveButton(buttonTitle, positiveClick);
        }

        if (negative) {
            // Cancel passes no listener, so it only dismisses the dialog.
            builder.setNegativeButton(R.string.choose_cancel, null);
        }
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Buttons exist only once the dialog is shown, so their backgrounds are set here.
        // getButton returns null for a button that was never added, such as the positive one when
        // buttonTitle is 0.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface alert) {
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackground(AppTheme.getThemeAttrDrawable(getActivity(), R.attr.listviewDrawable));
                }
                if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackground(AppTheme.getThemeAttrDrawable(getActivity(), R.attr.listviewDrawable));
                }
            }
        });
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment with commitAllowingStateLoss, so it can be shown even after the host
        // has saved its state, though such an add may be lost if the host is recreated. Any
        // IllegalStateException still raised is logged and the dialog is not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d(TAG, "Failed to show dialog ", e);
        }
    }

    /**
     * Both attach callbacks route to onAttachToContext, covering platforms that call only one of
     * them.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttachToContext(activity);
    }

    /**
     * Looks up the listener once: the target fragment if one is set, else the host activity when
     * it implements the interface, otherwise it logs and leaves mListener null. A non-null target
     * fragment is cast without a check, so it must implement AlertDialogFragmentListener. The null
     * guard keeps the first result when both onAttach overloads run.
     */
    protected void onAttachToContext(Context context) {
        if (mListener == null) {
            Object targetFragment = getTargetFragment();
            if (targetFragment == null)
                if ((targetFragment = getActivity()) == null ||
                        !(targetFragment instanceof AlertDialogFragmentListener)) {
                    Log.d(TAG, "AlertDialogFragmentListener is null: " + context.toString());
                    return;
                }

            mListener = (AlertDialogFragmentListener) targetFragment;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the old host so that a later attach resolves the listener again.
        mListener = null;
    }
}
