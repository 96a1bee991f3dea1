/*
 * Fans analytics calls out to up to three AnalyticsAgent instances built by reflection from fixed
 * class names; an agent whose class cannot be loaded or built is skipped. Events are routed by a
 * target bitmask, and each selected agent gets its own copy of the params; timed events are closed
 * on every agent at once. Purchase and status reports build fixed-key param objects for the
 * internal targets, and purchases are also forwarded to the services ServiceManager returns from
 * getAppsFlyer and getSingular. At construction it also replays a cached ir.json file as an
 * ApplicationInstalled event.
 */
package com.privotec.publishingsdk.analytics;

import android.util.Log;

import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsImpl implements Analytics, AnalyticsExt, Language {
    public static final String       TAG                                   = AnalyticsImpl.class.getSimpleName();

    public static final String PSDK_CLS_NAME_FLURRY = "com.privotec.publishingsdk.analyticsagents.flurryanalytics.FlurryTTAgent";
    public static final String PSDK_CLS_NAME_TT_ANALYTICS = "com.privotec.publishingsdk.analyticsagents.ttanalytics.TTAnalyticsAgent";
    public static final String PSDK_CLS_NAME_DELTA_DNA = "com.privotec.publishingsdk.analyticsagents.deltadnaanalytics.DeltaDNAAgent";


    protected PublishingSDKAppInfo        mAppInfo;
    protected StorageManager mStorageManager;
    protected AnalyticsDelegate           mDelegate;
    protected AppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * A HashSet, so agents have no order; getAgent finds one by scanning class names.
     */
    protected Set<AnalyticsAgent> mAgents;
    /**
     * The report methods write "NA" for Geo while this is null.
     */
    protected String mGeoCode;
    protected String mPsdkLanguage;

    @SuppressWarnings("unused")
    protected AnalyticsImpl() {
    }

    @SuppressWarnings("unused")
    protected AnalyticsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AnalyticsDelegate delegate, AppLifeCycleMgr appLifeCycleMgr) {
        mAppInfo = appInfo;
        mAppLifeCycleMgr = appLifeCycleMgr;
        mDelegate = delegate;
        mStorageManager = new StorageManager(mAppInfo);
        mAgents = new HashSet<>();
        // Each agent's constructor registers it with mAppLifeCycleMgr, so all three share the
        // lifecycle manager and mStorageManager.
        createAgent(PSDK_CLS_NAME_DELTA_DNA, config);
        createAgent(PSDK_CLS_NAME_TT_ANALYTICS, config);
        createAgent(PSDK_CLS_NAME_FLURRY, config);
        mAppLifeCycleMgr.register(mStorageManager);

        // If the IR file exists and isn't empty, report its values in an "ApplicationInstalled" event
        // and remove the file afterwards
        PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
        // The file sits under the app cache dir in a ttpsdk folder.
        String irFilePath = mAppInfo.getCacheDir() + "/ttpsdk/ir.json";

        if(fileUtils.isFileExist(irFilePath)){
            String irFileInfoStr = fileUtils.getStringFromFile(irFilePath);
            if((irFileInfoStr != null) && !irFileInfoStr.isEmpty()){
                try {
                    JSONObject irFileInfoJson = new JSONObject(irFileInfoStr);
                    // Sent only to the TT_ANALYTICS target as a reserved event; that agent starts
                    // in store mode, so the event goes to storage first.
                    logEvent(ANALYTICS_TARGET_TT_ANALYTICS, "ApplicationInstalled", irFileInfoJson, false, true);
                    // The file is removed only after a successful parse and log call; on a parse
                    // failure it stays and is read again on the next construction.
                    fileUtils.removeFile(irFilePath);
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse json in - " + irFilePath + ". exception - " + irFileInfoStr);
                }
            }
        }
        Log.d(TAG, "PSDK FULL VERSION 4.10.0.1.2");

    }

    /**
     * The class needs a public constructor taking exactly these five types. Any failure, including
     * a class that is not an AnalyticsAgent, is logged and nothing is added.
     */
    public void createAgent(String className, Map<String, Object> config) {
        AnalyticsAgent agent = null;
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> ctor = clazz.getConstructor(PublishingSDKAppInfo.class, Map.class, StorageManager.class, AppLifeCycleMgr.class, AnalyticsDelegate.class);
            agent = (AnalyticsAgent) ctor.newInstance(mAppInfo, config, mStorageManager, mAppLifeCycleMgr, mDelegate);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
        } catch (InstantiationException e) {
            Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "failed to create class " + className + ". Exception - " + e.getMessage());
        }

        if (agent != null) {
            synchronized (this) {
                mAgents.add(agent);
            }
        }
    }

    /**
     * Defaults isReservedEvent to false.
     */
    public void logEvent(long targets, String log, JSONObject params, boolean timed) {
        logEvent(targets, log, params, timed, false);
    }

    public void logEvent(long targets, String log, JSONObject params, boolean timed, boolean isReservedEvent){
        try
        {
            // A target is chosen only when all of its bits are set in targets; a mask holding the
            // FLURRY and TT_ANALYTICS bits reaches those two agents and skips DELTA_DNA.
            if((ANALYTICS_TARGET_FLURRY & targets) == ANALYTICS_TARGET_FLURRY)
            {
                AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_FLURRY);
                if(agent != null) {
                    // Each agent gets its own copy from a string round trip, so the internal flag,
                    // start times and subclass changes never reach the caller's object or the
                    // other agents.
                    agent.logEvent(log, ((params != null) ? new JSONObject(params.toString()) : new JSONObject()), timed, isReservedEvent);
                }
            }

            if((ANALYTICS_TARGET_DELTA_DNA & targets) == ANALYTICS_TARGET_DELTA_DNA)
            {
                AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
                if(agent != null) {
                    // The null check replaces params itself, so any later branch reuses the same
                    // empty object.
                    if (params == null) {
                        params = new JSONObject();
                    }
                    agent.logEvent(log, new JSONObject(params.toString()), timed, isReservedEvent);
                }
            }

            if((ANALYTICS_TARGET_TT_ANALYTICS & targets) == ANALYTICS_TARGET_TT_ANALYTICS)
            {
                AnalyticsAgent agent = getAgent(PSDK_CLS_NAME_TT_ANALYTICS);
                if(agent != null) {
                    if (params == null) {
                        params = new JSONObject();
                    }
                    agent.logEvent(log, new JSONObject(params.toString()), timed, isReservedEvent);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to log event due to json exception - " + e.getMessage());
        }
    }

    /**
     * Any other params type only logs the error and matches neither branch below, so no agent is
     * called.
     */
    public void endLogEvent(String log, Object params) {
        if (!( params instanceof JSONObject) && !(params instanceof Map)) {
            Log.e(TAG, "params received in endLogEvent are neither a json object or a map - will not include params for this event.");
        }

        if (params instanceof JSONObject) {
            for (AnalyticsAgent agent :
                    mAgents) {
                // Every agent gets the call; an agent with no open timed event of that name only
                // logs a warning.
                agent.endTimedEvent(log, (JSONObject) params);
            }
        } else if ((params instanceof Map) || (params == null)) {
            try {
                // A Map or null is turned into a JSONObject, null into an empty one, and the call
                // recurses into the JSONObject branch.
                endLogEvent(log, (params == null) ? new JSONObject() : new JSONObject((Map) params));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean requestEngagement(String decisionPoint, JSONObject parametersJson) {
        AnalyticsAgent deltaDnaAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
        // Only the DELTA_DNA agent handles engagement; false when it was not created.
        return ((deltaDnaAgent != null) ? deltaDnaAgent.requestEngagement(decisionPoint, parametersJson) : false);
    }

    /**
     * The event goes through the analytics instance ServiceManager holds, not necessarily this
     * one, and is skipped when there is none; the language is stored either way.
     */
    public void setLanguage(String language) {
        mPsdkLanguage = language;

        if (ServiceManager.instance().getAnalytics() != null) {
            try {
                JSONObject data = new JSONObject();
                data.put("Language Code", mPsdkLanguage);

                ServiceManager.instance().getAnalytics().logEvent(ANALYTICS_PSDK_INTERNAL_TARGETS, "Selected App Language", data, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public AnalyticsAgent getAgent(String name) {
        AnalyticsAgent agent = null;
        for (AnalyticsAgent agentIterator :
                mAgents) {
            // Matches the exact fully qualified runtime class name, so a subclass under another
            // name is not found; null when nothing matches.
            if (agentIterator.getClass().getName().equals(name)) {
                agent = agentIterator;
                break;
            }
        }

        return agent;
    }

    @Override
    public String getCustomerUserId() { // deltadna
        AnalyticsAgent deltaDnaAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
        return (deltaDnaAgent != null ? deltaDnaAgent.getCustomerUserId() : null);
    }

    @Override
    public String getFlurryAPIKey() { // flurry
        AnalyticsAgent flurryAgent = getAgent(PSDK_CLS_NAME_FLURRY);
        return (flurryAgent != null ? flurryAgent.getFlurryAPIKey() : null);
    }

    @Override
    public void logComplexEvent(String log, JSONObject params) {
        // Complex events go only to the DELTA_DNA target and are never timed.
        logEvent(ANALYTICS_TARGET_DELTA_DNA, log, params, false);
    }

    @Override
    public void logEvent(String log, Map<String, String> params, boolean timed) {
        // Goes to the internal targets as a non-reserved event.
        logEvent(ANALYTICS_PSDK_INTERNAL_TARGETS, log, new JSONObject(params), timed);
    }

    @Override
    public void reportPurchase(String price, String currency, String productID) {
        report("reportPurchase",price, currency, productID);
    }

    @Override
    public void reportValidPurchase(String price, String currency, String productID) {
        report("reportValidPurchase",price, currency, productID);
    }

    /**
     * Missing values become "NA": price "0.99" with a null currency gives "Purchase sum" "0.99"
     * and "Currency code" "NA".
     */
    public void report(String eventName, String price, String currency, String productID) {
        try {
            JSONObject eventParams = new JSONObject();
            eventParams.put("Purchase sum",price != null ? price : "NA");
            eventParams.put("Currency code",currency != null ? currency : "NA");
            eventParams.put("Product ID",productID != null ? productID : "NA");
            eventParams.put("Geo", mGeoCode != null ? mGeoCode : "NA");
            // Experiment name and group come from the GlobalData in ServiceManager; the catch
            // below handles only JSONException.
            String eGroup = getExperimentGroup();
            String eName = getExperimentName();
            eventParams.put("Test Name",eName != null ? eName : "NA");
            eventParams.put("Test Group",eGroup != null ? eGroup : "NA");
            logEvent(ANALYTICS_PSDK_INTERNAL_TARGETS, eventName, eventParams, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Forwarding runs even when building the event failed, and passes only price and currency.
        if (ServiceManager.instance().getAppsFlyer() != null) {
            ServiceManager.instance().getAppsFlyer().reportPurchase(price,currency);
        }

        if (ServiceManager.instance().getSingular() != null) {
            ServiceManager.instance().getSingular().reportPurchase(price,currency);
        }
    }

    @Override
    public void reportPurchaseStatus(String price, String currency, String productID, String purchaseStatus) {
        try {
            JSONObject eventParams = new JSONObject();
            eventParams.put("Purchase sum",price != null ? price : "NA");
            eventParams.put("Currency code",currency != null ? currency : "NA");
            eventParams.put("Product ID",productID != null ? productID : "NA");
            eventParams.put("Geo", mGeoCode != null ? mGeoCode : "NA");
            // With org.json, putting a null status removes the key, so a null purchaseStatus sends
            // no "Status" field.
            eventParams.put("Status", purchaseStatus);
            logEvent(ANALYTICS_PSDK_INTERNAL_TARGETS, "receiptStatus", eventParams,false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportAttributionEvent(Map<String, String> data) {
        // Attribution goes only to the DELTA_DNA agent; nothing happens when it is absent.
        AnalyticsAgent deltaDnaAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
        if (deltaDnaAgent != null) {
            deltaDnaAgent.reportAttributionEvent(data);
        }
    }

    @Override
    public void addExtras(JSONObject params) {
        // Extras go only to the DELTA_DNA agent; nothing happens when it is absent.
        AnalyticsAgent deltaDnaAgent = getAgent(PSDK_CLS_NAME_DELTA_DNA);
        if (deltaDnaAgent != null) {
            deltaDnaAgent.addExtras(params);
        }
    }

    protected String getExperimentGroup() {
        return ((GlobalData) ServiceManager.instance().getGlobalData()).getExperiment().getGroup();
    }

    protected String getExperimentName() {
        return ((GlobalData) ServiceManager.instance().getGlobalData()).getExperiment().getName();
    }
}
