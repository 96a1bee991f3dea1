package com.privotec.publishingsdk.services;

public interface CrossDevicePersistencyDelegate {
    /**
     * Another device changed these keys; the game answers through onStoreChangeResponse with the
     * side to keep.
     */
    void onStoreChangeReasonKey(String[] keys, long reason);

    void onUpdate(String[] keys);
}
