package com.adcolony.sdk;

/**
 * Stand-in for how AdColony tells the app of a reward.
 */
public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
