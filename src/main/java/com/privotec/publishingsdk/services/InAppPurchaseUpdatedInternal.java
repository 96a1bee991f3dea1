package com.privotec.publishingsdk.services;

/**
 * Internal hook told when the game's product list changes.
 */
public interface InAppPurchaseUpdatedInternal {
    /**
     * The game's products changed.
     */
    void inAppPurchaseUpdated();
}
