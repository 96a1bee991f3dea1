package com.adcolony.sdk;

/**
 * Stand-in for AdColony's app options: the consent it is given.
 */
public class AdColonyAppOptions {
    private String mConsentString;
    private boolean mGdprRequired;

    public AdColonyAppOptions setGDPRConsentString(String consent) {
        mConsentString = consent;
        return this;
    }

    public AdColonyAppOptions setGDPRRequired(boolean required) {
        mGdprRequired = required;
        return this;
    }
}
