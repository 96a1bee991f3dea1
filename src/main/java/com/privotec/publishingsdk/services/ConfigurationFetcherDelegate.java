package com.privotec.publishingsdk.services;

public interface ConfigurationFetcherDelegate {
    /**
     * Called after each fetch of the remote configuration; on failure the local values stand.
     */
    void onConfigurationFetched(boolean success);

    /**
     * Told when network connectivity changes, apart from any fetch result.
     */
    void onConnectivityChanged();
}
