package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin ad SDK, whose ad service can't be reached: one instance a key, whose
 * ad service answers a request on the main thread with an ad or, while it is told to fail, with
 * no fill.
 */
public class AppLovinSdk {
    public static final int NO_FILL = 204;
    private static final Map<String, AppLovinSdk> sInstances = new HashMap<>();
    private static boolean sFailRequests;
    private final AppLovinAdService mAdService = new AppLovinAdService();

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = sInstances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk();
            sInstances.put(sdkKey, sdk);
        }
        return sdk;
    }

    public static void setFailRequests(boolean fail) {
        sFailRequests = fail;
    }

    public AppLovinAdService getAdService() {
        return mAdService;
    }

    public static class AppLovinAdService {
        public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
            final boolean fail = sFailRequests;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (fail) {
                        listener.failedToReceiveAd(NO_FILL);
                    } else {
                        listener.adReceived(new AppLovinAd() {
                        });
                    }
                }
            });
        }
    }
}
