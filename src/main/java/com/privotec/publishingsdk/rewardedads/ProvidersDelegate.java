package com.privotec.publishingsdk.rewardedads;

/**
 * A provider's listener, which hands its events to the shared AdsProviderDelegate while the
 * provider is enabled.
 */
public abstract class ProvidersDelegate {
    public AdsProviderDelegate mDelegate;
    /**
     * Starts false, as Java defaults it, until set.
     */
    public boolean mEnabled;
}
