package com.millennialmedia;

/**
 * Stand-in for what the app tells Millennial Media of itself.
 */
public class AppInfo {
    private boolean mCoppa;
    private String mSiteId;

    public AppInfo setCoppa(boolean coppa) {
        mCoppa = coppa;
        return this;
    }

    public AppInfo setSiteId(String siteId) {
        mSiteId = siteId;
        return this;
    }
}
