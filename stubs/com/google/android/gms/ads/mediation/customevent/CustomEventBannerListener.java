package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

/**
 * Stand-in for how a banner custom event answers AdMob.
 */
public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();

    void onAdLeftApplication();
}
