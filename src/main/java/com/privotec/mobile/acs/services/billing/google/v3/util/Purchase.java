package com.privotec.mobile.acs.services.billing.google.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it.
 */
public class Purchase {
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED
    }

    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;
    private final long mPurchaseTime;
    private final int mPurchaseState;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        mItemType = itemType;
        // Kept exactly as received, because the signature covers these bytes.
        mOriginalJson = json;
        mSignature = signature;
        // productId is required and throws JSONException when missing. The other fields default to
        // "" or 0.
        mSku = purchase.getString("productId");
        mToken = purchase.optString("purchaseToken");
        mPurchaseTime = purchase.optLong("purchaseTime");
        // A missing purchaseState reads as 0, which is PURCHASED.
        mPurchaseState = purchase.optInt("purchaseState");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public PurchaseState getPurchaseState() {
        // Maps the store's state by ordinal: 0 is PURCHASED, 1 CANCELED, 2 REFUNDED. Any other
        // value, such as 5, reads as CANCELED. Reordering the enum changes this mapping.
        return mPurchaseState >= 0 && mPurchaseState < PurchaseState.values().length ? PurchaseState.values()[mPurchaseState] : PurchaseState.CANCELED;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
