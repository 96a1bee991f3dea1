package com.adcolony.sdk;

/**
 * Stand-in for AdColony's reward: whether the view earned it.
 */
public class AdColonyReward {
    private final boolean mSuccess;

    AdColonyReward(boolean success) {
        mSuccess = success;
    }

    public boolean success() {
        return mSuccess;
    }
}
