package com.privotec.publishingsdk.services;

/**
 * What the game hears of rewarded ads.
 */
public interface RewardedAdsDelegate {
    void adIsReady();

    void adIsNotReady();

    void adWillShow();

    void adDidClose();

    /**
     * adShouldReward and adShouldNotReward are the two outcomes of a reward check.
     */
    void adShouldReward();

    void adShouldNotReward();
}
