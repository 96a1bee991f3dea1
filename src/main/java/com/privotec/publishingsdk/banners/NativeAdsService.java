package com.privotec.publishingsdk.banners;

import android.util.Log;
import android.view.View;

import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

/**
 * A banner network other than AdMob: its AdsProviders class is built by name, and its answers
 * reach the banners service.
 */
public class NativeAdsService extends AdsService implements AdsProvidersDelegate {
	private final String mProviderClassName;
	private final String mOrientation;
	private AdsProviders mProvider;
	private View mAdView;

	public NativeAdsService(boolean[] connectivity, String providerClassName, String adKey, String nameForAnalytics, String orientation) {
		// Shared with the banners service, and read at each loadAd.
		mConnectivity = connectivity;
		mProviderClassName = providerClassName;
		mAdkey = adKey;
		// TAG is the provider's name, so logs and analytics carry it.
		TAG = nameForAnalytics;
		mOrientation = orientation;
	}

	@Override
	public void reloadConfiguration() {
		// The provider is built once; later reloads keep it. If creation throws, mProvider stays
		// null and loadAd returns false.
		if (mProvider == null) {
			try {
				mProvider = createAdsProvider(mProviderClassName, mAppInfo.getActivity(), mAdkey, mOrientation);
			} catch (RuntimeException e) {
				Log.e(TAG, "failed to create " + mProviderClassName + ": " + e.getMessage());
			}
			if (mProvider != null) {
				mAdView = mProvider.createAdView(this);
			}
		}
	}

	@Override
	public boolean loadAd() {
		// Returning false lets the banners service move to the next provider without waiting.
		if (mProvider == null || !mConnectivity[0]) {
			return false;
		}
		requestNewAd();
		return true;
	}

	@Override
	public void requestNewAd() {
		// Failure is reported at once, so the next provider is asked.
		if (mProvider == null) {
			mDelegate.onBannerFailed(this);
			return;
		}
		logAnalytics("Ad Request");
		// Not ready again until requestCompleted.
		mAdReady = false;
		mProvider.requestAd();
	}

	@Override
	public boolean show() {
		if (!mShown && mAdView != null) {
			// Adds the view only once, however often show is called.
			mShown = addAdViewToLayout(mAdView, mProvider.getWidth(), mProvider.getHeight());
		}
		return mShown;
	}

	/**
	 * The views are removed on the UI thread, as show adds them there.
	 */
	@Override
	public void hide() {
		// Cleared at once, before the views leave on the UI thread.
		mShown = false;
		if (mAdContainerLayout == null || mAdView == null) {
			return;
		}
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdContainerLayout.removeView(mAdView);
				// The blocking view is removed only when it sits in this container.
				if (mBlockingView.getParent() == mAdContainerLayout) {
					mAdContainerLayout.removeView(mBlockingView);
				}
			}
		});
	}

	@Override
	public void requestCompleted() {
		logAnalytics("Ad Received");
		mAdReady = true;
		mDelegate.onBannerReady(this);
	}

	@Override
	public void requestFailed() {
		mAdReady = false;
		mDelegate.onBannerFailed(this);
	}

	@Override
	public void bannerTapped() {
		logAnalytics("Ad Click");
	}
}
