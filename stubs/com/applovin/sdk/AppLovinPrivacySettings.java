package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for AppLovin's privacy settings: it keeps the consent and age restriction it is told.
 */
public class AppLovinPrivacySettings {
    private static boolean sHasUserConsent;
    private static boolean sAgeRestrictedUser;

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        sHasUserConsent = hasUserConsent;
    }

    public static void setIsAgeRestrictedUser(boolean ageRestricted, Context context) {
        sAgeRestrictedUser = ageRestricted;
    }

    public static boolean hasUserConsent(Context context) {
        return sHasUserConsent;
    }

    public static boolean isAgeRestrictedUser(Context context) {
        return sAgeRestrictedUser;
    }
}
