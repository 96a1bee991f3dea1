package com.chartboost.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost SDK, whose ad service can't be reached. It initializes on the main
 * thread, caches an interstitial for a location (or fails to, while it is told to fail), and shows
 * a cached one over the whole activity: a tap on it is reported as a click and closes it, and so
 * does the back button without the click.
 */
public class Chartboost {
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static final Set<String> sCached = new HashSet<>();
    private static ChartboostDelegate sDelegate;
    private static Activity sActivity;
    private static View sShown;
    private static String sShownLocation;
    private static boolean sFailRequests;

    public static void startWithAppId(Activity activity, String appId, String signature) {
        sActivity = activity;
        sMain.post(new Runnable() {
            @Override
            public void run() {
                if (sDelegate != null) {
                    sDelegate.didInitialize();
                }
            }
        });
    }

    public static void setFailRequests(boolean fail) {
        sFailRequests = fail;
    }

    /**
     * The level is ignored in this stub, unlike Chartboost, which logs at the level it is given.
     */
    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    public static void onCreate(Activity activity) {
        sActivity = activity;
    }

    /**
     * This and the other lifecycle calls except onCreate do nothing in this stub; Chartboost uses
     * them to follow the activity.
     */
    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /**
     * True when a shown interstitial took the back press and closed.
     */
    public static boolean onBackPressed() {
        if (sShown == null) {
            return false;
        }
        close();
        return true;
    }

    public static boolean hasInterstitial(String location) {
        return sCached.contains(location);
    }

    public static void cacheInterstitial(final String location) {
        final boolean fail = sFailRequests;
        sMain.post(new Runnable() {
            @Override
            public void run() {
                if (sDelegate == null) {
                    return;
                }
                if (fail) {
                    sDelegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                } else {
                    sCached.add(location);
                    sDelegate.didCacheInterstitial(location);
                }
            }
        });
    }

    public static void showInterstitial(final String location) {
        if (sShown != null || sActivity == null || !sCached.remove(location)) {
            if (sDelegate != null) {
                sDelegate.didFailToLoadInterstitial(location, sShown != null ? CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE
                        : CBError.CBImpressionError.NO_AD_FOUND);
            }
            return;
        }
        sShownLocation = location;
        sShown = new View(sActivity);
        sShown.setBackgroundColor(Color.rgb(0x8e, 0x24, 0xaa));
        sShown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sDelegate != null) {
                    sDelegate.didClickInterstitial(location);
                }
                close();
            }
        });
        sActivity.addContentView(sShown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (sDelegate != null) {
            sDelegate.didDisplayInterstitial(location);
        }
    }

    public static boolean isAnyViewVisible() {
        return sShown != null;
    }

    private static void close() {
        ((ViewGroup) sShown.getParent()).removeView(sShown);
        sShown = null;
        if (sDelegate != null) {
            sDelegate.didCloseInterstitial(sShownLocation);
            sDelegate.didDismissInterstitial(sShownLocation);
        }
    }
}
