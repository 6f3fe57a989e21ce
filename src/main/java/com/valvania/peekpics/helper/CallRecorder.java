/*
 * Records call audio to .amr files with a single shared MediaRecorder and stores each finished
 * recording in SQLite. Callers use init for the database, notify flag and callback, then
 * setRecordData for the contact and direction, then startRecord. Each startRecord runs a new
 * DoRecord task, which starts recording when no recorder exists and stops it otherwise, so
 * successive calls alternate between start and stop. The contact fields, mRecordData,
 * mMediaRecorder and the inbox summary are shared by the tasks and the outer methods. init and
 * both setRecordData overloads leave state unchanged while a recorder exists. Each finished,
 * notified recording adds a line to the summary, which showNotifications posts and then resets.
 */
package com.valvania.peekpics.helper;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.valvania.peekpics.R;
import com.valvania.peekpics.peekPICsApp;
import com.valvania.peekpics.phone.ContactInfoCache;

import java.io.File;
import java.io.IOException;

public class CallRecorder {
    private boolean mNotify = true;
    private static final String GROUP_KEY_RECORDS = "records";
    /**
     * Fixed notification id for the group summary, so each showNotifications call replaces the
     * previous summary instead of adding another.
     */
    private static final int NM_RECORD = 1000;
    private static CallRecorder sCallRecorder;
    private static final String TAG = CallRecorder.class.getSimpleName();
    private RecordData mRecordData = null;
    /**
     * Starts at 1, so mRecordsCount - 1 is the number of notified recordings since the last reset.
     */
    private int mRecordsCount = 1;
    private CallRecorderCallback mCallback;
    private String mContactId;
    private String mContactName;
    private String mContactNumber;
    private String mState;
    private DoRecord mRecord;
    private SQLiteDatabase mDB;
    private Context mContext;
    private NotificationCompat.InboxStyle mSummaryList;
    /**
     * Non-null from initRecorder until releaseMediaRecorder; DoRecord checks this field to choose
     * between starting and stopping.
     */
    private MediaRecorder mMediaRecorder;

    private CallRecorder(Context context) {
        mContext = context;
    }

    /**
     * Keeps only the application context, so the singleton never holds on to an Activity.
     */
    public static synchronized CallRecorder getInstance(final Context context) {
        if (sCallRecorder == null) {
            sCallRecorder = new CallRecorder(context.getApplicationContext());
        }
        return sCallRecorder;
    }

    /**
     * Builds a new task on every call because an AsyncTask instance can be executed only once.
     */
    public void startRecord() {
        mRecord = new DoRecord();
        mRecord.execute();

    }

    public DoRecord getCurrentRecord() {
        return mRecord;
    }

    public int getRecordsCount() {
        return mRecordsCount;
    }

    // Prepare for incoming phone call - set some stuff we need later
    public void init(boolean notify, CallRecorderCallback callback) {
        // Skipped while a recording is active, so the database, notify flag and callback cannot
        // change in the middle of a recording.
        if (mMediaRecorder == null) {
            if (mDB == null) mDB = DBHelper.getInstance(mContext).getWritableDatabase();
            mNotify = notify;
            mCallback = callback;
        }
    }

    // arg - [contactId, contactName, phoneNumber, direction]
    public boolean setRecordData(String[] arg) {
        boolean valid = true;
        if (mMediaRecorder == null) {
            if (arg == null) {
                valid = false;
            } else {
                // The array must hold at least four elements or this throws
                // ArrayIndexOutOfBoundsException. While recording, the method returns true without
                // reading it.
                mContactId = arg[0];
                mContactName = arg[1];
                mContactNumber = arg[2];
                mState = arg[3];
            }
        }
        return valid;
    }

    public boolean setRecordData(final ContactInfoCache.ContactCacheEntry contactInfo) {
        boolean valid = true;
        if (mMediaRecorder != null) {

        } else if (contactInfo == null) {
            valid = false;
        } else {
            mContactId = contactInfo.mLocalId;
            mContactName = contactInfo.mName;
            mContactNumber = contactInfo.mNumber;
            // "In" or "Out" goes into the file name and into the call_type column of Records.
            mState = (contactInfo.mIsIncoming) ? "In" : "Out";
        }
        return valid;
    }

