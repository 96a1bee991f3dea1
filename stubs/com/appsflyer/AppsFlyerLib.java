package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the AppsFlyer attribution service, which is not served here. It keeps the dev key
 * it was started with and each tracked event as "name {values}"; conversion data reaches the
 * listener when tracking starts, only when a test has set some.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();
    private static Map<String, String> sConversionData;
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private String mDevKey;
    private String mUninstallProjectNumber;
    private AppsFlyerConversionListener mListener;
    private boolean mTracking;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public static void setConversionData(Map<String, String> data) {
        sConversionData = data;
    }

    public void enableUninstallTracking(String projectNumber) {
        mUninstallProjectNumber = projectNumber;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        mDevKey = devKey;
        mListener = listener;
        return this;
    }

    public void startTracking(Application application) {
        if (mDevKey == null) {
            return;
        }
        mTracking = true;
        // The data arrives at once, inside startTracking, in this stub; AppsFlyer delivers it
        // later, once its servers answer.
        if (sConversionData != null && mListener != null) {
            mListener.onInstallConversionDataLoaded(sConversionData);
        }
    }

    public void trackEvent(Context context, String name, Map<String, Object> values) {
        if (mTracking) {
            mEvents.add(name + " " + new TreeMap<>(values));
        }
    }

    public String getDevKey() {
        return mDevKey;
    }

    public String getUninstallProjectNumber() {
        return mUninstallProjectNumber;
    }

    public boolean isTracking() {
        return mTracking;
    }

    public List<String> getEvents() {
        return mEvents;
    }
}
