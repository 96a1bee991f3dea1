package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The banners the game shows and hides. The "banners" section lists the providers in the order
 * they are asked ("bannersProviders": provider, adKey, attributes): AdMob directly, the others
 * through their AdsProviders classes. The first provider that loads a banner is shown when the game
 * asks; when one fails the next is asked, and after adDisplayTime seconds the list is asked again
 * from the top (with 0 and only AdMob, AdMob refreshes from its server). The banners sit in a
 * container over the game's view, with the blocking view behind them when configured. A provider's
 * first request goes through loadAd, later ones through requestNewAd. The game shows and hides
 * from its own thread; the views are reached on the UI thread only.
 */
public class BannersImpl implements BannersInternalDelegate, ConfigurationFetcherDelegate {
	private static final String TAG = BannersImpl.class.getSimpleName();
	private static final String CONFIG_PROVIDERS = "bannersProviders";
	/**
	 * Keys are lower case. configure lowercases the provider name, so matching ignores case.
	 */
	private static final Map<String, String> PROVIDER_CLASSES = new HashMap<String, String>();

	static {
		PROVIDER_CLASSES.put("applovin", "com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders");
		PROVIDER_CLASSES.put("inmobi", "com.privotec.publishingsdk.adsproviders.inmobi.InMobiAdsProviders");
		PROVIDER_CLASSES.put("millennial", "com.privotec.publishingsdk.adsproviders.millennial.MillennialAdsProviders");
		// "aolone" and "millennial" use the same class.
		PROVIDER_CLASSES.put("aolone", "com.privotec.publishingsdk.adsproviders.millennial.MillennialAdsProviders");
	}

