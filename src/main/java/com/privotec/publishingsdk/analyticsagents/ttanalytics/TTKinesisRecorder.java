/*
 * Buffers analytics records as JSON lines in a cache file and posts them to a Kinesis stream.
 * saveRecord appends each record to the save file, or to an in-memory backup list if writing
 * fails. submitAllRecords moves the save file's contents into the send file, parses each line,
 * adds the backup records and uploads everything in batches on a background thread. The send file
 * is deleted only after every batch call returns without an exception, so that data is retried on
 * the next submit. Failures are reported as separate error events tagged with the
 * advertising-ID-derived user id.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class TTKinesisRecorder {
    protected static final String TAG = TTKinesisRecorder.class.getName();
    private static final int MAX_RECORDS_TO_SEND = 128;
    /**
     * Static, so one flag is shared by every recorder instance: while one instance is uploading,
     * submitAllRecords on any instance returns without sending.
     */
    private static boolean sSendingState;
    protected final AWSCredentialsProvider mCredentialsProvider;
    protected final Regions mRegion;
    protected final String mStream;
    protected final AmazonKinesisClient mClient;
    protected AdvertisingIdClient.AdInfo mAdInfo;
    protected final String RECORDER_DIR_PATH = "/ttpsdk/TTKinesisRecorder";
    protected final String RECORDER_SAVE_FILE = "ttkinesislog-save.txt";
    protected final String RECORDER_SEND_FILE = "ttkinesislog-send.txt";
    protected final String mSaveFilePath;
    protected final String mSendFilePath;
    private final PublishingSDKAppInfo mAppInfo;
    /**
     * Holds records whose file write failed. They are drained into the next upload, and only when
     * the send file has content.
     */
    private final List<JSONObject> mBackupRecordList;
    private final PublishingSDKFileUtils mFileUtils;
    /**
     * Defaults to "anonymous" and is replaced with the advertising ID only when ad tracking is not
     * limited.
     */
    private String mUserId;

    public TTKinesisRecorder(AWSCredentialsProvider credentialsProvider, Regions region, String stream, PublishingSDKAppInfo appInfo) {
        mAppInfo = appInfo;
        // Both record files live under the app's cache directory in this subdirectory, which is
        // created if absent.
        String cachePath = mAppInfo.getCacheDir()+RECORDER_DIR_PATH;
        mFileUtils = new PublishingSDKFileUtils();
        if (!mFileUtils.isFileExist(cachePath))
            mFileUtils.makeDir(cachePath);
        mBackupRecordList = new ArrayList<JSONObject>();
        mSaveFilePath = cachePath + "/"+ RECORDER_SAVE_FILE;
        mSendFilePath = cachePath + "/"+ RECORDER_SEND_FILE;

        mCredentialsProvider = credentialsProvider;
        mRegion = region;
        mStream = stream;
        // With zero retries, the client does not retry a failed call automatically. Failures
        // surface as exceptions, and the data stays on disk for the next submit.
        mClient = new AmazonKinesisClient(mCredentialsProvider, new ClientConfiguration().withMaxErrorRetry(0));
        mClient.setRegion(Region.getRegion(mRegion));
        sSendingState = false;
        // Must be set before updateAdvertisingId, which only overwrites it when advertising info
        // is available.
        mUserId = "anonymous";
        updateAdvertisingId();
    }

    /**
     * Synchronized on the instance, so appends from the upload thread's retry path do not
     * interleave with the file moves in submitAllRecords.
     */
    synchronized public void saveRecord(final JSONObject record) {
        if( !mFileUtils.createNewFileIfNotExist(mSaveFilePath)) {
            sendErrorDirect("Failed to create file "+mSaveFilePath+" adding to backup");
            mBackupRecordList.add(record);
            return;
        }

        if( !mFileUtils.appendLine(mSaveFilePath, record.toString())) {
            sendErrorDirect("Failed to append line "+record.toString()+" adding to backup");
            mBackupRecordList.add(record);
            return;
        }
    }

    synchronized public void submitAllRecords() {
        Log.w(TAG, "submitAllRecords:: Start address: " + this);
        // If both files are missing, records in the backup list alone are not sent and wait for a
        // later call.
        if (!mFileUtils.isFileExist(mSaveFilePath) && !mFileUtils.isFileExist(mSendFilePath)) {
            Log.w(TAG, "submitAllRecords:: nothing to submit.");
            return;
        }

        if (sSendingState) {
            Log.v(TAG, "submitAllRecords:: currently in sending state - abort send.");
            return;
        }

        // Set before any file work. Every exit path below resets it: an early return, the empty
        // case, the catch, or the end of the upload thread.
        sSendingState = true;
        try {
            // A leftover send file from a failed upload is kept. New save data is appended to it
            // so that the old records are resent along with the new ones.
            if (mFileUtils.isFileExist(mSendFilePath)) {
                String saveData = mFileUtils.getStringFromFile(mSaveFilePath);
                if (saveData != null && !saveData.isEmpty()) {
                    if (mFileUtils.appendLine(mSendFilePath, saveData)) {
                        // The save file is removed only after its data has been copied. If the
                        // append fails, the save file stays and is picked up by a later submit.
                        mFileUtils.removeFile(mSaveFilePath);
                    } else {
                        sendErrorDirect("Failed to append save data to send data save length is " + saveData.length());
                    }
                }
            } else if (!mFileUtils.rename(mSaveFilePath, mSendFilePath)) {
                Log.v(TAG, "submitAllRecords:: Failed to rename file.");
                sendErrorDirect("Failed to rename save to send");
                sSendingState = false;
                return;
            }

            String recordsToSendData = mFileUtils.getStringFromFile(mSendFilePath);
            int totalBytesToSend = 0;

            final List<PutRecordsRequestEntry> entries = new ArrayList<PutRecordsRequestEntry>();
            final List<JSONObject> recordList = new ArrayList<JSONObject>();
            if (recordsToSendData != null && !recordsToSendData.isEmpty()) {
                // Each line is one record written by saveRecord. A line that is blank or not valid
                // JSON throws, is reported and skipped, and is gone once the send file is deleted.
                String[] recordsToSend = recordsToSendData.split("\n");
                if (recordsToSend.length > 0) {
                    for (String recordStr : recordsToSend) {

                        try {
                            JSONObject entryJson = new JSONObject(recordStr);

                            PutRecordsRequestEntry entry = new PutRecordsRequestEntry();
                            // Counts characters, not encoded bytes, and is used only in the log
                            // line below.
                            totalBytesToSend += recordStr.length();
                            entry.setData(ByteBuffer.wrap(entryJson.toString().getBytes()));
                            // A random partition key per record lets Kinesis spread records across
                            // shards instead of sending them all to one.
                            entry.setPartitionKey(UUID.randomUUID().toString());

                            entries.add(entry);

                            // recordList is kept index-aligned with entries so that a failed
                            // result can be mapped back to its original JSON for re-saving.
                            recordList.add(entryJson);

                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse an entry - " + recordStr + ". exception - " + e.getMessage());
                            sendErrorDirect("Failed to parse an entry - " + recordStr + ". exception - " + e.getMessage());
                        }
                    }
                }

                if (mBackupRecordList.size() > 0) {
                    for (JSONObject recordJson : mBackupRecordList) {
                        PutRecordsRequestEntry entry = new PutRecordsRequestEntry();
                        totalBytesToSend += recordJson.toString().length();
                        entry.setData(ByteBuffer.wrap(recordJson.toString().getBytes()));
                        entry.setPartitionKey(UUID.randomUUID().toString());

                        entries.add(entry);
                        recordList.add(recordJson);
                    }

                    // Cleared now because these records are part of this upload. If saving fails
                    // later, a record is added again through saveRecord.
                    mBackupRecordList.clear();
                }
            }


            Log.v(TAG, "Record num to send "+entries.size() + " total byte size "+totalBytesToSend);
            if (!entries.isEmpty()) {
                // Runs the network calls off the caller's thread. submitAllRecords returns while
                // sSendingState is still true, and this thread resets it.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Send in batches of at most MAX_RECORDS_TO_SEND records
                            int subsetNum = entries.size()/MAX_RECORDS_TO_SEND;
                            for( int index=0; index<=subsetNum; ++index) {
                                int subsetRange = MAX_RECORDS_TO_SEND;
                                if( entries.size()-(index*MAX_RECORDS_TO_SEND) < MAX_RECORDS_TO_SEND)
                                    subsetRange = entries.size()-(index*MAX_RECORDS_TO_SEND);
                                if( subsetRange == 0)
                                    break;

                                // subList views share indices with entries and recordList, so
                                // subsetRecordList.get(i) matches the i-th request entry.
                                final List<PutRecordsRequestEntry> subsetEntries = entries.subList(index*MAX_RECORDS_TO_SEND, index*MAX_RECORDS_TO_SEND + subsetRange);
                                final List<JSONObject> subsetRecordList = recordList.subList(index*MAX_RECORDS_TO_SEND, index*MAX_RECORDS_TO_SEND + subsetRange);
                                PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
                                putRecordsRequest.setStreamName(mStream);
                                putRecordsRequest.setRecords(subsetEntries);
                                PutRecordsResult putRecordsResult = mClient.putRecords(putRecordsRequest);
                                // PutRecords can partly succeed. Results come back in request
                                // order, and a non-null error code marks each record that was
                                // rejected.
                                if (putRecordsResult.getFailedRecordCount() > 0) {
                                    Log.v(TAG, "submitAllRecords::failed records count = " + putRecordsResult.getFailedRecordCount());
                                    for (int i = 0; i < putRecordsResult.getRecords().size(); ++i) {
                                        PutRecordsResultEntry resultEntry = putRecordsResult.getRecords().get(i);
                                        if (resultEntry.getErrorCode() != null) {
                                            sendErrorDirect("submit failed for  - " + subsetRecordList.get(i).toString() + ". error - " + resultEntry.getErrorCode());
                                            // Rejected records go back into the save file and are
                                            // sent by a later submitAllRecords, while the send
                                            // file holding them is deleted below.
                                            saveRecord(subsetRecordList.get(i));
                                        }
                                    }
                                }

                                Log.v(TAG, "submitAllRecords:: submitted " + (putRecordsResult.getRecords().size() - putRecordsResult.getFailedRecordCount()) + " records.");
                            }
                            // Reached only if every batch call returned. On a service or client
                            // exception this is skipped, and the whole send file is resent next
                            // time.
                            mFileUtils.removeFile(mSendFilePath);
                        } catch (AmazonServiceException ase) {
                            Log.e(TAG, "failed to submit records. They will all be saved until the next attempt to submit. Exception - " + ase.getMessage());
                            sendErrorDirect("Failed to submit records. They will all be saved until the next attempt to submit. Exception - " + ase.getMessage());
                        } catch (AmazonClientException ace) {
                            Log.e(TAG, "failed to submit records. They will all be saved until the next attempt to submit. Exception - " + ace.getMessage());
                            sendErrorDirect("Failed to submit records. They will all be saved until the next attempt to submit. Exception - " + ace.getMessage());
                        }
                        // Cleared regardless of which of the two exceptions occurred, so the next
                        // submit can start.
                        sSendingState = false;
                    }
                });
                t.start();
            } else {
                // Nothing parsed, so no thread is started and the flag is released here.
                sSendingState = false;
            }
        }catch(Exception e){
            // Any unexpected failure during the file preparation releases the flag so later
            // submits are not blocked forever.
            sSendingState = false;
        }
    }

    /**
     * Posts a single error event with PutRecord on its own thread, so callers never block on the
     * network. Nothing is sent if the stream, client or user id is null.
     */
    private void sendErrorDirect(final String msg) {
        if( mStream != null && mClient != null && mUserId != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        final JSONObject event = new JSONObject();
                        event.put("userId",mUserId);
                        event.put("error",msg);
                        // A random uniqueIndex gives each error event its own id, even when the
                        // same message repeats.
                        event.put("uniqueIndex", UUID.randomUUID().toString());
                        event.put("eventName","TTKinesisRecorderError");
                        event.put("type","logEvent");
                        event.put("bundleID", mAppInfo.getAppId());
                        event.put("appVersion",mAppInfo.getAppVer());
                        // The timestamp is in ISO-8601 form with milliseconds and a numeric zone
                        // offset, for example 2000-01-31T13:05:09.123+0200.
                        DateTimeFormatter df = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.US);
                        String timeStamp = new DateTime().toString(df);
                        event.put("time", timeStamp);
                        try {
                            PutRecordRequest putRecordRequest = new PutRecordRequest();
                            putRecordRequest.setStreamName(mStream);
                            putRecordRequest.setData(ByteBuffer.wrap(event.toString().getBytes()));
                            putRecordRequest.setPartitionKey(UUID.randomUUID().toString());
                            mClient.putRecord(putRecordRequest);

                        } catch (AmazonServiceException ase) {
                            Log.e(TAG,"failed to submit records. Exception - "+ase.getMessage());
                        } catch (AmazonClientException ace) {
                            Log.e(TAG,"failed to submit records. Exception - "+ace.getMessage());
                        }
                    } catch (JSONException e) {
                        Log.e(TAG,"failed to create json object.");
                    }
                }
            });
            try{
                t.start();
            }catch(OutOfMemoryError e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Derives mUserId from advertising info. The delegate applies the same rule whenever it is
     * called with new info: the ID is used only if tracking is not limited and the ID is non-null,
     * otherwise "anonymous".
     */
    private void updateAdvertisingId(){
        try {
            mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {

                @Override
                public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
                    mAdInfo = adInfo;
                    if( mAdInfo != null ){
                        if( !mAdInfo.isLimitAdTrackingEnabled()) {
                            mUserId = mAdInfo.getId() != null ? mAdInfo.getId() : "anonymous";
                        }
                        else{
                            mUserId = "anonymous";
                        }
                    }
                    else{
                        mUserId = "anonymous";
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG,"failed to update advertising id. Exception - "+e.getMessage());
        }
        // Applies the rule to the info returned directly. This covers the case where the delegate
        // has not yet been invoked.
        if( mAdInfo != null ){
            if( !mAdInfo.isLimitAdTrackingEnabled()) {
                mUserId = mAdInfo.getId() != null ? mAdInfo.getId() : "anonymous";
            }
            else{
                mUserId = "anonymous";
            }
        }

    }
}
