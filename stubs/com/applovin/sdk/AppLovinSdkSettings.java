package com.applovin.sdk;

/**
 * Stand-in for AppLovin's SDK settings.
 */
public class AppLovinSdkSettings {
    private boolean mVerboseLogging;
    private long mBannerAdRefreshSeconds;

    /**
     * Kept but never read in this stub, unlike AppLovin, which turns on verbose logs.
     */
    public void setVerboseLogging(boolean verbose) {
        mVerboseLogging = verbose;
    }

    public void setBannerAdRefreshSeconds(long seconds) {
        mBannerAdRefreshSeconds = seconds;
    }
}
