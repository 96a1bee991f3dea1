package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' reward.
 */
public interface RewardItem {
    String getType();

    int getAmount();
}
