/*
 * Keeps an in-memory catalogue of products keyed by id, each with a price and a purchased flag.
 * Adding a product notifies the promotion page. Lookups for a null or unknown id log an error and
 * return a default: false or null.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;

import java.util.HashMap;
import java.util.Map;

public class InAppPurchase {

    private static final String TAG = InAppPurchase.class.getSimpleName();

    private final Map<String, ProductData> mProductMap = new HashMap<>();

    /**
     * Reports to the analytics a successful In - App purchase!
     *
     * @param success - true if the transaction was successful
     */
    public void purchaseCampaignCompleteTransaction(boolean success) {
    }

    /**
     * Re-adding an existing id replaces its price and purchased state before the promotion page is
     * told of the update.
     */
    public void addProduct(String productId, String price, boolean isPurchased) {
        mProductMap.put(productId, new ProductData(price, isPurchased));
        InAppPurchaseUpdatedInternal promotionPage = ServiceManager.instance().getPromotionPage();
        promotionPage.inAppPurchaseUpdated();
    }

    public void itemPurchased(String itemId) {
        if (itemId != null && mProductMap.keySet().contains(itemId)) {
            mProductMap.get(itemId).setIsPurchased(true);
        } else {
            Log.e(TAG, "itemPurchased: did not find item - " + itemId);
        }
    }

    /**
     * True only for a known id whose product is not yet purchased; an unknown id counts as
     * unavailable.
     */
    public boolean isItemAvailable(String itemId) {
        boolean available = false;
        if (itemId != null && mProductMap.keySet().contains(itemId)) {
            available = !mProductMap.get(itemId).isPurchased();
        } else {
            Log.e(TAG, "isItemAvailable: did not find item - " + itemId);
        }
        return available;
    }

    /**
     * Returns the price string as registered, or null for a null or unknown id.
     */
    public String getPrice(String itemId) {
        String price = null;
        if (itemId != null && mProductMap.keySet().contains(itemId)) {
            price = mProductMap.get(itemId).getPrice();
        } else {
            Log.e(TAG, "getPrice: did not find item - " + itemId);
        }
        return price;
    }
}
