package com.privotec.publishingsdk.services;

public interface AppsFlyer {
    /**
     * Price and currency are passed as strings, not as parsed amounts.
     */
    void reportPurchase(String price, String currency);
}
