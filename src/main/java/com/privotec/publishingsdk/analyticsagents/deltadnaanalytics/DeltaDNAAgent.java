package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import android.util.Log;

import com.deltadna.DeltaDNA;
import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * DeltaDNA: events with the extras the game added, engagements for decision points, and
 * attribution data, under the environment key of the configuration's "deltaDNA" part.
 */
public class DeltaDNAAgent extends AnalyticsAgent {
    private static final String TAG = DeltaDNAAgent.class.getSimpleName();
    private final JSONObject mExtras = new JSONObject();
    private boolean mStarted;

    public DeltaDNAAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
        super(appInfo, config, storageManager, appLifeCycleMgr, delegate);
    }

    @Override
    public String getName() {
        // The class's simple name, which also names this agent's file of stored events.
        return TAG;
    }

    @Override
    protected String getServiceParamKey() {
        return "deltaDNA";
    }

    @Override
    protected boolean agentConfigure(boolean success) {
        // success is not looked at, so DeltaDNA starts whether or not the fetch worked.
        DeltaDNA.start(mAppInfo.getActivity(), mKey);
        mStarted = true;
        endStoredMode();
        return true;
    }

    @Override
    protected JSONObject agentModifyParams(String event, JSONObject params) {
        return params;
    }

    @Override
    protected boolean agentLogEvent(String event, JSONObject params) {
        try {
            // The params object passed in is changed. An extra is added only where the event lacks
            // that key, so the event's own values win.
            Iterator<String> keys = mExtras.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!params.has(key)) {
                    params.put(key, mExtras.get(key));
                }
            }
        } catch (JSONException e) {
            // On failure, the extras added so far stay in params.
            Log.e(TAG, "failed to add extras to " + event + ": " + e.getMessage());
        }
        return DeltaDNA.recordEvent(event, params);
    }

    @Override
    public void addExtras(JSONObject dataToAttach) {
        Iterator<String> keys = dataToAttach.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // A later value for the same key replaces the earlier one. Extras are never
                // removed.
                mExtras.put(key, dataToAttach.get(key));
            } catch (JSONException e) {
                Log.e(TAG, "failed to keep extra " + key);
            }
        }
    }

    /**
     * The answer reaches the delegate later; false when the agent can't ask now.
     */
    @Override
    public boolean requestEngagement(final String decisionPoint, JSONObject parametersJson) {
        // No request is made and no callback comes when this returns false.
        if (!mEnabled || !mStarted) {
            return false;
        }
        DeltaDNA.requestEngagement(decisionPoint, parametersJson != null ? parametersJson : new JSONObject(), new DeltaDNA.EngagementListener() {
            @Override
            public void onCompleted(JSONObject parameters) {
                // With no delegate, the answer is dropped.
                if (mDelegate != null) {
                    mDelegate.onRequestEngagementComplete(decisionPoint, parameters);
                }
            }
        });
        return true;
    }

    @Override
    public String getCustomerUserId() {
        // Null until agentConfigure has run.
        return mStarted ? DeltaDNA.getUserId() : null;
    }

    @Override
    public void reportAttributionEvent(Map<String, String> data) {
        // Attribution data goes through the common logging path as an event named
        // appsFlyerAttribution.
        logEvent("appsFlyerAttribution", new JSONObject(data), false, true);
    }
}
