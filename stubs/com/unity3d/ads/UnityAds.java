package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Unity Ads SDK, whose ad service can't be reached. A placement becomes ready on
 * the main thread when it is first shown for or asked about, unless it is told to fail; a shown ad
 * starts and finishes completed, or skipped when it is told the player skips it, and the placement
 * is made ready again.
 */
public class UnityAds {
    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INITIALIZE_FAILED,
        INVALID_ARGUMENT,
        VIDEO_PLAYER_ERROR,
        SHOW_ERROR,
        INTERNAL_ERROR
    }

    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static final Set<String> sReady = new HashSet<>();
    private static IUnityAdsListener sListener;
    private static boolean sFailRequests;
    private static boolean sSkipAds;

    public static void setFailRequests(boolean fail) {
        sFailRequests = fail;
    }

    public static void setSkipAds(boolean skip) {
        sSkipAds = skip;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        sListener = listener;
    }

    /**
     * Asking about a placement that is not ready fetches an ad for it.
     */
    public static boolean isReady(String placementId) {
        // Unlike real Unity Ads, which fetches placements on its own after initialize, a placement
        // is fetched here only when asked about or after it is shown.
        if (!sReady.contains(placementId)) {
            fill(placementId);
        }
        return sReady.contains(placementId);
    }

    private static void fill(final String placementId) {
        final boolean fail = sFailRequests;
        sMain.post(new Runnable() {
            @Override
            public void run() {
                if (sListener == null || sReady.contains(placementId)) {
                    return;
                }
                if (fail) {
                    sListener.onUnityAdsError(UnityAdsError.INTERNAL_ERROR, "no fill for " + placementId);
                } else {
                    sReady.add(placementId);
                    sListener.onUnityAdsReady(placementId);
                }
            }
        });
    }

    public static void show(Activity activity, final String placementId) {
        if (sListener == null) {
            return;
        }
        if (!sReady.remove(placementId)) {
            sListener.onUnityAdsError(UnityAdsError.SHOW_ERROR, placementId + " is not ready");
            return;
        }
        sListener.onUnityAdsStart(placementId);
        final FinishState state = sSkipAds ? FinishState.SKIPPED : FinishState.COMPLETED;
        sMain.post(new Runnable() {
            @Override
            public void run() {
                sListener.onUnityAdsFinish(placementId, state);
                fill(placementId);
            }
        });
    }
}
