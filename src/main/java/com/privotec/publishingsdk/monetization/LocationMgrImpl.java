package com.privotec.publishingsdk.monetization;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;
import com.privotec.publishingsdk.monetization.interstitials.InterstitialsImpl;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPage;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.InAppDelegate;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.publishingsdk.services.WebViewDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves the game's locations from its sources. The "locationMgr" section's "locations" names, for
 * each location,
 * the sources that serve it in the order they are asked ("interstitial", "chartboost",
 * "promotionPage", "none");
 * the first source with an ad ready answers. Until the SDK is ready (the audience is known) a
 * location is not ready and nothing is reported to the game.
 */
public class LocationMgrImpl implements LocationMgrInternal, LocationInternalDelegate, ConfigurationFetcherDelegate {
	private static final String TAG = LocationMgrImpl.class.getSimpleName();

	/**
	 * Insertion order is kept, so sources are named and handed locations as interstitial,
	 * chartboost, promotionPage, none.
	 */
	private final Map<String, Source> mSources = new LinkedHashMap<String, Source>();
	private final LocationMgrDelegate mDelegate;
	private final ConfigurationFetcherHelper mConfig;
	/**
	 * Replaced as a whole by configureLocations, never edited in place.
	 */
	private Map<String, List<String>> mLocations = new LinkedHashMap<String, List<String>>();
	private boolean mPsdkReady;
	private Source mShowing;
	private final PromotionPage mPromotionPage;

