/*
 * Base class for an ad provider bridge. update copies the enable flag into mProviderDelegate when
 * the flag changes. If the subclass's internalIsAdReady reports an ad, it also tells
 * mProviderDelegate.mDelegate whether the ad is ready.
 */
package com.privotec.publishingsdk.rewardedads;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public abstract class AdsProviderBridgeImpl implements AdsProviderBridge {
    protected ProvidersDelegate mProviderDelegate;
    public boolean mEnabled = false;
    public String mName;

    @Override
    public void update(boolean enabled, String name) {
        // Only a real change does anything, so repeated calls with the same flag send no duplicate
        // readiness callbacks.
        if (enabled && !mEnabled) {
            //update provider
            mProviderDelegate.mEnabled = true;
            if (internalIsAdReady()) {
                mProviderDelegate.mDelegate.adIsReady(name);
            }
            mEnabled = true;
        }
        else if (!enabled && mEnabled) {
            if (internalIsAdReady()) {
                mProviderDelegate.mDelegate.adIsNotReady(name);
            }
            mEnabled = false;
            //update provider
            mProviderDelegate.mEnabled = false;
        }

    }

    public  abstract boolean internalIsAdReady();

    public abstract boolean validateCredentials(ConfigurationFetcherHelper configHelper);
}
