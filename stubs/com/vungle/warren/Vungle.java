package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Vungle SDK, whose ad service can't be reached. It initializes on the main
 * thread; loading a placement is answered there with a playable ad or, while it is told to fail,
 * an error; a played ad starts and ends completed, or not completed when it is told the player
 * skips it. It keeps the consent it is given.
 */
public class Vungle {
    public interface InitCallback {
        void onSuccess();

        void onError(Throwable error);

        void onAutoCacheAdAvailable(String placementId);
    }

    public interface LoadAdCallback {
        void onAdLoad(String placementId);

        void onError(String placementId, Throwable error);
    }

    public interface PlayAdCallback {
        void onAdStart(String placementId);

        void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

        void onError(String placementId, Throwable error);
    }

    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static final Set<String> sPlayable = new HashSet<>();
    private static boolean sInitialized;
    private static boolean sFailRequests;
    private static boolean sSkipAds;
    private static Boolean sConsent;

    public static void setFailRequests(boolean fail) {
        sFailRequests = fail;
    }

    public static void setSkipAds(boolean skip) {
        sSkipAds = skip;
    }

    public static void init(final String appId, Context context, final InitCallback callback) {
        sMain.post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.isEmpty()) {
                    callback.onError(new IllegalArgumentException("no application id"));
                    return;
                }
                // onAutoCacheAdAvailable is never called here, unlike the real SDK, which reports
                // its auto-cached placement once it has an ad.
                sInitialized = true;
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        final boolean fail = sFailRequests;
        sMain.post(new Runnable() {
            @Override
            public void run() {
                if (!sInitialized || fail) {
                    callback.onError(placementId, new IllegalStateException(sInitialized ? "no fill" : "not initialized"));
                    return;
                }
                sPlayable.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return sPlayable.contains(placementId);
    }

    public static void playAd(final String placementId, final PlayAdCallback callback) {
        if (!sPlayable.remove(placementId)) {
            callback.onError(placementId, new IllegalStateException("not playable"));
            return;
        }
        callback.onAdStart(placementId);
        final boolean completed = !sSkipAds;
        sMain.post(new Runnable() {
            @Override
            public void run() {
                // A click is never reported here.
                callback.onAdEnd(placementId, completed, false);
            }
        });
    }

    public static void updateConsentStatus(boolean consented) {
        sConsent = consented;
    }
}
