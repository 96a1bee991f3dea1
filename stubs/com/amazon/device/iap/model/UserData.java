package com.amazon.device.iap.model;

/**
 * Stand-in for the Amazon customer of the app.
 */
public class UserData {
    private final String mUserId;
    private final String mMarketplace;

    public UserData(String userId, String marketplace) {
        mUserId = userId;
        mMarketplace = marketplace;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getMarketplace() {
        return mMarketplace;
    }

    @Override
    public String toString() {
        return "amazon-user-" + mUserId + "-" + mMarketplace;
    }
}
