package com.privotec.publishingsdk.banners;

/**
 * How a service reports that its requested banner loaded or failed.
 */
public interface BannersInternalDelegate {
	void onBannerReady(AdsService service);

	void onBannerFailed(AdsService service);
}
