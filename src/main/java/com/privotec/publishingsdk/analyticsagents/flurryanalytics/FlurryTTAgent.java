package com.privotec.publishingsdk.analyticsagents.flurryanalytics;

import com.flurry.FlurryAgent;
import com.privotec.publishingsdk.analytics.AnalyticsAgent;
import com.privotec.publishingsdk.analytics.StorageManager;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Flurry: events with their parameters as text, under the API key of the configuration's "flurry"
 * part.
 */
public class FlurryTTAgent extends AnalyticsAgent {
    private static final String TAG = FlurryTTAgent.class.getSimpleName();

    public FlurryTTAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
        super(appInfo, config, storageManager, appLifeCycleMgr, delegate);
    }

    @Override
    public String getName() {
        // The class's simple name, which also names this agent's file of stored events.
        return TAG;
    }

    @Override
    protected String getServiceParamKey() {
        return "flurry";
    }

    @Override
    protected boolean agentConfigure(boolean success) {
        // mKey is the API key. Flurry is initialised whatever success is.
        FlurryAgent.init(mAppInfo.getActivity(), mKey);
        endStoredMode();
        return true;
    }

    @Override
    protected JSONObject agentModifyParams(String event, JSONObject params) {
        return params;
    }

    @Override
    protected boolean agentLogEvent(String event, JSONObject params) {
        Map<String, String> values = new HashMap<>();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every value goes as text: numbers by toString, nested objects and arrays as their
            // JSON text, and JSON null as "null".
            values.put(key, params.opt(key).toString());
        }
        return FlurryAgent.logEvent(event, values);
    }

    @Override
    public String getFlurryAPIKey() {
        // The API key is this agent's configured key.
        return mKey;
    }
}
