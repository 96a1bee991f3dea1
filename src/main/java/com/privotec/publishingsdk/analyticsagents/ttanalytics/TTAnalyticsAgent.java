package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.util.Log;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * TT analytics: each event becomes a record in the Kinesis stream that the configuration's
 * "ttAnalytics" part names (key: the access key id, secret, stream, region, and an endpoint where
 * the stream is not at its region's address). Records are kept in the recorder's save file and
 * submitted when stored events are flushed and when the app pauses.
 */
public class TTAnalyticsAgent extends AnalyticsAgent {
    private static final String TAG = TTAnalyticsAgent.class.getSimpleName();
    private TTKinesisRecorder mRecorder;
    private AdInfoWrapper mAdInfo;

    public TTAnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
        super(appInfo, config, storageManager, appLifeCycleMgr, delegate);
        // The advertising id is asked for here and again before every event. Until getId returns a
        // value, records carry "anonymous".
        mAdInfo = new AdInfoWrapper(appInfo.getActivity());
        mAdInfo.getAdvertisingIdInfo();
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected String getServiceParamKey() {
        return "ttAnalytics";
    }

    @Override
    protected boolean agentConfigure(boolean success) {
        // The recorder is rebuilt only when missing or when the key changed. With the same key,
        // the recorder and its saved records stay, and changes to secret, region or stream are not
        // applied.
        if (mRecorder == null || !mKey.equals(mPreviousKey)) {
            JSONObject params = mConfig.getJSONObject(getServiceParamKey());
            try {
                // A missing "stream" throws JSONException and an unknown region name throws
                // IllegalArgumentException. Either returns false before endStoredMode. The region
                // defaults to us-east-1.
                mRecorder = new TTKinesisRecorder(new AWSStaticCredentialsProvider(new BasicAWSCredentials(mKey, params.optString("secret"))),
                        Regions.fromName(params.optString("region", "us-east-1")), params.getString("stream"), mAppInfo);
            } catch (JSONException | IllegalArgumentException e) {
                Log.e(TAG, "bad ttAnalytics configuration: " + e.getMessage());
                return false;
            }
            // optString with a null fallback gives null when "endpoint" is absent, keeping the
            // region's address.
            String endpoint = params.optString("endpoint", null);
            if (endpoint != null) {
                mRecorder.mClient.setEndpoint(endpoint);
            }
        }
        // Reached only once a recorder exists.
        endStoredMode();
        return true;
    }

    @Override
    protected JSONObject agentModifyParams(String event, JSONObject params) {
        return params;
    }

    @Override
    protected boolean agentLogEvent(String event, JSONObject params) {
        mAdInfo.getAdvertisingIdInfo();
        try {
            JSONObject record = new JSONObject();
            record.put("eventName", event);
            record.put("type", "logEvent");
            record.put("userId", mAdInfo.getId() != null ? mAdInfo.getId() : "anonymous");
            // A new id for every record, so the same event logged twice gets two ids.
            record.put("uniqueIndex", UUID.randomUUID().toString());
            record.put("bundleID", mAppInfo.getAppId());
            record.put("appVersion", mAppInfo.getAppVer());
            // Local time with milliseconds and a numeric offset such as +0200. The US locale keeps
            // the digits ASCII.
            record.put("time", new DateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.US)));
            // Integer division drops the remainder: 90500 gives 90.
            record.put(TIMED_EVENT_GAME_DURATION, getPsdkTimeManager().getTotalSessionTime() / 1000);
            record.put("params", params);
            mRecorder.saveRecord(record);
            // True means saved to the recorder, not sent. Records leave at submitAllRecords.
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "failed to build the record of " + event + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void flushIsDone() {
        // Records saved while flushing are submitted together once the flush ends.
        mRecorder.submitAllRecords();
    }

    @Override
    public void onPaused() {
        // Null until a configuration has built the recorder.
        if (mRecorder != null) {
            mRecorder.submitAllRecords();
        }
    }
}
