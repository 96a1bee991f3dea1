package com.privotec.publishingsdk.services;

public interface PurchaseValidationDelegate {
    /**
     * valid is a boxed Boolean, so implementers should allow for null.
     */
    void validationResponse(String price, String currency, String productId, Boolean valid);
}
