package com.amazon.device.iap.model;

/**
 * Stand-in for how the app tells Amazon it delivered a purchase.
 */
public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