	public LocationMgrImpl(PublishingSDKAppInfo appInfo, Map<String, Object> locationMgr, Map<String, Object> interstitial,
			Map<String, Object> chartboost, Map<String, Object> promotionPage, AppLifeCycleMgr appLifeCycleMgr, LocationMgrDelegate delegate,
			InAppDelegate inAppDelegate, WebViewDelegate webViewDelegate) throws Exception {
		mDelegate = delegate;
		mSources.put("interstitial", new InterstitialsImpl(appInfo, interstitial, appLifeCycleMgr, Locale.getDefault().getLanguage(), this));
		// Built by reflection with setAccessible, so the constructor need not be public. Changing
		// its parameters breaks at run time, not at compile time.
		Constructor<ChartboostImpl> chartboostImpl = ChartboostImpl.class.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class,
				LocationInternalDelegate.class);
		chartboostImpl.setAccessible(true);
		mSources.put("chartboost", chartboostImpl.newInstance(appInfo, chartboost, this));
		mPromotionPage = new PromotionPage(appInfo, promotionPage, this, inAppDelegate, webViewDelegate);
		mSources.put("promotionPage", mPromotionPage);
		// "none" is registered like any other source, so the configuration may name it.
		mSources.put("none", new None(appInfo));
		// Names must be set before configureLocations, since serves() matches a caller by its
		// name.
		for (Map.Entry<String, Source> source : mSources.entrySet()) {
			source.getValue().setName(source.getKey());
		}
		mConfig = new ConfigurationFetcherHelper(locationMgr, "locationMgr", this);
		// Runs once with the configuration passed in and again after every fetch.
		configureLocations();
	}

	/**
	 * Hands each source the locations it serves.
	 */
	private void configureLocations() {
		Map<String, List<String>> locations = new LinkedHashMap<String, List<String>>();
		Map<String, Set<String>> bySource = new LinkedHashMap<String, Set<String>>();
		for (String source : mSources.keySet()) {
			// Every source gets an entry, even an empty set, so each one finds its own key in
			// setLocations.
			bySource.put(source, new HashSet<String>());
		}
		JSONObject configured = mConfig.getJSONObject("locations");
		// A missing "locations" section gives no locations at all.
		for (Iterator<String> names = configured != null ? configured.keys() : new ArrayList<String>().iterator(); names.hasNext();) {
			String location = names.next();
			JSONArray sources = configured.optJSONArray(location);
			List<String> order = new ArrayList<String>();
			// An entry that is not an array gives an empty order: the location is known but never
			// ready.
			for (int i = 0; sources != null && i < sources.length(); i++) {
				String source = sources.optString(i);
				// Unknown sources are dropped and logged, and the rest keep their order. A source
				// named twice is kept twice; only its first place matters.
				if (bySource.containsKey(source)) {
					order.add(source);
					bySource.get(source).add(location);
				} else {
					Log.e(TAG, "location " + location + " names an unknown source: " + source);
				}
			}
			locations.put(location, order);
		}
		mLocations = locations;
		for (Map.Entry<String, Source> source : mSources.entrySet()) {
			// Every source gets the whole map and picks its own entry by name.
			source.getValue().setLocations(bySource);
		}
	}

	private Source readySource(String location) {
		List<String> order = mLocations.get(location);
		for (int i = 0; order != null && i < order.size(); i++) {
			// Never null, because an order holds only keys of mSources.
			Source source = mSources.get(order.get(i));
			if (source.isLocationReady(location)) {
				return source;
			}
		}
		return null;
	}

	private static long attributes(Source source, String location) {
		// Bit flags, where 0 means not ready; a ready video gives READY | VIDEO.
		return source == null ? 0 : LOCATION_ATTRIBUTE_READY | (source.isVideo(location) ? LOCATION_ATTRIBUTE_VIDEO : 0);
	}

	private boolean serves(Object caller, String location) {
		List<String> order = mLocations.get(location);
		// Accepted from any source in the location's order, not only the one that would answer
		// first.
		return caller instanceof Source && order != null && order.contains(((Source) caller).getName());
	}

	@Override
	public long isLocationReady(String location) {
		// Always 0 until onPsdkReady.
		return mPsdkReady ? isLocationReadyIgnorePsdkReadyness(location) : 0;
	}

	@Override
	public long isLocationReadyIgnorePsdkReadyness(String location) {
		return attributes(readySource(location), location);
	}

	@Override
	public boolean show(String location) {
		// Every failure, SDK not ready included, is told to the game with attributes 0 and returns
		// false.
		Source source = mPsdkReady ? readySource(location) : null;
		if (source == null || !source.show(location)) {
			mDelegate.onShowFailed(location, 0);
			return false;
		}
		// Remembered so close() can reach it; the onShowFailed and onClosed callbacks clear it.
		mShowing = source;
		// Counted only once the source has accepted the show.
		source.incrementTotalNumOfAppearancesInSession(location);
		return true;
	}

	@Override
	public boolean close() {
		// False when nothing is showing.
		return mShowing != null && mShowing.close();
	}

	@Override
	public void onPsdkReady() {
		// Loads before this point were not told to the game, so each location that is ready now is
		// announced here.
		mPsdkReady = true;
		for (String location : mLocations.keySet()) {
			long attributes = isLocationReadyIgnorePsdkReadyness(location);
			if (attributes != 0) {
				mDelegate.onLocationLoaded(location, attributes);
			}
		}
	}

	@Override
	public void onPsdkNotReady() {
		// From now on loads go untold and isLocationReady returns 0.
		mPsdkReady = false;
	}

	public PromotionPage getPromotionPage() {
		return mPromotionPage;
	}

	@Override
	public void promotionPageCloseWebView() {
		mPromotionPage.closeWebView();
	}

	@Override
	public void promotionPageWebViewParseResponse(String jsonStr) {
		mPromotionPage.parseResponse(jsonStr);
	}

	@Override
	public LocationInternalDelegate promotionPageGetInternalDelegate() {
		return this;
	}

	@Override
	public void onLocationLoaded(String location, Object caller) {
		if (mPsdkReady && serves(caller, location)) {
			// Attributes come from whichever source answers first, which need not be the caller.
			mDelegate.onLocationLoaded(location, isLocationReadyIgnorePsdkReadyness(location));
		}
	}

	/**
	 * Told to the game only when no other source of the location has an ad ready.
	 */
	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
		// Not told for an unconfigured location, or while any source of it still has an ad.
		if (mPsdkReady && mLocations.containsKey(location) && readySource(location) == null) {
			mDelegate.onLocationFailed(location, error);
		}
	}

	@Override
	public void onShown(String location, Object caller) {
		// Uses the caller's attributes, since that is the ad on screen. A caller that is not a
		// Source gives 0.
		mDelegate.onShown(location, attributes(caller instanceof Source ? (Source) caller : null, location));
	}

	@Override
	public void onShowFailed(String location, Object caller) {
		// Cleared so a later close() returns false.
		mShowing = null;
		mDelegate.onShowFailed(location, 0);
	}

	@Override
	public void onClosed(String location, Object caller) {
		mShowing = null;
		mDelegate.onClosed(location, attributes(caller instanceof Source ? (Source) caller : null, location));
	}

	@Override
	public void onClicked(String location, Object caller) {
	}

	@Override
	public void onConfigurationFetched(boolean success) {
		// Runs after every fetch, failed ones too, before the game hears the configuration is
		// loaded.
		configureLocations();
		mDelegate.onConfigurationLoaded();
	}

	@Override
	public void onConnectivityChanged() {
	}
}
