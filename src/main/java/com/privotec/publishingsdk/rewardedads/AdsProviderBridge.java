package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

/**
 * A rewarded-ads network, built by class name with a no-argument constructor.
 */
public interface AdsProviderBridge {
    /**
     * keys is the whole "rewardedAds" section, which holds every provider's credentials.
     */
    void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity);

    boolean isAdReady();

    boolean showAd();

    void onResume(AppLifeCycleResumeState resumeState);

    void onPaused();

    String getName();

    /**
     * Called with the provider's new enabled state and its configured name.
     */
    void update(boolean enabled, String name);
}
