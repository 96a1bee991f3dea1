/*
 * Lower-case provider keys. ConsentInstructor registers its consent table under these and
 * lower-cases incoming names before lookup, so a key containing upper-case letters would never
 * match.
 */
package com.privotec.publishingsdk.services;

public class PSDKConstants {
    public class Providers {

        public static final String ADCOLONY = "adcolony";
        public static final String VUNGLE = "vungle";
        public static final String AOL_ONE = "aolone";
        public static final String MOPUB_RV = "mopub-rv";
        public static final String MOPUB = "mopub";
        public static final String ADMOB = "admob";
        public static final String ADMOB_RV = "admob-rv";
        public static final String APPLOVIN = "applovin";
        public static final String APPLOVIN_RV = "applovin-rv";
        public static final String IRON_SOURCE = "ironsource";
        public static final String MILLENNIAL = "millennial";
        public static final String UNITYADS = "unity-ads";
        public static final String INMOBI = "inmobi";

    }
}
