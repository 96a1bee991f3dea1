package com.privotec.publishingsdk.CrossDevicePersistency;

/**
 * Receives key-level differences and updates between the drive and the local values.
 */
public interface GoogleDriveAgentDelegate {
    /**
     * The drive's values differ from the local ones in these keys.
     */
    void onDiffDetected(GoogleDriveAgent.Reason reason, String[] keysChanged);

    /**
     * These keys took new values.
     */
    void onUpdate(String[] keysChanged);
}
