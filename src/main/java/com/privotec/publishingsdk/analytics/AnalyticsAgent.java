/*
 * Routes analytics events for one backend: events enter through logEvent and are written to
 * StorageManager while the agent is in store mode, or otherwise handed to the subclass's
 * agentLogEvent, falling back to storage when that send fails. Timed events wait in mTimedEvents
 * with a start timestamp until endTimedEvent merges the closing params, adds the elapsed seconds
 * and feeds the result back through logEvent as a plain event. Configuration arrives through
 * onConfigurationFetched, where the service key decides mEnabled. AppLifeCycleMgr callbacks end
 * open timed events on stop and re-enable the agent on a new session. Subclasses fill in the
 * agent* hooks; the base versions only log an error and return a neutral value.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsAgent extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate {
    private static final String TAG = AnalyticsAgent.class.getSimpleName();

    /**
     * True from construction and again after a new session; while true, non-timed events go to
     * storage rather than agentLogEvent, until endStoredMode clears it.
     */
    protected boolean mStoreEventsMode;
    protected ConfigurationFetcherHelper mConfig;
    protected String mKey;
    protected PublishingSDKAppInfo mAppInfo;
    protected StorageManager mStorageManager;
    /**
     * When false, logEvent and endTimedEvent return without doing anything.
     */
    protected boolean mEnabled;
    /**
     * Keyed by event name; each value is the start params with the start time stamped in. A second
     * timed logEvent for the same name replaces the earlier entry and its start time, and only
     * onStop clears the map.
     */
    protected Map<String, JSONObject> mTimedEvents;
    /**
     * configure copies mKey here before it reads the new key.
     */
    protected String mPreviousKey;
    protected AnalyticsDelegate mDelegate;
    protected static final String CONFIG_ANALYTICS = "analytics";
    /**
     * Internal bookkeeping key; endTimedEvent removes it before the event leaves the agent.
     */
    protected static final String TIMED_EVENT_START_TIME_KEY = "psdkAnalyticsTimedEventStartTime";
    protected static final String TIMED_EVENT_TOTAL_GAME_DURATION = "timeSinceInstall";
    protected static final String TIMED_EVENT_GAME_DURATION = "timeInSession";
    protected static final String TIMED_EVENT_DURATION = "eventDuration";
    /**
     * Carries the internal flag on a timed event's stored params, so endTimedEvent can pass it
     * back as logEvent's internal argument.
     */
    protected static final String PSDK_EVENT_INTERNAL = "psdkEvent";
    protected AppLifeCycleMgr mAppLifeCycleMgr;
    protected AnalyticsValidator mValidator;

    protected AnalyticsAgent() {
    }

    /**
     * Registering with the lifecycle manager is what delivers onStop and onResume; passing this to
     * ConfigurationFetcherHelper is what routes fetch results into configure.
     */
    public AnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> config, StorageManager storageManager, AppLifeCycleMgr appLifeCycleMgr, AnalyticsDelegate delegate) {
        mTimedEvents = new HashMap<>();
        mValidator = new AnalyticsValidator();
        mDelegate = delegate;
        mStoreEventsMode = true;
        mAppInfo = appInfo;
        mConfig = new ConfigurationFetcherHelper(config, CONFIG_ANALYTICS, this);
        mStorageManager = storageManager;
        mEnabled = true;
        mAppLifeCycleMgr = appLifeCycleMgr;
        mAppLifeCycleMgr.register(this);
    }

    /**
     * Runs before the internal flag and start time are added, and its return value replaces
     * params, so a subclass may return a new object.
     */
    protected JSONObject agentModifyParams(String event, JSONObject params) {
        Log.e(getName(), "agentModifyParams called in parent class and was not overridden!");

        return params;
    }
    /**
     * A null params becomes an empty object, so every later step can assume a non-null value.
     */
    public void logEvent(String event, JSONObject params, boolean timed, boolean internal) {
        if (mEnabled) {
            if (params == null) {
                params = new JSONObject();
            }

            params = agentModifyParams(event, params);

            Log.v(getName(), "logEvent called. event - " + event + ", params - " + (params != null ? params.toString() : "null"));

            // The flag is added only when the caller marks the event internal and the params lack
            // it, so a value already present is kept.
            if (!params.has(PSDK_EVENT_INTERNAL) && internal) {
                try {
                    params.put(PSDK_EVENT_INTERNAL, true);
                } catch (JSONException e) {
                    Log.e(TAG, "error logging timed event. exception - " + e.getMessage());
                }
            }


            if (timed) {
                try {
                    // Wall-clock millis; endTimedEvent subtracts this to get the duration.
                    params.put(TIMED_EVENT_START_TIME_KEY, new DateTime().getMillis());
                    // Nothing is stored or sent yet; the event leaves the agent only when
                    // endTimedEvent runs.
                    mTimedEvents.put(event, params);
                    Log.v(getName(), "began timed event - " + event + " with Params : " + params.toString());

                } catch (JSONException e) {
                    Log.e(TAG, "error logging timed event. exception - " + e.getMessage());
                }
            } else {
                if (mStoreEventsMode) {
                    mStorageManager.storeEvent(getName(), event, params);
                    Log.v(getName(), "storing event - " + event + " with Params : " + params.toString());
                } else {
                    // Validation works on a copy and only warns, so the event is sent whatever it
                    // finds.
                    validateParams(event, params);

                    // A false return, which the base hook always gives, sends the event to storage
                    // so it is not lost.
                    if(!agentLogEvent(event, params)) {
                        mStorageManager.storeEvent(getName(), event, params);
                        Log.e(getName(), "failed to log event - " + event + ". storing event.");
                    }
                }
            }
        }
    }

    /**
     * Subclass hook for sending one event; returns whether the backend took it.
     */
    protected boolean agentLogEvent(String event, JSONObject params) {
        Log.e(getName(), "agentLogEvent called in parent class and was not overridden!");

        return false;
    }

    public String getName() {
        return TAG;
    }

    public void endTimedEvent(String event, JSONObject params) {
        if (mEnabled) {
            if (mTimedEvents.containsKey(event)) {
                try {
                    // Only the closing params are validated here; the merged event is validated
                    // again when it passes through logEvent.
                    validateParams(event, params);
                    JSONObject eventParams = mTimedEvents.get(event);

                    long startTime = eventParams.getLong(TIMED_EVENT_START_TIME_KEY);
                    eventParams.remove(TIMED_EVENT_START_TIME_KEY);
                    // Whole seconds, truncated: a start of 1000 ms and a now of 3500 ms gives 2500
                    // × 0.001 = 2.5, cast to 2.
                    eventParams.put(TIMED_EVENT_DURATION, (int) ((new DateTime().getMillis() - startTime) * .001f));

                    // Closing params are put after the stored ones, so on a key clash the closing
                    // value wins.
                    if (params != null) {
                        Iterator<String> iterator = params.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            eventParams.put(key, params.get(key));
                        }
                    }

                    // Remove internal tracking param before we log the event
                    boolean isPsdkEvent = eventParams.optBoolean(PSDK_EVENT_INTERNAL, false);
                    eventParams.remove(PSDK_EVENT_INTERNAL);

                    // Re-enters logEvent with timed false, so the merged event takes the
                    // store-or-send path and agentModifyParams runs on it a second time; logEvent
                    // adds the internal flag back when isPsdkEvent is true.
                    logEvent(event, eventParams, false, isPsdkEvent);
                } catch (JSONException ex) {
                    // Any JSON failure here drops the event; the stored entry stays in
                    // mTimedEvents.
                    Log.e(getName(), "internal issue - will not send endLogEvent for event - " + event + ". Exception - " + ex.getMessage());
                }
            } else {
                Log.w(getName(), "endTimedEvent for event - " + event + ", but the timed event was not begun (by calling logEvent with timed=true).");
            }
        }
    }

    @Override
    public void onConfigurationFetched(boolean success) {
        configure(success);
    }

    @Override
    public void onConnectivityChanged() {
    }

    /**
     * Does nothing unless the analytics config has an object under this agent's service key.
     */
    protected void configure(boolean success) {
        JSONObject serviceParamsJson = mConfig.getJSONObject(getServiceParamKey());

        if (serviceParamsJson != null) {
            try {
                // mPreviousKey is updated even when getString then throws, so on failure both
                // fields hold the old key.
                mPreviousKey = mKey;
                mKey = serviceParamsJson.getString("key");
            } catch (JSONException e) {
                Log.e(getName(), "failed to parse key. exception - " + e.getMessage());
            }

            // A null key, from no earlier key and a failed parse, leaves mEnabled as it was.
            if (mKey != null) {
                if (mKey.isEmpty()) {
                    Log.v(getName(), "key in configuration is empty, disabling agent.");

                    mEnabled = false;
                    onAgentDisabled();
                } else {
                    // The subclass decides; the base agentConfigure returns false, which disables
                    // the agent.
                    mEnabled = agentConfigure(success);
                }
            }

            if (!mEnabled) {
                // Disabling discards the events stored under this agent's name.
                mStorageManager.clean(getName());
            }
        }
    }

    protected boolean agentConfigure(boolean success) {
        Log.e(getName(), "agentConfigure called in parent class and was not overridden!");

        return false;
    }

    protected PSDKTimeManager getPsdkTimeManager() {
        return ServiceManager.instance().getPsdkTimeManager();
    }

    @Override
    public void onStop() {
        // Each open timed event is ended with its own stored params as the closing params, so
        // nothing extra is merged; the map is then cleared so no start time carries into the next
        // session.
        for (String event : mTimedEvents.keySet()) {
            endTimedEvent(event, mTimedEvents.get(event));
        }

        mTimedEvents.clear();
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, Object caller) {
        // Only a restart or a new session re-enables a disabled agent, and store mode comes back
        // with it, so events are stored again until endStoredMode is called.
        if ((resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP || resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION) && !mEnabled) {
            mEnabled = true;
            mStoreEventsMode = true;
        }
    }

    protected void onAgentDisabled() {

    }

    public String getCustomerUserId() {
        Log.e(getName(), "getCustomerUserId called in parent class and was not overridden!");

        return null;
    }

    public String getFlurryAPIKey() {
        Log.e(getName(), "getFlurryAPIKey called in parent class and was not overridden!");

        return null;
    }

    public void reportAttributionEvent(Map<String, String> data) {
        Log.e(getName(), "reportAttributionEvent called in parent class and was not overridden!");
    }

    public void addExtras(JSONObject dataToAttach) {
    }

    public boolean requestEngagement(String decisionPoint, JSONObject parametersJson) {
        Log.e(getName(), "requestEngagement called in parent class and was not overridden!");

        return false;
    }

    protected String getServiceParamKey() {
        Log.e(getName(), "getServiceParamKey called in parent class and was not overridden!");

        return null;
    }

    protected void endStoredMode() {
        // Switches to live sending, then asks storage to replay the events kept for this agent.
        mStoreEventsMode = false;
        mStorageManager.flush(this);
    }

    protected void validateParams(String event, JSONObject params) {
        // Null params are skipped, since endTimedEvent may pass null closing params.
        if (params == null) {
            return;
        }
        try {
            // Validates a copy, so agentValidateParams can change it without touching the params
            // that are sent.
            JSONObject modifiedParams = new JSONObject(params.toString());
            agentValidateParams(event, modifiedParams);
            mValidator.validateParams(modifiedParams);
        } catch (JSONException e) {
            Log.e(getName(), "faled to parse params json. Exception - " + e.getMessage());
        }
    }

    /**
     * Subclass hook that sees the copy before the shared validator, so it may change or drop keys
     * without affecting the sent params.
     */
    protected void agentValidateParams(String event, JSONObject params) {

    }

    /**
     * Empty hook for subclasses.
     */
    protected void flushIsDone() {

    }
}
