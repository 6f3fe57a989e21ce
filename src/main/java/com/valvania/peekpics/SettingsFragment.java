/*
 * Builds the settings screen from R.xml.settings, tints each preference icon with the theme's
 * primary colour and passes user actions to the host activity through
 * OnPreferenceSelectedListener, which the host must implement or attaching throws. A photo
 * preference either asks the host for a picture at once or opens a change/remove dialog. Remove
 * goes through an AlertDialogFragment whose positive click runs deleteItem, which clears the
 * stored path, removes the file and shrinks the row's preview. mOrder, mKey and mImagePath carry
 * the pending deletion between these steps and survive recreation through the saved instance
 * state.
 */
package com.valvania.peekpics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvania.peekpics.helper.AlertDialogFragmentListener;
import com.valvania.peekpics.helper.AppTheme;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.PreferenceDividerDecoration;
import com.valvania.peekpics.helper.SimpleDialog;
import com.valvania.peekpics.helper.SysUtils;
import com.valvania.peekpics.settings.AddonsPreference;
import com.valvania.peekpics.settings.ListDialog;
import com.valvania.peekpics.settings.NumberPickerDialog;
import com.valvania.peekpics.settings.NumberPickerPreference;
import com.valvania.peekpics.settings.PeekPicsPreference;
import com.valvania.peekpics.settings.SeekBarPreference;
import com.valvania.peekpics.settings.ThemePickerDialog;
import com.valvania.peekpics.settings.ThemePickerPreference;

public class SettingsFragment extends PreferenceFragmentCompat implements AlertDialogFragmentListener {

    /**
     * Tag under which every custom preference dialog is shown; it matches the tag
     * PreferenceFragmentCompat uses for its own preference dialogs.
     */
    private static final String MY_DIALOG_FRAGMENT = "android.support.v7.preference.PreferenceFragment.DIALOG";

    private Context mContext;
    /**
     * Change/remove dialog for a photo while it is open; dismissPendingDialogs closes it and
     * resets this to null.
     */
    private SimpleDialog mDialog;
    private OnPreferenceSelectedListener mOnPreferenceSelectedListener;

    /**
     * Order of the photo preference whose removal awaits confirmation. deleteItem also uses it as
     * the list position of that row.
     */
    private int mOrder;
    /**
     * Key of the photo preference last clicked; deleteItem clears this key and removes the file at
     * mImagePath, the path stored under it.
     */
    private String mKey;
    private String mImagePath;
    /**
     * Last boot receiver state passed to SysUtils.switchBootReceiver, or the state read at
     * creation.
     */
    private boolean isReceiverEnabled = false;

    private PeekPicsPreference default_no_photo;
    private PeekPicsPreference default_unknown;

    private SwitchPreferenceCompat incoming;
    private SwitchPreferenceCompat outgoing;
    private SwitchPreferenceCompat direction;
    private SwitchPreferenceCompat tray_icon;
    private SwitchPreferenceCompat gui;
    private SwitchPreferenceCompat contact_id;
    private AddonsPreference long_names;
    private AddonsPreference theme;
    private ThemePickerPreference theme_ui;
    private AddonsPreference addons;
    private AddonsPreference data_backup;
    private SeekBarPreference duration;
    private NumberPickerPreference delay;

    /**
     * order is the clicked preference's order. check_id is -1 to pick a picture, 0 when overlay
     * drawing is missing and 1 when battery ignoring is missing. It is also 1 when contact_id is
     * switched on.
     */
    public interface OnPreferenceSelectedListener {
        void onPreferenceSelected(int order, int check_id);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Kept for onActivityCreated, onCreateView and the listeners, which all run after this
        // method.
        mContext = getActivity();

        addPreferencesFromResource(R.xml.settings);

