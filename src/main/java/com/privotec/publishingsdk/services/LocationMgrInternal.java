/*
 * Extends LocationMgr with hooks for the SDK becoming ready or not ready, promotion-page web view
 * callbacks for closing and for passing a JSON response, and a location check that disregards SDK
 * readiness.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

public interface LocationMgrInternal extends LocationMgr {
    void onPsdkReady();
    void onPsdkNotReady();

    void promotionPageCloseWebView();
    void promotionPageWebViewParseResponse(String jsonStr);
    @SuppressWarnings("unused")
    LocationInternalDelegate promotionPageGetInternalDelegate();


    long isLocationReadyIgnorePsdkReadyness(String locationID);
}
