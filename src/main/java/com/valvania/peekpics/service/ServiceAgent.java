/*
 * Long-running service with two jobs. It mirrors the system contacts into a local SQLite copy,
 * and, unless the app is the default dialer, it drives an overlay call screen. A ContentObserver
 * on phone numbers runs CheckContactChange, which compares provider rows with the local Contacts,
 * Numbers and Records tables and adds, updates or deletes one entry per run. MyPhoneListener
 * tracks call-state changes and takes outgoing numbers from the sticky OutCall that BootReceiver
 * posts. It posts sticky PhoneCallData and starts the overlay, the CallPresenter and a wake lock.
 * Settings and the listener sit in static fields read from outside.
 */
package com.valvania.peekpics.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.valvania.peekpics.MainActivity;
import com.valvania.peekpics.R;
import com.valvania.peekpics.helper.Constant;
import com.valvania.peekpics.helper.DBHelper;
import com.valvania.peekpics.helper.Function;
import com.valvania.peekpics.helper.MySettings;
import com.valvania.peekpics.helper.SysUtils;
import com.valvania.peekpics.peekPICsApp;
import com.valvania.peekpics.phonecompat.CallPresenter;
import com.valvania.peekpics.phonecompat.helper.PhoneCallData;
import com.valvania.peekpics.phonecompat.helper.WindowOverlay;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ServiceAgent extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = ServiceAgent.class.getSimpleName();

    private Context mContext;
    /**
     * Rebuilt on every preference change. Stays null in default-dialer mode because bindSettings
     * never runs then.
     */
    private static MySettings mSettings;
    /**
     * Null in default-dialer mode. onDestroy uses a non-null value to tell that telephony and
     * preference listeners were registered.
     */
    private static MyPhoneListener mListener;
    private TelephonyManager mTelephony;
    private PowerManager mPowerManager;
    private WindowManager mWindowManager;
    private ContentResolver mResolver;
    /**
     * Opened lazily on the first contact check, on the AsyncTask thread.
     */
    private SQLiteDatabase mDB;

    /**
     * Counter persisted as "max_count". It is handed to Function.getNewContactId, raised by one
     * per stored new contact and lowered by one per deleted contact, and written back each time.
     */
    private int mMaxCount;
    private SharedPreferences mPrefs;

    private final OnContactChangeListener mNewNumberListener = new OnContactChangeListener();

    private boolean isForeground = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        mPrefs = peekPICsApp.getInstance().getPreferences();
        mMaxCount = mPrefs.getInt("max_count", 0);

        mResolver = mContext.getContentResolver();
        // Register observer for changes of contact phone numbers
        mResolver.registerContentObserver(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, mNewNumberListener);

        // Do not listen call state for default dialer app
        if (!BootReceiver.isDefaultDialer()) {
            mWindowManager = (WindowManager) mContext.getSystemService(WINDOW_SERVICE);
            mPowerManager = (PowerManager) mContext.getSystemService(POWER_SERVICE);
            mTelephony = (TelephonyManager) mContext.getSystemService(TELEPHONY_SERVICE);

            // Load settings
            bindSettings();

            // Telephony listener callback for response to calls
            mListener = new MyPhoneListener();
            mTelephony.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);

            // Registered only in this branch, which matches the guarded unregister in onDestroy.
            mPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public static MySettings getMySettings() {
        return mSettings;
    }

    private void bindSettings() {
        mSettings = MySettings.getSettings(ServiceAgent.this, mPrefs);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key rebuilds the whole settings object, including the "max_count" writes from
        // writeMaxCount.
        bindSettings();
    }

    @Override
    public void onDestroy() {
        mResolver.unregisterContentObserver(mNewNumberListener);
        if (mListener != null) {
            mTelephony.listen(mListener, PhoneStateListener.LISTEN_NONE);
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        if (isForeground) {
            stopForeground(true);
        }

        super.onDestroy();

        // After teardown, SysUtils.bootService is asked to bring the service back.
        SysUtils.bootService(mContext);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Stopping here runs onDestroy, and with it the bootService call.
        this.stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of a sticky service by the system delivers a null intent, so the foreground
        // notification is not restored on that path.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        } else if (intent.getAction().equals("SERVICE_START")) {
            // Show the tray notification if enabled
            if (mPrefs.getBoolean("tray_icon", false))
                startForeground();
            // Only the SERVICE_START action asks to be restarted sticky.
            return START_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    private void startForeground() {
        isForeground = true;

        Intent sIntent = new Intent(mContext, MainActivity.class)
                .setAction("EXTRA_START").putExtra("EXTRA_START", Constant.START_SETTINGS);
        // Request codes 0 and 1 keep the two PendingIntents apart. The intents differ only in
        // extras, so with a shared code FLAG_UPDATE_CURRENT would let the second overwrite the
        // first.
        PendingIntent spIntent = PendingIntent.getActivity(mContext, 0,
                sIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent cIntent = new Intent(mContext, MainActivity.class)
                .setAction("EXTRA_START").putExtra("EXTRA_START", Constant.START_CONTACTS);
        PendingIntent cpIntent = PendingIntent.getActivity(mContext, 1,
                cIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(mContext)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_name))
                .setSmallIcon(R.drawable.service)
                .setColor(ContextCompat.getColor(mContext, R.color.green))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.launcher))
                .addAction(R.drawable.settings, getString(R.string.main_menu_actionbar_title), spIntent)
                .addAction(R.drawable.contacts, getString(R.string.contacts_list_fragment_title), cpIntent)
                .setOngoing(true)
                .build();

        startForeground(Constant.ONGOING, notification);
    }

    private String getOutgoingNumber() {
        String phoneNumber = "";
        // Removing the sticky event consumes it, so each dialed number is used for one call.
        // Returns "" when none is pending.
        OutCall outCall = EventBus.getDefault().removeStickyEvent(OutCall.class);
        if (outCall != null) {
            phoneNumber = outCall.mPhoneNumber;
            Log.i(TAG, "New outgoing call: " + phoneNumber);
        }

        return phoneNumber;
    }

    private class CheckContactChange extends AsyncTask<Void, Void, Void> {

        public CheckContactChange() {}

        @Override
        protected Void doInBackground(Void... params) {
            if (mDB == null) {
                mDB = DBHelper.getInstance(mContext).getWritableDatabase();
            }

            // Local rows, as read below: [0] _id, [1] lookup key, [2] version, [3] image path.
            List<String[]> localContacts = new ArrayList<>(DBHelper.getContacts(mDB));
            List<String[]> contacts = new ArrayList<>();

            // The column order sets the indices used below: 0 lookup key, 1 version, 2 thumbnail,
            // 3 photo file id, 4 name, 5 number, 6 normalized number.
            String[] projection = new String[] {
                    CommonDataKinds.Phone.LOOKUP_KEY,
                    "version",
                    CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                    CommonDataKinds.Phone.PHOTO_FILE_ID,
                    CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                    CommonDataKinds.Phone.NUMBER,
                    CommonDataKinds.Phone.NORMALIZED_NUMBER
            };
            String select = "has_phone_number = 1 AND " + CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY + " <> ''";

            // Get current Contacts
            Cursor cursor = mResolver.query(
                    CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    select,
                    null,
                    null);
            // The provider returns one row per phone number. A contact with two numbers appears
            // twice, and lookup-key matches take the first row.
            while (cursor.moveToNext()) {
                contacts.add(new String[] {
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6)
                });
            }
            cursor.close();

            String newContactId = Function.getNewContactId(mContext, mMaxCount);

            if (newContactId != null) {
                // New contact
                String[] newContact = null;
                for (String[] contact : contacts) {
                    if (newContactId.equals(contact[0])) {
                        newContact = contact;
                        break;
                    }
                }

                String id = null;
                if (newContact != null) {
                    // The normalized number is preferred, with the raw number used when it is
                    // null.
                    String number = newContact[6] != null ?
                            newContact[6] : newContact[5];
                    id = DBHelper.getContactData(mDB,
                            "Numbers", "number", number,
                            "id");
                }

                // Check if number exist in Numbers table
                // Case: Same number deleted and added as new contact
                if (id != null) {
                    // Number already stored, update the existing contact
                    updateContact(newContact, id, newContact[0], false);
                    // The counter grows on this reuse path too, not only when a contact is added.
                    writeMaxCount(++mMaxCount);
                    return null;
                }

                // If the key matched no row, nothing is stored and the counter is left unchanged.
                if (newContact != null) {
                    DBHelper.addContact(mContext, mDB, newContactId,
                            new ContentValues(bindValues(newContact, false)));
                    writeMaxCount(++mMaxCount);
                }
            } else {
                // Each deletion or change ends the loop with break, so one run handles at most one
                // changed contact. Unchanged entries are skipped.
                for (String[] localContact : localContacts) {
                    String id = localContact[0];
                    String localLookupKey = localContact[1];
                    String localVersion = localContact[2];
                    String localImagePath = localContact[3];

                    String newContactVersion = null;
                    String[] updatedContact = null;
                    for (String[] contact : contacts) {
                        if (localLookupKey.equals(contact[0])) {
                            // Matching contact found!
                            updatedContact = contact;
                            newContactVersion = contact[1];
                            break;
                        }
                    }

                    // A null local version becomes "", so a provider version that is not null
                    // counts as a change.
                    if (localVersion == null) {
                        localVersion = "";
                    }

                    if (newContactVersion == null) {
                        // Contact deleted, or name changed
                        if (!updateContactOnNameChange(id)) {
                            mDB.delete("Contacts",
                                    "_id = ?",
                                    new String[] {id});
                            clearNumbersForContact(id);
                            Function.removeFile(mContext, localImagePath, true);
                            clearRecordsForContact(id);

                            writeMaxCount(--mMaxCount);
                        }
                        break;
                    } else if (!localVersion.equals(newContactVersion)) {
                        // Contact change
                        updateContact(updatedContact, id, localLookupKey, true);
                        break;
                    }

                    // Contact not changed
                }
            }

            return null;
        }

        /**
         * Only the Contacts columns are filled here. Numbers live in the Numbers table, and
         * lookup_key is written only for a new contact.
         */
        private ContentValues bindValues(String[] contact, boolean isUpdate) {
            ContentValues cv = new ContentValues();
            if (!isUpdate) {
                // If new contact, write Lookup Key
                cv.put("lookup_key", contact[0]);
            }
            cv.put("version", contact[1]);
            cv.put("thumbnail", contact[2]);
            cv.put("photo_file", contact[3]);
            cv.put("name", contact[4]);

            return cv;
        }

        private void writeMaxCount(int count) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt("max_count", count);
            // commit writes synchronously and fires onSharedPreferenceChanged, which rebinds the
            // settings.
            editor.commit();
        }

        private void clearNumbersForContact(String id) {
            mDB.delete("Numbers",
                    "id = ?",
                    new String[] {id});
        }

        private void clearRecordsForContact(String id) {
            // Delete records
            List<String> recordPaths = new ArrayList<>(DBHelper.getRecordsForContact(mDB, id));
            // The files are deleted first, because their paths come from the Records rows deleted
            // just after.
            if (recordPaths.size() > 0) {
                for (String path : recordPaths) {
                    Function.removeFile(mContext, path, false);
                }
            }
            mDB.delete("Records",
                    "id = ?",
                    new String[] {id});
        }

        /**
         * Overwrites the Contacts row, then replaces all Numbers rows for id with the list that
         * Function.getNumberList returns for lookupKey.
         */
        private void updateContact(String[] contact, String id, String lookupKey,
                                   boolean isUpdate) {
            ContentValues cv = new ContentValues(bindValues(contact, isUpdate));
            mDB.update("Contacts", cv,
                    "_id = ?", new String[] {id});

            // Update phone numbers
            ArrayList<String> numbers = new ArrayList<>(
                    Function.getNumberList(mContext, lookupKey));
            // Clearing before inserting keeps numbers removed from the contact from lingering.
            clearNumbersForContact(id);
            for (String number : numbers) {
                ContentValues cv2 = new ContentValues();
                cv2.put("id", id);
                cv2.put("number", number);
                mDB.insert("Numbers", null, cv2);
            }
        }

        private boolean updateContactOnNameChange(String id) {
            boolean updated;
            // Only a single stored number is checked for the contact.
            String phoneNumber = DBHelper.getContactData(mDB,
                    "Numbers", "id", id, "number");
            if (phoneNumber == null) {
                updated = false;
            } else {
                String[] projection = new String[] {
                        CommonDataKinds.Phone.LOOKUP_KEY,
                        CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                        CommonDataKinds.Phone.NUMBER,
                        CommonDataKinds.Phone.NORMALIZED_NUMBER
                };
                // Matches either the raw or the normalized column, so the stored form matches
                // either way.
                String select = CommonDataKinds.Phone.NUMBER + " = ? OR "
                        + CommonDataKinds.Phone.NORMALIZED_NUMBER + " = ?";
                String[] selargs = new String[] {
                        phoneNumber,
                        phoneNumber
                };

                Cursor cursor = mResolver.query(
                        CommonDataKinds.Phone.CONTENT_URI,
                        projection,
                        select,
                        selargs,
                        null);

                // Only the first match is used. If several contacts share the number, the first
                // row returned wins.
                if (cursor.moveToFirst()) {
                    ContentValues cv = new ContentValues();
                    cv.put("lookup_key", cursor.getString(0));
                    cv.put("name", cursor.getString(1));
                    mDB.update("Contacts", cv, "_id = ?",
                            new String[] {id});
                    updated = true;
                } else {
                    updated = false;
                }

                cursor.close();
            }

            return updated;
        }
    }

    // Listener for CALL STATES
    public class MyPhoneListener extends PhoneStateListener {
        /**
         * True from startCallUI until the IDLE state is handled.
         */
        private boolean mIsStarted = false;
        private boolean mIs2ndCall = false;
        private WindowOverlay mOverlay;
        private PowerManager.WakeLock mWakeLock;
        private String mPhoneNumber;
        /**
         * Starts at IDLE, so the first RINGING or OFFHOOK counts as a change. A repeat of the same
         * state is ignored by the check below.
         */
        private int mCallState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state != mCallState) {
                // RINGING while OFFHOOK is a waiting second call.
                mIs2ndCall = mCallState == TelephonyManager.CALL_STATE_OFFHOOK
                    && state == TelephonyManager.CALL_STATE_RINGING;
                boolean isAnswerCall = mCallState == TelephonyManager.CALL_STATE_RINGING &&
                    state == TelephonyManager.CALL_STATE_OFFHOOK;

                // Saved before the early returns, so an ignored change is still the base for the
                // next comparison.
                mCallState = state;
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING :
                        // Incoming call
                        if (!mSettings.incoming && !mIsStarted) return;

                        // A waiting call is ignored when no screen is showing.
                        if (mIs2ndCall && !mIsStarted) return;

                        if (!getPhoneNumber(incomingNumber)) return;

                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK :
                        // Outgoing call and incoming call is answered
                        if (!mSettings.outgoing && !mIsStarted) return;
                        // An answered call whose ringing was ignored does not start the screen
                        // now.
                        if (isAnswerCall && !mIsStarted) return;
                        // On an outgoing call the number comes from the pending OutCall, through
                        // the empty-string fallback in getPhoneNumber.
                        if (!isAnswerCall && !getPhoneNumber(incomingNumber)) return;

                        break;
                    case TelephonyManager.CALL_STATE_IDLE :
                        // Ending a call that showed no screen posts nothing.
                        if (!mIsStarted) return;

                        // The overlay and wake lock are not released here. That is left to
                        // releaseWakeLock and clearOverlay.
                        mIsStarted = false;
                        Log.i(TAG, "Call is ended for number: " + mPhoneNumber);
                        break;
                    default:
                        break;
                }

                // A call that comes while the last call's screen still slides away ends that
                // screen first, so the two never share the presenter.
                if (!mIsStarted && mCallState != TelephonyManager.CALL_STATE_IDLE
                        && CallPresenter.getInstance().isBound()) {
                    CallPresenter.getInstance().doStop();
                }

                // Example trace with incoming calls enabled. IDLE to RINGING posts RINGING and
                // starts the UI. RINGING to OFFHOOK posts OFFHOOK and starts nothing new. OFFHOOK
                // to IDLE clears mIsStarted and posts IDLE.
                postCallState();

                // Posting first means the sticky state is already current when the presenter is
                // set up.
                if (!mIsStarted && mCallState != TelephonyManager.CALL_STATE_IDLE) {
                    startCallUI(mContext);
                }
            }
        }

        private boolean getPhoneNumber(String phoneNumber) {
            mPhoneNumber = phoneNumber.equals("") ? getOutgoingNumber() : phoneNumber;
            if (mPhoneNumber.equals("")) {
                Log.e(TAG, "Phone number is empty");
                return false;
            }

            return true;
        }

        private void startCallUI(Context context) {
            // Set first, so later state changes see the screen as started.
            mIsStarted = true;

            newOverlay(context);

            CallPresenter.getInstance().setUp(mContext);
            CallPresenter.getInstance().setBound(true);

            acquireWakeLock();
        }

        private void postCallState() {
            EventBus.getDefault().postSticky(
                    new PhoneCallData(mCallState, mPhoneNumber, mIs2ndCall));
        }

        private void acquireWakeLock() {
            // If a lock is still held, it is kept and its timeout is not extended.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                Log.d(TAG, "WakeLock is already held");
            } else {
                mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                // Times out after 1 × 60 × 1000 = 60,000 ms, even if releaseWakeLock is never
                // called.
                mWakeLock.acquire(1 * 60 * 1000L);
            }
        }

        public void releaseWakeLock() {
            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                // Cleared so the next call creates a fresh lock.
                mWakeLock = null;
            }

            // The presenter is torn down even when no lock was held.
            CallPresenter.getInstance().tearDown();
            CallPresenter.getInstance().setBound(false);
        }

        public WindowOverlay getOverlay() {
            return mOverlay;
        }

        public void clearOverlay() {
            mOverlay = null;
        }

        private void newOverlay(Context context) {
            mOverlay = new WindowOverlay(context);
            // Added to the WindowManager here. clearOverlay only drops the reference and does not
            // remove the view.
            mWindowManager.addView(mOverlay, WindowOverlay.getWindowParams());
        }
    }

    private class OnContactChangeListener extends ContentObserver {
        public OnContactChangeListener() {
            // A null handler means onChange is not posted to a looper.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // execute() queues on AsyncTask's serial executor, so a burst of notifications runs
            // one full rescan after another.
            new CheckContactChange().execute();
        }
    }

    /**
     * Carries the dialed number from BootReceiver to getOutgoingNumber as a sticky EventBus event.
     */
    public static class OutCall {
        public final String mPhoneNumber;

        public OutCall(String phoneNumber) {
            this.mPhoneNumber = phoneNumber;
        }
    }

    /**
     * Null before onCreate and in default-dialer mode.
     */
    public static MyPhoneListener getListener() {
        return mListener;
    }

}
