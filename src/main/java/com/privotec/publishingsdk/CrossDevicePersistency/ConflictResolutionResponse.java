package com.privotec.publishingsdk.CrossDevicePersistency;

/**
 * The two sides a conflict can be settled for: this device's values or the drive's.
 */
public enum ConflictResolutionResponse {
    LOCAL,
    REMOTE
}
