package com.privotec.publishingsdk.monetization.promotionpage;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.privotec.publishingsdk.core.AppLauncher;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.InAppDelegate;
import com.privotec.publishingsdk.services.InAppPurchaseInternal;
import com.privotec.publishingsdk.services.InAppPurchaseUpdatedInternal;
import com.privotec.publishingsdk.services.LocationMgrInternal;
import com.privotec.publishingsdk.services.WebViewDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

/**
 * The promotion page: the ad units of the "promotionPage" section ("adUnits"), their creatives
 * downloaded and unzipped, shown in a web view over the game at the locations the location manager
 * hands it. Each showing counts an impression of its units and pings "impressionUrl"; the page's
 * answers come back through the location manager: a click opens the promoted app or store page, or
 * buys the promoted product, and closes the page.
 */
public class PromotionPage extends Source implements InAppPurchaseUpdatedInternal, ConfigurationFetcherDelegate {
	private static final String TAG = PromotionPage.class.getSimpleName();
	private static final String PAGE_ASSET = "promotionPage/index.html";
	/**
	 * Marker in the page asset that render() replaces with the JSON data.
	 */
	private static final String PAGE_DATA = "/*PSDK_DATA*/";

	private final PublishingSDKAppInfo mAppInfo;
	private final LocationInternalDelegate mDelegate;
	private final InAppDelegate mInAppDelegate;
	private final WebViewDelegate mWebViewDelegate;
	private final AdUnitMgr mAdUnitMgr;
	private final ConfigurationFetcherHelper mConfig;
	private Set<String> mLocations = new HashSet<String>();
	private List<AdUnit> mAdUnits = new ArrayList<AdUnit>();
	private WebView mWebView;
	private String mShownLocation;
	private String mImpressionId;

	public PromotionPage(PublishingSDKAppInfo appInfo, Map<String, Object> config, LocationInternalDelegate delegate,
			InAppDelegate inAppDelegate, WebViewDelegate webViewDelegate) {
		super(appInfo);
		mAppInfo = appInfo;
		mDelegate = delegate;
		mInAppDelegate = inAppDelegate;
		mWebViewDelegate = webViewDelegate;
		mAdUnitMgr = new AdUnitMgr(appInfo, inAppDelegate);
		mConfig = new ConfigurationFetcherHelper(config, "promotionPage", this);
	}

	@Override
	public void setLocations(Map<String, Set<String>> locations) {
		// Keeps the previous set when the map has no "promotionPage" key. LocationMgrImpl always
		// puts one, possibly empty.
		if (locations.get("promotionPage") != null) {
			mLocations = locations.get("promotionPage");
		}
	}

	@Override
	public Set<String> getLocations() {
		return mLocations;
	}

	@Override
	public void clearLocations() {
		// Clears in place the very set handed in by setLocations.
		mLocations.clear();
	}

