package com.privotec.publishingsdk.services;

public interface CrossDevicePersistencyInternal {
    /**
     * The game's answer to a store change: "LOCAL", "REMOTE", or "INTERNAL_PSDK" for the SDK's own
     * dialog.
     */
    void onStoreChangeResponse(String resolution);

    /**
     * The signed-in account comes as Object; values stay on the device until this call, then sync.
     */
    void onSignedInToGooglePlayServices(Object googleSignInAccount);
}
