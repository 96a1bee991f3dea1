package com.amazon.device.iap.model;

import java.util.List;

/**
 * Stand-in for Amazon's answer with the customer's receipts.
 */
public class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus mStatus;
    private final List<Receipt> mReceipts;
    private final UserData mUserData;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts, UserData userData) {
        mStatus = status;
        mReceipts = receipts;
        mUserData = userData;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }

    public UserData getUserData() {
        return mUserData;
    }

    public boolean hasMore() {
        // Always false; Amazon's may page receipts.
        return false;
    }
}
