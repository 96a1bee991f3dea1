package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon's product kinds.
 */
public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
