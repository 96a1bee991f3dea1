package com.amazon.device.iap.model;

/**
 * Stand-in for a product as Amazon lists it; the price is text such as "$0.99".
 */
public class Product {
    private final String mSku;
    private final ProductType mType;
    private final String mPrice;
    private final String mTitle;

    public Product(String sku, ProductType type, String price, String title) {
        mSku = sku;
        mType = type;
        mPrice = price;
        mTitle = title;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        // Gives the title, not Amazon's separate description.
        return mTitle;
    }
}
