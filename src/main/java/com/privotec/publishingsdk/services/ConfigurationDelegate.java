package com.privotec.publishingsdk.services;

/**
 * Told when the configuration has loaded and its values can be read.
 */
public interface ConfigurationDelegate {
    void onConfigurationLoaded();
}
