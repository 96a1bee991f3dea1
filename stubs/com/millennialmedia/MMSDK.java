package com.millennialmedia;

import android.app.Application;

/**
 * Stand-in for Millennial Media's (AOL One's) ad SDK, whose ad service can't be reached. It keeps
 * the app info and consent it is given; while it is told to fail, ad requests get no fill, and while
 * it is told it can't start, it is down and starting it throws.
 */
public class MMSDK {
    private static boolean sInitialized;
    private static AppInfo sAppInfo;
    private static boolean sConsentRequired;
    private static String sConsentData;
    static boolean sFailRequests;
    private static boolean sFailInitialize;

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void initialize(Application application) throws MMException {
        if (application == null || sFailInitialize) {
            throw new MMException("no application");
        }
        sInitialized = true;
    }

    public static void setAppInfo(AppInfo appInfo) throws MMException {
        sAppInfo = appInfo;
    }

    public static void setConsentRequired(boolean required) {
        sConsentRequired = required;
    }

    public static boolean isConsentRequired() {
        return sConsentRequired;
    }

    public static void setConsentData(String key, String value) {
        sConsentData = key + "=" + value;
    }

    public static void setFailRequests(boolean fail) {
        sFailRequests = fail;
    }

    public static void setFailInitialize(boolean fail) {
        sFailInitialize = fail;
        sInitialized = sInitialized && !fail;
    }
}