        // Restored so a delete confirmation that survives recreation still targets the right row,
        // key and file.
        if (savedInstanceState != null){
            mOrder = savedInstanceState.getInt("EXTRA_SELECTED");
            mKey = savedInstanceState.getString("EXTRA_KEY");
            mImagePath = savedInstanceState.getString("EXTRA_PATH");
        }

        // Each key must exist in R.xml.settings with the class it is cast to; otherwise the cast
        // fails or the next call hits null.
        default_no_photo = (PeekPicsPreference) findPreference("default_no_photo");
        default_no_photo.setOnPreferenceClickListener(prefOnClickListener);
        default_unknown = (PeekPicsPreference) findPreference("default_unknown");
        default_unknown.setOnPreferenceClickListener(prefOnClickListener);

        incoming = (SwitchPreferenceCompat) findPreference("incoming");
        incoming.setOnPreferenceChangeListener(mPrefChangeListener);
        // The change listener can veto the toggle. The click listener runs after the click is
        // handled, so it reads the already stored state when it updates the boot receiver.
        incoming.setOnPreferenceClickListener(mBootReceiverClickListener);
        outgoing = (SwitchPreferenceCompat) findPreference("outgoing");
        outgoing.setOnPreferenceChangeListener(mPrefChangeListener);
        outgoing.setOnPreferenceClickListener(mBootReceiverClickListener);
        gui = (SwitchPreferenceCompat) findPreference("gui");
        gui.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = (boolean) newValue;

