package com.google.android.gms.ads.mediation.customevent;

/**
 * Stand-in for how an interstitial custom event answers AdMob.
 */
public interface CustomEventInterstitialListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();

    void onAdLeftApplication();
}
