package com.privotec.publishingsdk.services;

import android.view.View;

/**
 * A banner ad network, built by class name with an (Activity, String adKey, String orientation)
 * constructor; sizes are in dp.
 */
public interface AdsProviders {
    /**
     * The view to place in the layout; the delegate passed here hears how requests end and of
     * taps.
     */
    View createAdView(AdsProvidersDelegate delegate);

    void requestAd();

    void setAdKey(String adKey);

    int getWidth();

    int getHeight();
}
