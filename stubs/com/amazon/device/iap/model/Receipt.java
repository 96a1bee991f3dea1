package com.amazon.device.iap.model;

import java.util.Date;

/**
 * Stand-in for Amazon's receipt of a purchase; a cancelled one has a cancel date.
 */
public class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mType;
    private final Date mPurchaseDate;
    private final Date mCancelDate;

    public Receipt(String receiptId, String sku, ProductType type, Date purchaseDate, Date cancelDate) {
        mReceiptId = receiptId;
        mSku = sku;
        mType = type;
        mPurchaseDate = purchaseDate;
        mCancelDate = cancelDate;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mType;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    public Date getCancelDate() {
        return mCancelDate;
    }

    public boolean isCanceled() {
        return mCancelDate != null;
    }
}
