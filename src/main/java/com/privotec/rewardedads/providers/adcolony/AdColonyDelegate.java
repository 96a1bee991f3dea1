package com.privotec.rewardedads.providers.adcolony;

import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

/**
 * AdColony's reward reaches the game through this.
 */
public class AdColonyDelegate extends ProvidersDelegate implements AdColonyRewardListener {

    /**
     * Enabled from creation; every reward is reported under the provider name "adcolony".
     */
    public AdColonyDelegate(AdsProviderDelegate delegate) {
        mDelegate = delegate;
        mEnabled = true;
    }

    @Override
    public void onReward(AdColonyReward reward) {
        // A failed reward still reaches the game as adShouldNotReward, so it hears an outcome
        // either way.
        if (reward.success()) {
            mDelegate.adShouldReward("adcolony");
        } else {
            mDelegate.adShouldNotReward("adcolony");
        }
    }
}
