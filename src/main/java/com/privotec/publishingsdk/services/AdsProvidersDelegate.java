package com.privotec.publishingsdk.services;

/**
 * What a banner network reports back for each ad request and tap.
 */
public interface AdsProvidersDelegate {
    void requestCompleted();

    void requestFailed();

    void bannerTapped();
}
