package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for a filled AdColony interstitial: showing it opens it and, on the main thread, ends
 * the view with or without its reward as AdColony is told, then closes it. A shown ad can't be
 * shown again; it never expires.
 */
public class AdColonyInterstitial {
    private final AdColonyInterstitialListener mListener;
    private boolean mShown;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        mListener = listener;
    }

    public boolean isExpired() {
        // Always false; AdColony's ads can expire.
        return false;
    }

    public boolean show() {
        if (mShown) {
            return false;
        }
        mShown = true;
        mListener.onOpened(this);
        final boolean rewarded = !AdColony.sSkipAds;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AdColony.sRewardListener != null) {
                    AdColony.sRewardListener.onReward(new AdColonyReward(rewarded));
                }
                mListener.onClosed(AdColonyInterstitial.this);
            }
        });
        return true;
    }
}
