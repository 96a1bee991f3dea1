package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Amazon's answer with the products asked for.
 */
public class ProductDataResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus mStatus;
    private final Map<String, Product> mProducts;
    private final Set<String> mUnavailable;

    public ProductDataResponse(RequestStatus status, Map<String, Product> products, Set<String> unavailable) {
        mStatus = status;
        mProducts = products;
        mUnavailable = unavailable;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public Map<String, Product> getProductData() {
        return mProducts;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailable;
    }
}
