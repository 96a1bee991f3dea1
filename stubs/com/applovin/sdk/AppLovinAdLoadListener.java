package com.applovin.sdk;

/**
 * Stand-in for how AppLovin answers an ad request.
 */
public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
