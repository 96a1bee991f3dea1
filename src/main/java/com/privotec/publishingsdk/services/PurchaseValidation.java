package com.privotec.publishingsdk.services;

/**
 * Validation is asynchronous: the answer reaches the delegate, never a return value.
 */
public interface PurchaseValidation {
    /**
     * Checks the purchase with the receipt-validation server and reports it; the delegate hears
     * whether it is valid.
     */
    void validateReceiptAndReport(PurchaseValidationDelegate delegate, String purchaseToken, String price, String currency,
                                  String productId);
}
