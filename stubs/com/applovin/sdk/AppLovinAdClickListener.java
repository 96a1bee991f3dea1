package com.applovin.sdk;

/**
 * Stand-in for how AppLovin reports a click on an ad.
 */
public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
