package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AdColony SDK, whose ad service can't be reached. Once configured, an
 * interstitial request is filled on the main thread, or not filled while it is told to fail;
 * shown ads end with their reward unless it is told the player skips them.
 */
public class AdColony {
    static AdColonyRewardListener sRewardListener;
    static boolean sFailRequests;
    static boolean sSkipAds;
    private static AdColonyAppOptions sAppOptions;
    private static String sAppId;

    /**
     * Not in the AdColony SDK: a test's switch that makes later requests go unfilled.
     */
    public static void setFailRequests(boolean fail) {
        sFailRequests = fail;
    }

    public static void setSkipAds(boolean skip) {
        sSkipAds = skip;
    }

    public static boolean setAppOptions(AdColonyAppOptions options) {
        sAppOptions = options;
        return true;
    }

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        sAppOptions = options;
        sAppId = appId;
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        sRewardListener = listener;
        return true;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        if (sAppId == null) {
            return false;
        }
        final boolean fail = sFailRequests;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    listener.onRequestNotFilled(new AdColonyZone(zoneId));
                } else {
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                }
            }
        });
        return true;
    }
}