                // The info dialog appears only when the switch is turned on; the change is
                // accepted either way.
                if (value) {
                    SimpleDialog dialog = new SimpleDialog(getActivity(), R.layout.no_interface, null,
                            getString(R.string.gui_info_title));
                    dialog.show();
                }
                return true;
            }
        });
        contact_id = (SwitchPreferenceCompat) findPreference("contact_id");
        contact_id.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = (boolean) newValue;

                // Turning the switch on also asks the host, with check 1. Turning it off is just
                // stored.
                if (value)
                    mOnPreferenceSelectedListener.onPreferenceSelected(preference.getOrder(), 1);
                return true;
            }
        });

        direction = (SwitchPreferenceCompat) findPreference("direction");
        tray_icon = (SwitchPreferenceCompat) findPreference("tray_icon");
        long_names = (AddonsPreference) findPreference("long_names");
        duration = (SeekBarPreference) findPreference("duration");
        delay = (NumberPickerPreference) findPreference("delay");
        theme = (AddonsPreference) findPreference("theme_id");
        theme_ui = (ThemePickerPreference) findPreference("theme_ui_id");
        addons = (AddonsPreference) findPreference("addons");
        data_backup = (AddonsPreference) findPreference("data_backup");

        // Snapshot compared by mBootReceiverClickListener, so the boot receiver is switched only when
        // the stored state really changes.
        isReceiverEnabled = SysUtils.getReceiverState(getPreferenceManager().getSharedPreferences());
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Same keys that onCreatePreferences reads back.
        outState.putInt("EXTRA_SELECTED", mOrder);
        outState.putString("EXTRA_KEY", mKey);
        outState.putString("EXTRA_PATH", mImagePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Icons are tinted with the current theme's colorPrimary. direction and contact_id use
        // getTintListDrawable with AppTheme.ENABLED instead of a single tint.
        incoming.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.incoming, R.attr.colorPrimary));
        direction.setIcon(AppTheme.getTintListDrawable(mContext, R.drawable.direction, AppTheme.ENABLED, R.attr.colorPrimary));
        outgoing.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.outgoing, R.attr.colorPrimary));

        default_no_photo.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.default_picture, R.attr.colorPrimary));
        default_unknown.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.default_no_photo, R.attr.colorPrimary));

        gui.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.gui, R.attr.colorPrimary));
        contact_id.setIcon(AppTheme.getTintListDrawable(mContext, R.drawable.contact_id, AppTheme.ENABLED, R.attr.colorPrimary));
        tray_icon.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.tray_icon, R.attr.colorPrimary));
        long_names.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.long_names, R.attr.colorPrimary));
        duration.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.duration, R.attr.colorPrimary));
        delay.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.delay, R.attr.colorPrimary));

        theme.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.theme, R.attr.colorPrimary));
        theme_ui.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.theme_ui, R.attr.colorPrimary));
        addons.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.addons, R.attr.colorPrimary));
        data_backup.setIcon(AppTheme.getTintDrawable(mContext, R.drawable.backup, R.attr.colorPrimary));
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent,
                                             Bundle savedInstanceState) {
        // A LinearLayoutManager is required here because deleteItem casts the list's layout
        // manager to that class.
        RecyclerView recyclerView = (RecyclerView) inflater
                .inflate(R.layout.settings_fragment, parent, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return recyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Background and divider come from theme attributes. The custom decoration skips category
        // boundaries, and setDivider(null) removes the library's own divider so lines are not
        // drawn twice.
        view.setBackgroundColor(AppTheme.getThemeAttrColor(mContext, R.attr.colorBG));
        getListView().addItemDecoration(new PreferenceDividerDecoration(mContext, AppTheme.getThemeAttrDrawableResource(mContext, R.attr.dividerDrawable), R.dimen.divider_height)
                .drawBetweenCategories(false));
        setDivider(null);
        return view;
    }

    /**
     * Both overloads hand the host to onAttachToContext, so the listener is set whichever one the
     * platform calls.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttachToContext(activity);
    }

    /**
     * The host must implement OnPreferenceSelectedListener. A failed cast is rethrown with a
     * message that names the host.
     */
    protected void onAttachToContext(Context context) {
        try {
            mOnPreferenceSelectedListener = (OnPreferenceSelectedListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPreferenceSelectedListener");
        }
    }

    /**
     * NumberPickerPreference, AddonsPreference and ThemePickerPreference each get their own dialog
     * fragment. Their target is this fragment, so the dialog can find its preference again. Any
     * other type falls back to the library's handling.
     */
    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment dialogFragment = null;
        if (preference instanceof NumberPickerPreference) {
            dialogFragment = NumberPickerDialog.newInstance(preference);
        } else if (preference instanceof AddonsPreference) {
            dialogFragment = ListDialog.newInstance(preference);
        } else if (preference instanceof ThemePickerPreference) {
            dialogFragment = ThemePickerDialog.newInstance(preference);
        }

        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), MY_DIALOG_FRAGMENT);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Example: with the snapshot false, enabling incoming makes getReceiverState return true. The
     * snapshot becomes true and switchBootReceiver(mContext, true) runs; a later click that leaves
     * the state true does nothing.
     */
    private Preference.OnPreferenceClickListener mBootReceiverClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick (Preference preference) {
            boolean value = SysUtils.getReceiverState(getPreferenceManager().getSharedPreferences());
            // do not run, if no change was made
            if (isReceiverEnabled != value) {
                isReceiverEnabled = value;
                SysUtils.switchBootReceiver(mContext, isReceiverEnabled);
            }
            return true;
        }
    };

    /**
     * Without a stored path the host is asked to pick a picture straight away. Otherwise a dialog
     * offers change or remove. mKey and mImagePath are kept for deleteItem.
     */
    private Preference.OnPreferenceClickListener prefOnClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick (final Preference preference) {
            // Recorded on every click, so mKey and mImagePath always refer to the photo row last
            // opened.
            mKey = preference.getKey();

            // A null value means no picture is stored for this key, so the host is asked for one
            // with check -1.
            mImagePath = preference.getSharedPreferences().getString(mKey, null);
            if (mImagePath == null) {
                mOnPreferenceSelectedListener.onPreferenceSelected(preference.getOrder(), -1);
            } else {
                mDialog = new SimpleDialog(getActivity(), R.layout.settings_photo, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.photo_add_change:
                                mOnPreferenceSelectedListener.onPreferenceSelected(preference.getOrder(), -1);
                                break;
                            case R.id.photo_remove:
                                // Kept for deleteItem, which runs only after the alert is
                                // confirmed.
                                mOrder = preference.getOrder();
                                // The alert uses request code 0, so showAlert makes this fragment
                                // its target.
                                AlertDialogFragment dialog = AlertDialogFragment.showAlert(getFragmentManager(), R.string.action_delete_title, R.string.photo_delete_summary, R.string.choose_yes, true);
                                showAlert(dialog, 0);
                                break;
                        }
                        // Runs after either button. For remove, showAlert has already dismissed
                        // the dialog and set mDialog to null, so this call finds nothing to close.
                        dismissPendingDialogs();
                    }

                }, null);
                mDialog.show();
            }
            return true;
        }
    };

    /**
     * Vetoes turning incoming or outgoing on under Android M or later until overlay drawing and
     * battery ignoring are both allowed. It returns false so the switch stays off, and asks the
     * host to resolve the gap. The overlay check wins: with both missing, check_id is 0, and with
     * only battery missing it is 1. Turning a switch off, or any change below M, is always
     * accepted.
     */
    private Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean value = (boolean) newValue;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && value) {
                boolean canDrawOverlays =  SysUtils.canDrawOverlays(getActivity());
                boolean canIgnoreBattery = SysUtils.canIgnoreBattery(getActivity());
                if (!canDrawOverlays || !canIgnoreBattery) {
                    int check_id;
                    if (!canDrawOverlays)
                        check_id = 0;
                    else if (!canIgnoreBattery)
                        check_id = 1;
                    else
                        check_id = -1;
                    mOnPreferenceSelectedListener.onPreferenceSelected(preference.getOrder(), check_id);
                    return false;
                }
            }
            return true;
        }

    };

    /**
     * putString with null removes the key. commit writes it at once, before the file is removed.
     */
    private void deleteItem() {
        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
        editor.putString(mKey, null);
        editor.commit();
        Function.removeFile(mContext, mImagePath, true);

        // The preview is animated only while the fragment is attached. The row is looked up by
        // list position mOrder, so a preference's order must equal its position in the
        // RecyclerView.
        if (isAdded()) {
            LinearLayoutManager llm = (LinearLayoutManager) getListView().getLayoutManager();
            View linear_layout = llm.findViewByPosition(mOrder);

            final ImageView previewPic = (ImageView)linear_layout.findViewById(android.R.id.icon1);

            AnimatorSet hideSet = new AnimatorSet();
            ValueAnimator[] animators = {
                    ObjectAnimator.ofFloat(previewPic, "scaleX", 0f),
                    ObjectAnimator.ofFloat(previewPic, "scaleY", 0f)
            };
            // Both animators share one duration, so one end listener suffices. It hides the
            // preview and restores full scale, so a picture set later shows at normal size.
            animators[1].addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    previewPic.setVisibility(View.GONE);
                    previewPic.setScaleX(1f);
                    previewPic.setScaleY(1f);
                };
            });
            hideSet.playTogether(animators);
            // Both axes shrink to zero over 300 ms, played together.
            hideSet.setDuration(300);
            hideSet.start();
        }
    }

    /**
     * Safe to call repeatedly: the field is reset to null after dismiss.
     */
    private void dismissPendingDialogs() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * The photo dialog is closed first so only the alert remains. A requestCode of -1 leaves the
     * alert without a target; any other code makes this fragment the target, so the alert can call
     * back through AlertDialogFragmentListener.
     */
    private void showAlert(AlertDialogFragment dialog, int requestCode) {
        dismissPendingDialogs();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (requestCode != -1) dialog.setTargetFragment(this, requestCode);
        dialog.show(ft, null);
    }

    @Override
    public void onPositiveClicked(DialogInterface dialog, int requestCode) {
        deleteItem();
    }
}
