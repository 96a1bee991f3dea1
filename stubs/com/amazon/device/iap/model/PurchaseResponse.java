package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon's answer to a purchase.
 */
public class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }

    private final RequestStatus mStatus;
    private final Receipt mReceipt;
    private final UserData mUserData;
    private final String mRequestId = java.util.UUID.randomUUID().toString();

    public PurchaseResponse(RequestStatus status, Receipt receipt, UserData userData) {
        mStatus = status;
        mReceipt = receipt;
        mUserData = userData;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    /**
     * A random string; Amazon returns a RequestId.
     */
    public String getRequestId() {
        return mRequestId;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }

    public UserData getUserData() {
        return mUserData;
    }
}
