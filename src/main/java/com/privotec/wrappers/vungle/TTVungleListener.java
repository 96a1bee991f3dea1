package com.privotec.wrappers.vungle;

/**
 * What VungleWrapper tells its listeners, per placement.
 */
public interface TTVungleListener {
    /**
     * onSuccess and onError answer the SDK start; the other callbacks carry the placement they
     * concern.
     */
    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementReferenceId);

    void onAdLoad(String placementReferenceId);

    /**
     * Load errors and play errors arrive apart: onLoadedError here, onShownError for a failed
     * play.
     */
    void onLoadedError(String placementReferenceId, Throwable throwable);

    void onAdStart(String placementReferenceId);

    void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onShownError(String placementReferenceId, Throwable throwable);
}
