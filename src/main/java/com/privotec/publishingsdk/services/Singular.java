package com.privotec.publishingsdk.services;

/**
 * Attribution through Singular, when its module is in the app; this app has none.
 */
public interface Singular {
    /**
     * Same shape as AppsFlyer.reportPurchase: price and currency travel as strings.
     */
    void reportPurchase(String price, String currency);
}
