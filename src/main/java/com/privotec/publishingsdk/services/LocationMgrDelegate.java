package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface LocationMgrDelegate {
    /**
     * attributes carries the LocationMgr flag bits, such as READY and VIDEO, for this location.
     */
    void onLocationLoaded(String location, long attributes);

    void onLocationFailed(String location, PublishingSDKErrors error);

    void onShown(String location, long attributes);

    void onShowFailed(String location, long attributes);

    void onClosed(String location, long attributes);

    void onConfigurationLoaded();
}
