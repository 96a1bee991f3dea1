package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

/**
 * What a source of ads reports about its locations; the caller is the reporting source.
 */
public interface LocationInternalDelegate {
    /**
     * Pass the reporting source itself as caller; LocationMgrImpl ignores a load from anything
     * that does not serve the location.
     */
    void onLocationLoaded(String location, Object caller);

    void onLocationFailed(String location, PublishingSDKErrors error, Object caller);

    void onShown(String location, Object caller);

    void onShowFailed(String location, Object caller);

    void onClosed(String location, Object caller);

    void onClicked(String location, Object caller);
}
