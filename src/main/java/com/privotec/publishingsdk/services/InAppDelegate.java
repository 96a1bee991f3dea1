package com.privotec.publishingsdk.services;

/**
 * The game's store, as the promotion page asks it: what is for sale, at what price, and the
 * purchase itself.
 */
public interface InAppDelegate {
    String getSceneName();

    int getCurrencyBalance(String currencyId);

    boolean isReadyForSale(String productId);

    /**
     * The three-argument forms sell an item for an amount of in-game currency rather than a store
     * product.
     */
    boolean isReadyForSale(String itemId, int amount, String currencyId);

    String getPriceString(String productId);

    void purchase(String productId);

    void purchase(String itemId, int amount, String currencyId);
}
