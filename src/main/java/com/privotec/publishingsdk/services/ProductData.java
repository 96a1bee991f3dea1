/*
 * Holds one product's price and purchased state for InAppPurchase; the price is fixed at
 * construction, while the purchased flag can change later.
 */
package com.privotec.publishingsdk.services;

public class ProductData {
    private boolean mIsPurchased;
    private final String mPrice;

    public ProductData(String price, boolean isPurchased) {
        this.mPrice = price;
        this.mIsPurchased = isPurchased;
    }

    public boolean isPurchased() {
        return mIsPurchased;
    }

    public String getPrice() {
        return mPrice;
    }


    public void setIsPurchased(boolean isPurchased) {
        mIsPurchased = isPurchased;
    }
}
