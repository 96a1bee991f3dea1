package com.privotec.publishingsdk.monetization.chartboost;

/**
 * What TTChartboost hands on from Chartboost; the error is the ordinal of Chartboost's impression
 * error.
 */
public interface TTChartboostDelegate {
	void didInitialize();

	void didCacheInterstitial(String location);

	void didFailToLoadInterstitial(String location, int error);

	void didDismissInterstitial(String location);

	void didCloseInterstitial(String location);

	void didClickInterstitial(String location);

	void didDisplayInterstitial(String location);
}
