package com.privotec.mobile.acs.services.billing.google.v3.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the listed products, by store id.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    public List<Purchase> getAllPurchases() {
        // A copy, so changes to the list leave the inventory as it was.
        return new ArrayList<Purchase>(mPurchases.values());
    }

    public void addPurchase(Purchase purchase) {
        // One purchase per store id: a later purchase of the same id replaces the earlier one,
        // whatever its item type.
        mPurchases.put(purchase.getSku(), purchase);
    }

    /**
     * Package-private, so only this package adds listed products.
     */
    void addSkuDetails(SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }
}
