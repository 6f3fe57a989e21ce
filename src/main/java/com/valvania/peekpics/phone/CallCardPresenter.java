package com.valvania.peekpics.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.telecom.DisconnectCause;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.valvania.peekpics.R;
import com.valvania.peekpics.RecordsListFragment;
import com.valvania.peekpics.helper.CallRecorder;
import com.valvania.peekpics.helper.CallRecorder.CallRecorderCallback;
import com.valvania.peekpics.phone.ContactInfoCache.ContactCacheEntry;
import com.valvania.peekpics.phone.ContactInfoCache.ContactInfoCacheCallback;
import com.valvania.peekpics.phone.InCallPresenter.InCallState;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Presenter for the call card: shows the contact info and state of the primary call and
 * starts call recording.
 */
@SuppressLint("NewApi")
public class CallCardPresenter implements InCallPresenter.InCallStateListener,
        InCallPresenter.IncomingCallListener, CallList.CallUpdateListener, CallRecorder.CallRecorderCallback {

    private static final String TAG = CallCardPresenter.class.getSimpleName();

    /**
     * Static, so it is shared by all presenters. init arms it from the settings, and the first
     * INCALL state consumes it, which gives one automatic recording per arming.
     */
    private static boolean sIsAutoRecord = false;

    // Delay time for resetting the call state label text.
    public static final long CALL_STATE_LABEL_RESET_DELAY_MS = 3000L;

    // Time interval between call duration displays.
    public static final long CALL_TIME_UPDATE_INTERVAL_MS = 1000L;

    private Context mContext;
    private Call mPrimary;
    private ContactCacheEntry mPrimaryContactInfo;
    /**
     * Starts true, so init can update state before setUiShowing is ever called.
     */
    private boolean mIsUiShowing = true;

    private CallTimer mCallTimer = new CallTimer(new Runnable() {
        @Override
        public void run() {
            updateCallTime();
        }
    });

    /**
     * Initialize the call card presenter
     */
    public void init(Context context, Call call) {
        mContext = Preconditions.checkNotNull(context);

        // Each new screen arms the flag from the current settings, so a flag left armed by a call
        // that ended unanswered follows a setting changed since. A screen made again while the
        // call is recorded (e.g. on rotation) does not arm it, which would stop the recording.
        sIsAutoRecord = InCallPresenter.getInstance().getSettings().auto_record
                && CallRecorder.getInstance(context).getRecorder() == null;

        // Setting mPrimary here lets the stale-result check accept this lookup's result.
        if (call != null) {
            mPrimary = call;
            // State 4 is an incoming call.
            startContactInfoSearch(call, true, call.getState() == 4);
        }

        // Update state for the current call, initializing primary call.
        onStateChange(null, InCallPresenter.getInstance().getInCallState(), CallList.getInstance());

        // Lastly, refresh the call list.
        InCallPresenter.getInstance().updateCallList();
    }

    /**
     * Called when the UI begins
     */
    public void onUiReady() {
        // Contact info may have arrived before the UI was ready; it is shown now.
        if (mPrimaryContactInfo != null) {
            updatePrimaryDisplayInfo();
        }
        InCallPresenter.getInstance().addListener(this);
        InCallPresenter.getInstance().addIncomingCallListener(this);
    }

    /**
     * Called when the UI is no longer ready
     */
    public void onUiUnready() {
        InCallPresenter.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeIncomingCallListener(this);

        // The listener is keyed by the call's id, so it has to be removed before mPrimary is
        // nulled.
        if (mPrimary != null) {
            CallList.getInstance().removeCallUpdateListener(mPrimary.getId(), this);
        }
        mPrimary = null;
        mPrimaryContactInfo = null;
    }

    public void setUiShowing(boolean isShowing) {
        mIsUiShowing = isShowing;
    }

    /**
     * Starts a contact info lookup for the specified phone call.
     */
    private void startContactInfoSearch(final Call call, final boolean isPrimary,
            boolean isIncoming) {
        ContactInfoCache.getInstance(mContext).findInfo(call, isIncoming, new ContactLookupCallback(this, isPrimary));
    }

    /**
     * Lookups finish asynchronously. A result is applied only if it was a primary lookup and its
     * call id still matches the current primary; otherwise it is dropped. TextUtils.equals counts
     * two null ids as equal.
     */
    private void onContactInfoComplete(String callId, ContactCacheEntry entry, boolean isPrimary) {
        boolean entryMatchesExistingCall =
                (isPrimary && mPrimary != null && TextUtils.equals(callId, mPrimary.getId()));
        if (entryMatchesExistingCall) {
            updateContactEntry(entry, isPrimary);
        } else {
            Log.w(TAG, "Dropping stale contact lookup info for " + callId);
        }

        // This is logged for stale entries too, since it runs after the match check.
        if (entry.mName != null) {
            Log.d(TAG, "Contact found: " + entry);
        }
    }

    private void updateContactEntry(ContactCacheEntry entry, boolean isPrimary) {
        if (isPrimary) {
            mPrimaryContactInfo = entry;
            updatePrimaryDisplayInfo();
        }
    }

    /**
     * An incoming call re-runs the full state evaluation, so the incoming call can become the
     * primary.
     */
    @Override
    public void onIncomingCall(InCallState oldState, InCallState newState, Call call) {
        // Update real primary call after incoming call arrives
        onStateChange(oldState, newState, CallList.getInstance());
    }

    @Override
    public void onStateChange(InCallState oldState, InCallState newState, CallList callList) {
        Log.d(TAG, "onStateChange() " + newState);

        // While the UI is hidden, state changes are ignored completely: mPrimary, listeners and
        // the timer stay as they were.
        if (mIsUiShowing) {
            Call primary = null;

            if (newState == InCallState.INCOMING) {
                primary = callList.getIncomingCall();
            } else if (newState == InCallState.PENDING_OUTGOING || newState == InCallState.OUTGOING) {
                primary = callList.getOutgoingCall();
                if (primary == null) {
                    primary = callList.getPendingOutgoingCall();
                }
            } else if (newState == InCallState.INCALL) {
                primary = getCallToDisplay(callList, null, false);
                // The flag is cleared before recording starts, so a later INCALL transition does
                // not start a second recording; it is only armed again by init. A call that ended
                // unanswered (disconnected, still listed) is not recorded.
                if (sIsAutoRecord && callList.getActiveCall() != null) {
                    sIsAutoRecord = false;
                    startRecord(mContext, false, this, primary);
                }
            }

            Log.d(TAG, "Primary call: " + primary);

            // A change is either a different call or the same call with a different number. Either
            // one moves the update listener and restarts the contact lookup.
            final boolean primaryChanged =
                    !(Call.areSame(mPrimary, primary) && Call.areSameNumber(mPrimary, primary));
            final Call previousPrimary = mPrimary;
            mPrimary = primary;

            if (mPrimary != null) {
                if (primaryChanged) {
                    if (previousPrimary != null) {
                        CallList.getInstance().removeCallUpdateListener(previousPrimary.getId(), this);
                    }
                    // The listener is keyed by call id, so the previous primary is unregistered
                    // before the new one is registered.
                    CallList.getInstance().addCallUpdateListener(mPrimary.getId(), this);
                    maybeStartSearch(mPrimary, true);
                    // Reset the session modification state.
                    mPrimary.setSessionModificationState(0);
                }
            }

            // With no primary left, the previous call's listener still has to be dropped.
            if (previousPrimary != null && mPrimary == null) {
                CallList.getInstance().removeCallUpdateListener(previousPrimary.getId(), this);
            }

            // The timer runs only while the primary is active (state 3); otherwise it stops and
            // the elapsed time is hidden.
            if (isPrimaryCallActive()) {
                Log.d(TAG, "Starting the calltime timer");
                mCallTimer.start(CALL_TIME_UPDATE_INTERVAL_MS);
            } else {
                Log.d(TAG, "Canceling the calltime timer");
                mCallTimer.cancel();
                final Fragment fragment = getCurrentFragment();
                if (fragment != null && fragment instanceof CallButtonFragment) {
                    ((CallButtonFragment) fragment).setPrimaryCallElapsedTime(false, 0);
                }
            }
            // State 2 is idle.
            int primaryState = 2;
            if (mPrimary != null) {
                primaryState = mPrimary.getState();
                updatePrimaryCallState();
            } else {
                // With no primary, the fragments are shown idle with an unknown disconnect cause.
                setCallState(primaryState, new DisconnectCause(DisconnectCause.UNKNOWN));
            }

            // An announcement is made only on entering OUTGOING or INCOMING, not while staying in
            // either state.
            maybeSendAccessibilityEvent(oldState, newState);
        }
    }

    @Override
    public void onCallChanged(Call call) {}

    /**
     * Handles changes to the session modification state for a call. Typically, we just update the
     * call state label in the call card.
     *
     * @param sessionModificationState The new session modification state.
     */
    @Override
    public void onSessionModificationStateChange(int sessionModificationState) {
        Log.d(TAG, "onSessionModificationStateChange : sessionModificationState = "
                + sessionModificationState);
        // Re-pushes the primary's state and disconnect cause to the fragments.
        updatePrimaryCallState();
    }

    @Override
    public void onLastForwardedNumberChange() {
        Log.v(TAG, "onLastForwardedNumberChange");
        if (mPrimary != null) {
            updatePrimaryDisplayInfo();
        }
    }

    @Override
    public void onChildNumberChange() {
        Log.v(TAG, "onChildNumberChange");
        if (mPrimary != null) {
            updatePrimaryDisplayInfo();
        }
    }

    private void updatePrimaryCallState() {
        // Does nothing unless there is both a current fragment and a primary call.
        if (getCurrentFragment() != null && mPrimary != null) {
            setCallState(mPrimary.getState(), mPrimary.getDisconnectCause());
        }
    }

    /**
     * Get the call that should be displayed to the user. When a choice between multiple calls is
     * present, only the most relevant call is returned. If {@param skipDisconnected} is true, then
     * we will assume to not show the disconnected call since it will be going away shortly.
     */
    private Call getCallToDisplay(CallList callList, Call ignore, boolean skipDisconnected) {
        // Active calls
        Call retval = callList.getActiveCall();
        // Priority order: active, disconnecting, disconnected (unless skipped), background, then
        // second background. The ignored call is passed over at each step before this last one.
        if (retval != null && retval != ignore) {
            return retval;
        }

        // Disconnecting call
        if (!skipDisconnected) {
            retval = callList.getDisconnectingCall();
            if (retval != null && retval != ignore) {
                return retval;
            }

            // Disconnected call
            retval = callList.getDisconnectedCall();
            if (retval != null && retval != ignore) {
                return retval;
            }
        }

        // Background call
        retval = callList.getBackgroundCall();
        if (retval != null && retval != ignore) {
            return retval;
        }

        // Second background call
        retval = callList.getSecondBackgroundCall();
        // The last fallback is returned without the ignore check and may be null.
        return retval;
    }

    private void maybeStartSearch(Call call, boolean isPrimary) {
        // No contact search for conference calls
        if (call != null && !call.isConferenceCall()) {
            startContactInfoSearch(call, isPrimary, call.getState() == 4);
        }
    }

    private void maybeSendAccessibilityEvent(InCallState oldState, InCallState newState) {
        if (mContext == null) {
            return;
        }
        final AccessibilityManager am =
                (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am.isEnabled()) {
            if ((oldState != InCallState.OUTGOING && newState == InCallState.OUTGOING) ||
                    (oldState != InCallState.INCOMING && newState == InCallState.INCOMING)) {

                sendAccessibilityAnnouncement();
            }
        }
    }

    /**
     * Each fragment that is present makes its own announcement.
     */
    private void sendAccessibilityAnnouncement() {
        if (getAnswerFragment() != null) {
            getAnswerFragment().sendAccessibilityAnnouncement();
        }

        if (getCallButtonFragment() != null) {
            getCallButtonFragment().sendAccessibilityAnnouncement();
        }
    }


    /**
     * If the view adds no text, a null placeholder is appended so that each view keeps a fixed
     * index in the event text. For example, a size of 2 before and 2 after dispatch becomes 3.
     */
    public static void dispatchPopulateAccessibilityEvent(AccessibilityEvent event, View view) {
        if (view == null) {
            return;
        }
        final List<CharSequence> eventText = event.getText();
        // The size must be taken before dispatching, so that added text can be detected.
        int size = eventText.size();
        view.dispatchPopulateAccessibilityEvent(event);
        // if no text added write null to keep relative position
        if (size == eventText.size()) {
            eventText.add(null);
        }
    }

    private void setPrimary(String number, String name, boolean nameIsNumber,
            boolean isPhotoIcon, Drawable photo, Drawable photoIcon) {
        if (getAnswerFragment() != null) {
            getAnswerFragment().setPrimary(number, name, nameIsNumber, isPhotoIcon, photo, photoIcon);
        }

        if (getCallButtonFragment() != null) {
            getCallButtonFragment().setPrimary(number, name, nameIsNumber, isPhotoIcon, photo, photoIcon);
        }
    }

    /**
     * Updates the primary call display with the provided information.
     */
    public void updatePrimaryDisplayInfo() {
        // Check for null UI pointer.
        if (!mIsUiShowing) {
            Log.d(TAG, "updatePrimaryDisplayInfo called but ui is null!");
            return;
        }

        // Null primary returns early. A conference call or missing contact info also clears the
        // display, but falls through to the end.
        if (mPrimary == null) {
            // Clear the primary display info.
            setPrimary(null /* number */, null /* name */, false /* nameIsNumber */,
                    false /* isPhotoIcon */, null /* photo */, null /* photoIcon */);
            return;
        } else if (mPrimary.isConferenceCall() || mPrimaryContactInfo == null) {
            // Clear the primary display info.
            setPrimary(null /* number */, null /* name */, false /* nameIsNumber */,
                    false /* isPhotoIcon */, null /* photo */, null /* photoIcon */);
        } else {
            Log.d(TAG, "Update primary display info for " + mPrimaryContactInfo);
            final String name = getNameForCall(mPrimaryContactInfo);
            final String number = getNumberForCall(mPrimaryContactInfo);
            // Also true when the contact has no name and getNameForCall fell back to the number.
            final boolean nameIsNumber = name != null && name.equals(mPrimaryContactInfo.mNumber);

            setPrimary(number, name, nameIsNumber,
                        mPrimaryContactInfo.mIsThumbnail, mPrimaryContactInfo.mPicture,
                        mPrimaryContactInfo.mThumbnail);
        }
    }

    private boolean isPrimaryCallActive() {
        // State 3 is an active call.
        return mPrimary != null && mPrimary.getState() == 3;
    }

    private static String getNameForCall(ContactCacheEntry contactInfo) {
        // A null or empty name falls back to the number.
        return TextUtils.isEmpty(contactInfo.mName) ? contactInfo.mNumber : contactInfo.mName;
    }

    private static String getNumberForCall(ContactCacheEntry contactInfo) {
        return contactInfo.mNumber;
    }

    public void updateCallTime() {
        if (mIsUiShowing) {
            final CallButtonFragment fragment = getCallButtonFragment();
            // Once cancelled here, the timer restarts only when onStateChange again sees an active
            // primary.
            if (fragment == null) {
                // No fragment to update, so cancel the timer.
                mCallTimer.cancel();
            } else {
                if (!isPrimaryCallActive()) {
                    fragment.setPrimaryCallElapsedTime(false, 0);
                    mCallTimer.cancel();
                } else {
                    // Elapsed time is wall clock minus connect time. For example, connected at
                    // 1,000,000 ms and now 1,065,000 ms shows 65,000 ms. The timer repeats this
                    // every 1000 ms.
                    final long callStart = mPrimary.getConnectTimeMillis();
                    final long duration = System.currentTimeMillis() - callStart;
                    fragment.setPrimaryCallElapsedTime(true, duration);
                }
            }
        }
    }

    /**
     * Ends the current call.
     */
    public void endCallClicked() {
        if (mPrimary == null) {
            return;
        }

        Log.i(TAG, "Disconnecting call: " + mPrimary);
        // The id is captured before the state change and the CallList update.
        final String callId = mPrimary.getId();
        // State 9 is disconnecting.
        mPrimary.setState(9);
        // The call is marked disconnecting locally and CallList is notified, so the UI can show
        // the hanging-up label before telecom confirms the disconnect.
        CallList.getInstance().onUpdate(mPrimary);

        TelecomAdapter.getInstance().disconnectCall(callId);
    }

    /**
     * Shows the given call state label in the text view. If the label is empty, any running
     * animation of the text view is cancelled instead.
     */
    public static void changeCallStateLabel(CharSequence callStateLabel, TextView tv) {
        Log.v(TAG, "changeCallStateLabel : label = " + callStateLabel);
        // A non-empty label is shown fully opaque and visible. An empty label leaves the text and
        // visibility unchanged and only cancels a running animation.
        if (!TextUtils.isEmpty(callStateLabel)) {
            // Update the call state label.
            tv.setText(callStateLabel);
            tv.setAlpha(1);
            tv.setVisibility(View.VISIBLE);
        } else {
            Animation callStateLabelAnimation = tv.getAnimation();
            // Cancel any running animation
            if (callStateLabelAnimation != null) {
                callStateLabelAnimation.cancel();
            }
        }
    }

    public static class CallStateLabel {

        private CharSequence mCallStateLabel;
        private boolean mIsAutoDismissing;

        public CallStateLabel(CharSequence callStateLabel, boolean isAutoDismissing) {
            mCallStateLabel = callStateLabel;
            mIsAutoDismissing = isAutoDismissing;
        }

        public CharSequence getCallStateLabel() {
            return mCallStateLabel;
        }

        public boolean isAutoDismissing() {
            return mIsAutoDismissing;
        }
    }

    /**
     * Gets the call state label for the given call state.
     * @return Resource label.
     */
    public static CallStateLabel getCallStateLabelFromState(Context context, int callState,
            DisconnectCause disconnectCause) {
        CharSequence callStateLabel = null; // Label to display as part of the call banner
        // Nothing in this method sets it to true, so every label returned here is non-dismissing.
        boolean isAutoDismissing = false; // Flag indicating if the call is auto-dismissing

        // Idle (2), active (3) and unrecognised states all yield a null label.
        switch (callState) {
            case 2: // idle
                break;

            case 3: // active
                break;

            case 4: // incoming
            case 5: // call waiting
                callStateLabel = context.getString(R.string.card_title_incoming_call);
                break;

            case 9: // disconnecting
                callStateLabel = context.getString(R.string.card_title_hanging_up);
                break;

            case 10: // disconnected
                // The disconnect cause's own label is preferred; if it is empty, the generic
                // call-ended string is used.
                callStateLabel = disconnectCause.getLabel();
                if (TextUtils.isEmpty(callStateLabel)) {
                    callStateLabel = context.getString(R.string.card_title_call_ended);
                }
                break;

            case 6: // dialing
            case 13: // connecting
                callStateLabel = context.getString(R.string.card_title_dialing);
                break;

            default:
                Log.wtf(TAG, "getCallStateLabelFromState: unexpected call: " + callState);
        }
        return new CallStateLabel(callStateLabel, isAutoDismissing);
    }

    private void setCallState(int callState, DisconnectCause disconnectCause) {
        if (getAnswerFragment() != null) {
            getAnswerFragment().setCallState(callState, disconnectCause);
        }

        if (getCallButtonFragment() != null) {
            getCallButtonFragment().setCallState(callState, disconnectCause);
        }
    }

    private AnswerFragment getAnswerFragment() {
        InCallActivity inCallActivity = InCallPresenter.getInstance().getActivity();
        return inCallActivity == null ? null : inCallActivity.getAnswerFragment();
    }

    private CallButtonFragment getCallButtonFragment() {
        InCallActivity inCallActivity = InCallPresenter.getInstance().getActivity();
        return inCallActivity == null ? null : inCallActivity.getCallButtonFragment();
    }

    private Fragment getCurrentFragment() {
        final InCallActivity activity = InCallPresenter.getInstance().getActivity();
        if (activity == null) {
            return null;
        } else {
            final Fragment fragment = activity.getCurrentFragment();
            // Returns the answer fragment when it is current, and the call button fragment in
            // every other case, including a null current fragment.
            if (fragment instanceof AnswerFragment) {
                return activity.getAnswerFragment();
            }
            return activity.getCallButtonFragment();
        }
    }

    public static void startRecord(final Context context, final boolean notify, final CallRecorderCallback callback, final Call call) {
        // Each call starts a new thread, so the recorder setup runs off the caller's thread.
        new Thread() {
            @Override
            public void run(){
                // On first use the recorder is initialised with this notify flag and callback, and
                // recording starts only if setRecordData accepts the contact. An existing recorder
                // is started directly, without new data or callback.
                if(CallRecorder.getInstance(context).getRecorder() == null) {
                    CallRecorder.getInstance(context).init(notify, callback);
                    if (CallRecorder.getInstance(context).setRecordData(ContactInfoCache.getInstance(context).getContact(call))) {
                        CallRecorder.getInstance(context).startRecord();
                    }
                } else {
                    CallRecorder.getInstance(context).startRecord();
                }
            }

        }.start();
    }

    /**
     * Callback interface for the contact lookup.
     */
    public static class ContactLookupCallback implements ContactInfoCacheCallback {
        /**
         * A weak reference, so a pending lookup does not keep the presenter alive; the result is
         * dropped if the presenter has been collected.
         */
        private final WeakReference<CallCardPresenter> mCallCardPresenter;
        private final boolean mIsPrimary;

        public ContactLookupCallback(CallCardPresenter callCardPresenter, boolean isPrimary) {
            mCallCardPresenter = new WeakReference<>(callCardPresenter);
            mIsPrimary = isPrimary;
        }

        @Override
        public void onContactInfoComplete(String callId, ContactCacheEntry entry) {
            CallCardPresenter presenter = mCallCardPresenter.get();
            if (presenter != null) {
                presenter.onContactInfoComplete(callId, entry, mIsPrimary);
            }
        }
    }

    @Override
    public void onStartRecording() {
    }

    @Override
    public void onCompleteRecording() {
        // A sticky post, so a subscriber that registers later still receives the latest event.
        EventBus.getDefault().postSticky(new RecordsListFragment.RecordEvent(true));
    }
}
