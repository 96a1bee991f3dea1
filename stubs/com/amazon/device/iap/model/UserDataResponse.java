package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon's answer with the customer.
 */
public class UserDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus mStatus;
    private final UserData mUserData;

    public UserDataResponse(RequestStatus status, UserData userData) {
        mStatus = status;
        mUserData = userData;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public UserData getUserData() {
        return mUserData;
    }
}
