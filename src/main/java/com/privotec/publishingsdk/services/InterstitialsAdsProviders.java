package com.privotec.publishingsdk.services;

/**
 * An interstitial ad network, built by class name with an (Activity, String adKey,
 * LocationInternalDelegate, JSONObject attributes) constructor.
 */
public interface InterstitialsAdsProviders {
    /**
     * Fetches an ad ahead of time for show to play.
     */
    boolean cacheAd();

    void show();

    void stopAds();

    String getName();
}
