package com.privotec.publishingsdk.banners;

/**
 * House-promotion banners, whose own module is not in this app.
 */
public abstract class HouseAdsService extends AdsService {
}