	private final PublishingSDKAppInfo mAppInfo;
	private final String mOrientation;
	/**
	 * One element, shared with every service, so a change written here reaches them all at once.
	 */
	private final boolean[] mConnectivity;
	private final FrameLayout mContainer;
	private final BlockingView mBlockingView;
	private final BannersConfiguration mConfig;
	/**
	 * The refresh runs on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			requestFrom(0);
		}
	};
	private List<AdsService> mServices = new ArrayList<AdsService>();
	private final Set<AdsService> mLoaded = new HashSet<AdsService>();
	private int mCurrent;
	private AdsService mReady;
	private AdsService mShown;
	private boolean mShowRequested;

	/**
	 * Providers are built once the configuration is fetched, when consent is known.
	 */
	public BannersImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, String orientation) {
		mAppInfo = appInfo;
		mOrientation = orientation;
		Activity activity = appInfo.getActivity();
		mConnectivity = new boolean[] { Utils.isNetworkAvailable(activity) };
		mContainer = new FrameLayout(activity);
		activity.addContentView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mBlockingView = new BlockingView(activity, mContainer, orientation);
		mConfig = new BannersConfiguration(config, this);
	}

	/**
	 * False for a missing or empty list, and as soon as any entry is not an object or names
	 * another provider.
	 */
	public boolean onlyAdMobIsConfigured() {
		JSONArray providers = mConfig.getJSONArray(CONFIG_PROVIDERS);
		if (providers == null || providers.length() == 0) {
			return false;
		}
		for (int i = 0; i < providers.length(); i++) {
			JSONObject entry = providers.optJSONObject(i);
			if (entry == null || !"admob".equalsIgnoreCase(entry.optString("provider"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when a banner is on the screen.
	 */
	public boolean show() {
		// Remembered so that a banner ready later is shown by onBannerReady.
		mShowRequested = true;
		if (mReady != null) {
			display(mReady);
		}
		// False when nothing is ready yet or the display failed.
		return mShown != null;
	}

	public boolean isShown() {
		return mShown != null;
	}

	public void hide() {
		// Cleared so a banner ready later is not shown.
		mShowRequested = false;
		hideShown();
	}

	/**
	 * Hides the shown banner, cancels the refresh and forgets the ready banner before rebuilding,
	 * so nothing from the old services stays on screen.
	 */
	private void configure() {
		mBlockingView.configureView(mConfig);
		hideShown();
		mHandler.removeCallbacks(mRefresh);
		mReady = null;
		List<AdsService> services = new ArrayList<AdsService>();
		JSONArray providers = mConfig.getJSONArray(CONFIG_PROVIDERS);
		ConsentInstructor consent = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
		for (int i = 0; providers != null && i < providers.length(); i++) {
			JSONObject entry = providers.optJSONObject(i);
			String provider = entry != null ? entry.optString("provider", null) : null;
			// Entries with no provider, and providers consent blocks, are skipped. Consent is
			// asked on every configure.
			if (provider == null || consent.shouldBlock(provider)) {
				continue;
			}
			String adKey = entry.optString("adKey", "");
			AdsService service;
			if (provider.equalsIgnoreCase("admob")) {
				service = new AdMobAdsService(mConnectivity, adKey, provider, mOrientation, entry.optJSONObject("attributes"));
			} else if (PROVIDER_CLASSES.containsKey(provider.toLowerCase())) {
				service = new NativeAdsService(mConnectivity, PROVIDER_CLASSES.get(provider.toLowerCase()), adKey, provider, mOrientation);
			} else {
				Log.e(TAG, "unknown banners provider: " + provider);
				continue;
			}
			service.initialize(this, mConfig, mAppInfo, mBlockingView, mContainer);
			service.reloadConfiguration();
			services.add(service);
		}
		// The new list replaces the old one only once it is fully built.
		mServices = services;
		// Cleared so every new service's first request goes through loadAd.
		mLoaded.clear();
		requestFrom(0);
	}

	private void requestFrom(int index) {
		// mCurrent decides whose answers count in onBannerReady and onBannerFailed.
		mCurrent = index;
		if (index < mServices.size()) {
			AdsService service = mServices.get(index);
			if (mLoaded.contains(service)) {
				service.requestNewAd();
			} else if (service.loadAd()) {
				mLoaded.add(service);
			} else {
				// A service that can't load now is passed over at once, without waiting for an
				// answer.
				requestFrom(index + 1);
			}
		} else if (!mServices.isEmpty()) {
			Log.v(TAG, "no banners provider has a banner");
			scheduleRefresh();
		}
	}

	private void scheduleRefresh() {
		// Cleared first so only one refresh is ever pending.
		mHandler.removeCallbacks(mRefresh);
		// The default is 30, giving 30000 ms. Zero or less schedules nothing. The long multiply
		// keeps large values from overflowing.
		int seconds = mConfig.getInt("adDisplayTime", 30);
		if (seconds > 0) {
			mHandler.postDelayed(mRefresh, seconds * 1000L);
		}
	}

	private void display(AdsService service) {
		// Showing the service already shown does nothing. A different one replaces it.
		if (mShown != service) {
			hideShown();
		}
		if (mShown == null && showOnUiThread(service)) {
			mShown = service;
			// Logged only when a service newly comes on screen.
			service.logAnalytics("Ad Impression");
		}
	}

	private void hideShown() {
		if (mShown != null) {
			// AdMob hides through unityHide when called off the UI thread.
			if (mShown instanceof AdMobAdsService && !onUiThread()) {
				((AdMobAdsService) mShown).unityHide();
			} else {
				mShown.hide();
			}
			mShown = null;
		}
	}

	/**
	 * AdMob's service waits for its view on the UI thread; the others post their views there.
	 */
	private boolean showOnUiThread(AdsService service) {
		if (service instanceof AdMobAdsService && !onUiThread()) {
			return ((AdMobAdsService) service).unityShow();
		}
		return service.show();
	}

	private static boolean onUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	@Override
	public void onBannerReady(AdsService service) {
		// Answers from other services are ignored, including services dropped by a configure,
		// whose index is -1.
		if (mServices.indexOf(service) != mCurrent) {
			return;
		}
		mReady = service;
		if (mShowRequested) {
			display(service);
		}
		// Restarts the timer, so the list is asked again from the top adDisplayTime after each
		// ready banner.
		scheduleRefresh();
	}

	@Override
	public void onBannerFailed(AdsService service) {
		if (mServices.indexOf(service) != mCurrent) {
			return;
		}
		// The failing service is forgotten and hidden before the next one is asked.
		if (mReady == service) {
			mReady = null;
		}
		if (mShown == service) {
			hideShown();
		}
		requestFrom(mCurrent + 1);
	}

	@Override
	public void onConfigurationFetched(boolean success) {
		// success is ignored: the providers are rebuilt even after a failed fetch.
		configure();
	}

	@Override
	public void onConnectivityChanged() {
		boolean wasConnected = mConnectivity[0];
		mConnectivity[0] = Utils.isNetworkAvailable(mAppInfo.getActivity());
		// Asks again only on reconnecting, and only when no banner is ready.
		if (!wasConnected && mConnectivity[0] && mReady == null && !mServices.isEmpty()) {
			requestFrom(0);
		}
	}
}
