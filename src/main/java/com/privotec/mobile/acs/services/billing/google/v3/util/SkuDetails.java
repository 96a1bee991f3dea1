package com.privotec.mobile.acs.services.billing.google.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it.
 */
public class SkuDetails {
    private final String mItemType;
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        mItemType = itemType;
        // productId is required. The other fields default to "" or 0.
        mSku = details.getString("productId");
        // Already formatted by the store for display.
        mPrice = details.optString("price");
        // In millionths of the currency unit: 1990000 is 1.99.
        mPriceAmountMicros = details.optLong("price_amount_micros");
        mPriceCurrencyCode = details.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