    public MediaRecorder getRecorder() {
        return mMediaRecorder;
    }

    public void clearNotifications() {
        mRecordsCount = 1;
        mSummaryList = null;
    }

    /**
     * Expects mSummaryList to be non-null, which holds only after a recording has started since
     * the last clearNotifications.
     */
    public void showNotifications() {
        String title = mContext.getResources().getString(R.string.records_list_fragment_title);
        String valueText = mContext.getResources().getString(R.string.record_total);

        //Build the notification summary
        mSummaryList.setBigContentTitle(title)
                .setSummaryText(valueText);

        Notification summaryNotification =
                new android.support.v7.app.NotificationCompat.Builder(mContext)
                        .setTicker(valueText + ": " + Integer.toString(mRecordsCount - 1))
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.nm_record)
                        .setStyle(mSummaryList)
                        .setColor(ContextCompat
                                .getColor(mContext, peekPICsApp.getInstance().getAppTheme().mPrimary))
                        .setShowWhen(false)
                        .setGroup(GROUP_KEY_RECORDS)
                        .setGroupSummary(true)
                        .setNumber(mRecordsCount - 1).build();
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(mContext);

        notificationManager.notify(NM_RECORD, summaryNotification);
        // Resets the count and the inbox lines so the next batch of recordings starts a new
        // summary.
        clearNotifications();
    }

    public interface CallRecorderCallback {
        void onStartRecording();

        void onCompleteRecording();
    }

    public class DoRecord extends AsyncTask<Void, Boolean, Boolean> {
        @Override
        protected Boolean doInBackground(Void... nothing) {
            // No recorder means this run starts recording. An existing recorder means this run
            // stops it and saves the result.
            if (mMediaRecorder == null) {
                // init MediaRecoder
                if (initRecorder()) {
                    // Only reached after prepare() succeeded. start() throws when the microphone
                    // is taken; the recorder is released so the next run starts a new one.
                    try {
                        mMediaRecorder.start();
                    } catch (RuntimeException ex) {
                        releaseMediaRecorder();
                        return false;
                    }

                    Log.d(TAG, "Record started, number: " + mContactNumber);

                    //update UI
                    publishProgress(true);

                    // Created on the first start after a reset, so the lines added later in the
                    // stop branch have a list to go into.
                    if (mSummaryList == null)
                        mSummaryList = new NotificationCompat.InboxStyle();

                } else {
                    return false;
                }
            } else {
                // stop MediaRecorder
                try {
                    // MediaRecorder.stop throws a RuntimeException when no valid data was
                    // recorded. In that case the partial file is deleted and no database row is
                    // written.
                    mMediaRecorder.stop();
                } catch (RuntimeException ex) {
                    Log.e(TAG, "Recording failed, number: " + mContactNumber);

                    // update UI
                    publishProgress(false);

                    Log.i(TAG, "Removing record file: " + mRecordData.mPath);
                    File r = new File(mRecordData.mPath);
                    if (r.exists()) {
                        if (r.isFile()) {
                            r.delete();
                        }
                    }
                    releaseMediaRecorder();
                    return false;
                }
                releaseMediaRecorder();

                // update UI
                publishProgress(false);

                Log.d(TAG, "Record complete, number: " + mContactNumber);
                Log.i(TAG, "Record saved to: " + mRecordData.mPath);

                // With notify on, the record gets an inbox line and a vibration of
                // Constant.VIBRATION_DURATION, and the counter goes up. For example, 1 becomes 2
                // after the first record.
                if (mNotify) {
                    // Update message box
                    String s = mContext.getResources().getString(R.string.record_success)
                            + " " + mRecordData.mPath;
                    mSummaryList.addLine(s);

                    // vibrate
                    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(Constant.VIBRATION_DURATION);

                    mRecordsCount++;
                }

                // Runs whether or not notify is on, so every recording that stops cleanly gets a
                // Records row.
                saveRecordToDB(mContext);
            }
            return true;

        }

        @Override
        protected void onProgressUpdate(Boolean... isStart) {

            // publishProgress delivers here on the UI thread. true reports a start and false
            // reports a completion or failure.
            if (mCallback == null) return;
            if (isStart[0]) {
                mCallback.onStartRecording();
            } else {
                mCallback.onCompleteRecording();
            }
        }


        // return true if initRecorder() has no errors or false otherwise
        private boolean initRecorder() {
            boolean noErrors = true;
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // create file name
            String timeStamp = Function.getTimeStamp();
            // Example: name "Ann O'Neil" and state "In" give timestamp_Ann_O_Neil_In.amr, because
            // every character other than a letter, digit or underscore becomes "_". A null name
            // becomes the text "null".
            String fName = timeStamp + "_" + mContactName + "_" + mState;
            fName = fName.replaceAll("[^\\p{L}\\p{N}\\_]", "_") + ".amr";

            Uri uri = Function.createSaveUri(mContext, Constant.RECORD_DIR, fName, Constant.AMR);
            // mData keeps the timestamp string, which saveRecordToDB later writes to the timestamp
            // column.
            mRecordData = new RecordData(uri.getPath(), timeStamp, 0);

            mMediaRecorder.setOutputFile(mRecordData.mPath);

            try {

                mMediaRecorder.prepare();
            } catch (IllegalStateException e) {
                noErrors = false;
                e.printStackTrace();
                // Releasing here leaves mMediaRecorder null, so the next run tries a fresh start
                // instead of a stop.
                releaseMediaRecorder();
            } catch (IOException e) {
                noErrors = false;
                e.printStackTrace();
                releaseMediaRecorder();
            }

            return noErrors;
        }

        private void releaseMediaRecorder() {
            if (mMediaRecorder != null) {
                // reset comes before release, and the field is then set to null, because that null
                // is the signal that no recording is active.
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        }

        private void saveRecordToDB(Context context) {
            Log.d(TAG, "Starting update DB for number: " + mContactNumber);
            // The contact, number and record rows are written in one transaction, so an exception
            // leaves none of them behind.
            mDB.beginTransaction();
            try {
                // if no ContactId - try to find in DB
                String id = mContactId;
                // Without a cached contact id, the id is looked up from the Numbers row that
                // matches the phone number.
                if (id == null)
                    id = DBHelper.getContactData(mDB, "Numbers", "number", mContactNumber, "id");

                ContentValues cvContacts = new ContentValues();
                ContentValues cvRecords;

                // in case of not saved call - insert into db contacts and numbers
                if (id == null) {
                    String number_list_id;
                    // put some stuff in Contacts to get the ID of Contacts
                    cvContacts.put("name", mContactName == null ? "" : mContactName);
                    // The new Contacts row id also becomes its number_list_id, its record_list_id
                    // and the id of the Numbers and Records rows.
                    number_list_id = Long.toString(mDB.insert("Contacts", null, cvContacts));
                    // update contact with it's Id
                    cvContacts = new ContentValues();
                    cvContacts.put("number_list_id", number_list_id);
                    mDB.update("Contacts", cvContacts, "_id = ?", new String[]{number_list_id});

                    cvRecords = new ContentValues();

                    // put number in Numbers
                    cvRecords.put("id", number_list_id);
                    cvRecords.put("number", mContactNumber);
                    mDB.insert("Numbers", null, cvRecords);

                    cvRecords = new ContentValues();
                    // update contact
                    cvRecords.put("record_list_id", number_list_id);
                    mDB.update("Contacts", cvRecords, "_id = ?", new String[]{number_list_id});

                    cvRecords = new ContentValues();
                    cvRecords.put("id", number_list_id);

                    // set id to what we got
                    mContactId = number_list_id;

                } else {
                    // if we have saved number put record id
                    cvContacts.put("record_list_id", id);
                    mDB.update("Contacts", cvContacts, "_id = ?", new String[]{id});

                    cvRecords = new ContentValues();
                    cvRecords.put("id", id);
                }


                // General part of records fields
                cvRecords.put("record", mRecordData.mPath);
                cvRecords.put("timestamp", mRecordData.mData);
                cvRecords.put("call_type", mState);


                mDB.insert("Records", null, cvRecords);

                // If this line is never reached, endTransaction rolls back every insert and update
                // above.
                mDB.setTransactionSuccessful();

            } finally {
                mDB.endTransaction();
                Log.d(TAG, "Update DB completed, number: " + mContactNumber);
                // Cleared even on failure, so a stale path is never reused for the next record.
                mRecordData = null;
            }

        }
    }

}