	/**
	 * Parses the ad units and downloads their creatives in the background, then tells each location
	 * whether it has something to show.
	 */
	@Override
	public void onConfigurationFetched(boolean success) {
		final List<AdUnit> adUnits = new ArrayList<AdUnit>();
		JSONArray configured = mConfig.getJSONArray("adUnits");
		// A missing "adUnits" gives no units; entries the manager returns null for are skipped.
		for (int i = 0; configured != null && i < configured.length(); i++) {
			AdUnit adUnit = mAdUnitMgr.getAdUnitForJson(configured.optJSONObject(i));
			if (adUnit != null) {
				adUnits.add(adUnit);
			}
		}
		// Downloads run off the UI thread. mAdUnits is swapped on the UI thread only after all of
		// them, so readers there see the old list or the whole new one.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (AdUnit adUnit : adUnits) {
					// The result is only logged; a unit whose creatives are not on disk drops out
					// in readyAdUnits.
					Log.v(TAG, adUnit.getAdUnitId() + " creatives: " + adUnit.startDownload(null));
				}
				mAppInfo.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdUnits = adUnits;
						reportLocations();
					}
				});
			}
		}, TAG).start();
	}

	@Override
	public void onConnectivityChanged() {
	}

	private void reportLocations() {
		// Every location is reported each time, even when nothing changed.
		for (String location : mLocations) {
			if (isLocationReady(location)) {
				mDelegate.onLocationLoaded(location, this);
			} else {
				mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
			}
		}
	}

	/**
	 * The units that can be shown now: within their limits, not installed, for sale, with their
	 * creatives on disk.
	 */
	private List<AdUnit> readyAdUnits() {
		List<AdUnit> ready = new ArrayList<AdUnit>();
		for (AdUnit adUnit : mAdUnits) {
			// Refreshed on every check, so a unit whose app got installed meanwhile drops out.
			adUnit.updateInstalledStatus();
			if (adUnit.shouldShow() && adUnit.isValid() && adUnit.verifyOnDisk()) {
				ready.add(adUnit);
			}
		}
		return ready;
	}

	@Override
	public boolean isLocationReady(String location) {
		// Units are not tied to locations: any ready unit makes every location of this source
		// ready.
		return mLocations.contains(location) && !readyAdUnits().isEmpty();
	}

	@Override
	public boolean isVideo(String location) {
		// The location is not used; it is a video when any ready unit is.
		for (AdUnit adUnit : readyAdUnits()) {
			if (adUnit.isVideo()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean show(String location) {
		List<AdUnit> adUnits = readyAdUnits();
		// Only one page at a time, so a show while one is open fails.
		if (mWebView != null || adUnits.isEmpty()) {
			return false;
		}
		mShownLocation = location;
		// One id per showing, shared by every unit's ping and by the purchase parameters.
		mImpressionId = UUID.randomUUID().toString();
		String impressionUrl = mConfig.getString("impressionUrl");
		// Every ready unit counts an impression, since the page shows them all together.
		for (AdUnit adUnit : adUnits) {
			adUnit.incrementTotalImpressions();
			if (impressionUrl != null) {
				// Adds "&" when the URL already has a query, otherwise "?". The ids are appended
				// as they are, not URL-encoded.
				ImpressionSender.getInstance().sendImpression(impressionUrl + (impressionUrl.contains("?") ? "&" : "?") + "adUnitId="
						+ adUnit.getAdUnitId() + "&impressionId=" + mImpressionId);
			}
		}
		Activity activity = mAppInfo.getActivity();
		mWebView = new WebView(activity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Exposed to the page's script as "psdk". Its methods run on a WebView thread, not the UI
		// thread.
		mWebView.addJavascriptInterface(new PageBridge(), "psdk");
		activity.addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Render failures are only logged; the view stays added and onShown is still reported.
		render(adUnits);
		mDelegate.onShown(location, this);
		return true;
	}

	/**
	 * Loads the page with the units' data; their creatives are found relative to the ad units'
	 * folder.
	 */
	private void render(List<AdUnit> adUnits) {
		try (InputStream in = mAppInfo.getActivity().getAssets().open(PAGE_ASSET)) {
			JSONArray units = new JSONArray();
			for (AdUnit adUnit : adUnits) {
				// Copied, so adding skinInfo never touches the object toJson returned.
				JSONObject unit = new JSONObject(adUnit.toJson().toString());
				Pair<String, String> skin = adUnit.getAdUnitSkinQueryInfo();
				if (skin != null) {
					// The pair goes to the page as a two-element array [first, second].
					unit.put("skinInfo", new JSONArray().put(skin.first).put(skin.second));
				}
				units.put(unit);
			}
			String data = new JSONObject().put("location", mShownLocation).put("adUnits", units).toString();
			// "\\A" makes the whole stream one token. An empty asset throws
			// NoSuchElementException, which is caught below.
			String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace(PAGE_DATA, data);
			// The base sits in the cache folder, so relative creative paths in the page resolve to
			// the downloaded files.
			mWebView.loadDataWithBaseURL("file://" + mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/", page, "text/html", "UTF-8", null);
		} catch (Exception e) {
			Log.e(TAG, "failed to render the promotion page: " + e);
		}
	}

	/**
	 * An answer of the page: {"action": "click", "adUnitId": ...} or {"action": "close"}.
	 */
	public void parseResponse(String json) {
		try {
			JSONObject response = new JSONObject(json);
			// Any action other than "click" just closes the page.
			if ("click".equals(response.optString("action"))) {
				click(response.getString("adUnitId"));
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad answer from the promotion page: " + json);
		}
		// The page closes after every answer, a malformed one too.
		closeWebView();
	}

	private void click(String adUnitId) throws JSONException {
		for (AdUnit adUnit : mAdUnits) {
			// An unknown id does nothing, and the page still closes.
			if (!adUnit.getAdUnitId().equals(adUnitId)) {
				continue;
			}
			adUnit.incrementTotalClicks();
			// Reported before the purchase or app launch starts.
			mDelegate.onClicked(mShownLocation, this);
			if (adUnit instanceof AdUnitIAP) {
				AdUnitIAP iap = (AdUnitIAP) adUnit;
				// The scene name falls back to "NA", and the currency balance is sent as a string.
				String sceneName = mInAppDelegate.getSceneName();
				((InAppPurchaseInternal) ServiceManager.instance().getInAppPurchase()).preLoadPurchaseParams(new JSONObject()
						.put("Ad Unit Name", adUnitId).put("Promotion page impression ID", mImpressionId)
						.put("sceneName", sceneName != null ? sceneName : "NA")
						.put("currencyBalance", String.valueOf(mInAppDelegate.getCurrencyBalance(iap.getCurrencyId()))));
				// A store product id wins; without one, the item is bought with the unit's in-game
				// currency.
				if (iap.getProductId() != null) {
					mInAppDelegate.purchase(iap.getProductId());
				} else {
					mInAppDelegate.purchase(iap.getItemId(), iap.getAmount(), iap.getCurrencyId());
				}
			} else {
				new AppLauncher().OpenAppImpl(((GlobalData) ServiceManager.instance().getGlobalData()).getStore(), adUnit.mBundleId,
						adUnit.mUrl, mAppInfo.getActivity());
			}
			// Only the first unit with this id is handled.
			return;
		}
	}

	public void closeWebView() {
		// Closing when no page is open does nothing, so a second close is harmless.
		if (mWebView == null) {
			return;
		}
		((ViewGroup) mWebView.getParent()).removeView(mWebView);
		mWebView.destroy();
		// Cleared before the callbacks, so a show started from onClosed may open a new page.
		mWebView = null;
		mDelegate.onClosed(mShownLocation, this);
		// This showing may have pushed every unit past its limits; then the location is reported
		// failed.
		if (!isLocationReady(mShownLocation)) {
			mDelegate.onLocationFailed(mShownLocation, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
		}
	}

	@Override
	public void inAppPurchaseUpdated() {
		if (mWebView != null) {
			// After a purchase, the open page is reloaded with the units that are still ready.
			render(readyAdUnits());
		}
		reportLocations();
	}

	@Override
	public boolean close() {
		// True only if a page was open.
		boolean shown = mWebView != null;
		closeWebView();
		return shown;
	}

	@Override
	public boolean isClosedByBackButton() {
		return false;
	}

	/**
	 * What the page's script calls, as "psdk".
	 */
	private class PageBridge {
		@JavascriptInterface
		public void postMessage(final String json) {
			// Hops to the UI thread, since the view may only be touched there.
			mAppInfo.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((LocationMgrInternal) ServiceManager.instance().getLocationMgr()).promotionPageWebViewParseResponse(json);
				}
			});
		}

		@JavascriptInterface
		public void close() {
			mAppInfo.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((LocationMgrInternal) ServiceManager.instance().getLocationMgr()).promotionPageCloseWebView();
				}
			});
		}

		@JavascriptInterface
		public void playSound(String path) {
			// Unlike postMessage and close, this and animationEnded call the delegate on the
			// WebView's thread.
			mWebViewDelegate.onPlaySound(path);
		}

		@JavascriptInterface
		public void animationEnded() {
			mWebViewDelegate.onStartAnimationEnded();
		}
	}
}
