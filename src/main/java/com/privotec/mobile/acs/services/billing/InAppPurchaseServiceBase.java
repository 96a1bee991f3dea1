package com.privotec.mobile.acs.services.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A store's in-app purchases for the game. The billing configuration names the store's products
 * by kind ("nonConsumables", "consumables", "subscriptions": store id to the game's product
 * name); each product's purchase state is kept by name, and its price and currency come from the
 * store. The game buys by product name and hears back through ActionUtilsWrapperJni.
 */
public abstract class InAppPurchaseServiceBase {
	protected static final String TAG = "InAppPurchaseService";
	protected static final String PURCHASED_ITEM_YES_STR = "YES";
	protected static final String PURCHASED_ITEM_NO_STR = "NO";
	private static final String PREFERENCES = "inAppPurchases";

	protected TTUnityPlayerNativeActivity mMainActivity;
	protected String mSku;
	protected String mTestInAppFlag;
	protected String purchaseReceipt;
	protected String mInAppAdsOnlyProductId;
	protected boolean mIsBillingSupported;

	protected Map<String, String> mStorePricesMap = new HashMap<String, String>();
	protected Map<String, String> mSubscriptionsStorePricesMap = new HashMap<String, String>();
	protected Map<String, String> mConsumablesStorePricesMap = new HashMap<String, String>();
	protected Map<String, String> mStoreCurrencyCodes = new HashMap<String, String>();
	protected Map<String, Float> mStorePriceValues = new HashMap<String, Float>();
	/**
	 * Store id to the game's product name, one map per kind. The currency codes and price values
	 * are shared by all three kinds.
	 */
	protected BidiMap mStoreToUserDataBidiMap = new DualHashBidiMap();
	protected BidiMap mConsumablesStoreToUserDataBidiMap = new DualHashBidiMap();
	protected BidiMap mSubscriptionsStoreToUserDataBidiMap = new DualHashBidiMap();

	private SharedPreferences mPreferences;

	/**
	 * The host activity and the billing configuration; every product starts with no price.
	 */
	public void init(TTUnityPlayerNativeActivity activity, JSONObject billing) {
		mMainActivity = activity;
		mPreferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		fill(billing.optJSONObject("nonConsumables"), mStoreToUserDataBidiMap, mStorePricesMap);
		fill(billing.optJSONObject("consumables"), mConsumablesStoreToUserDataBidiMap, mConsumablesStorePricesMap);
		fill(billing.optJSONObject("subscriptions"), mSubscriptionsStoreToUserDataBidiMap, mSubscriptionsStorePricesMap);
		mInAppAdsOnlyProductId = billing.optString("adsOnlyProduct", "");
	}

	private void fill(JSONObject products, BidiMap names, Map<String, String> prices) {
		// A kind missing from the configuration gives an empty iterator, so products is never read
		// while null.
		for (Iterator<String> skus = products != null ? products.keys() : new JSONObject().keys(); skus.hasNext();) {
			String sku = skus.next();
			// A product name used twice within one kind keeps only the last store id, because the
			// bidi map drops the earlier pair.
			names.put(sku, products.optString(sku));
			// Until the store answers, the price is empty, the currency code is empty and the
			// value is 0, so getProductPriceAndCurrencyString returns null.
			prices.put(sku, "");
			mStoreCurrencyCodes.put(sku, "");
			mStorePriceValues.put(sku, 0f);
		}
	}

	/**
	 * Asks the store for the owned products and the prices. buyAll is not used by this app's stores.
	 */
	public void start(boolean buyAll) {
		// buyAll is ignored. The subclass only learns whether the network is up at start.
		registerObservers(Utils.isNetworkAvailable(mMainActivity));
	}

	/**
	 * Buys the game's product: the store answers through the game's purchase messages.
	 */
	public void purchase(String productName) {
		String sku = getProductId(productName);
		// The network is checked first, so an offline purchase of an unknown product is logged as
		// no internet, not as an invalid sku.
		if (!Utils.isNetworkAvailable(mMainActivity)) {
			logAnalyticsForPurchase(sku, AnalyticsService.ANALYTICS_VALUE_CANCELED_NO_INTERNET);
			new ActionUtilsWrapperJni().inAppPurchaseRefund();
		} else if (!mIsBillingSupported || sku == null) {
			// A null sku is logged with "NA" as the product name.
			logAnalyticsForPurchase(sku, sku == null ? AnalyticsService.ANALYTICS_VALUE_PURCHASE_INVALID_SKU
					: AnalyticsService.ANALYTICS_VALUE_BILLING_NOT_SUPPORTED);
			new ActionUtilsWrapperJni().inAppPurchaseRefund();
		} else {
			// Kept for purchaseImpl and for logAnalyticsForPurchaseNew.
			mSku = sku;
			purchaseImpl();
		}
	}

	/**
	 * Whether the game's product is owned, as last kept.
	 */
	public boolean isPurchased(String productName) {
		String value = getDBPurchaseValue(productName);
		// Any kept value that contains "YES" counts as owned. A product never kept counts as not
		// owned.
		return value != null && value.contains(PURCHASED_ITEM_YES_STR);
	}

	public abstract void purchaseImpl();

	protected abstract void registerObservers(boolean isOnline);

	public abstract boolean isPurchasedInInventory(String sku);

	public void activityResumes() {
	}

	public boolean activityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void stop() {
	}

	public void destroy() {
	}

	protected void onItemPurchased(String sku) {
		// Kept under the game's product name, or under the store id when the configuration has no
		// name for it.
		setUserPreferences(getProductName(sku), PURCHASED_ITEM_YES_STR);
		saveUserPreferences();
	}

	protected void onItemPurchaseRefund(String sku) {
		setUserPreferences(getProductName(sku), PURCHASED_ITEM_NO_STR);
		saveUserPreferences();
	}

	/**
	 * Tells the game every product's state and price.
	 */
	protected void updateParams() {
		JSONObject params = new JSONObject();
		try {
			// The kinds are read in this order, so a product name that appears in two kinds takes
			// its entry from the later kind.
			for (BidiMap names : new BidiMap[] { mStoreToUserDataBidiMap, mConsumablesStoreToUserDataBidiMap, mSubscriptionsStoreToUserDataBidiMap }) {
				for (Object sku : names.keySet()) {
					String name = (String) names.get(sku);
					// The price is "" until the store has given it.
					params.put(name, new JSONObject().put("purchased", isPurchased(name)).put("price", price((String) sku)));
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new ActionUtilsWrapperJni().inAppPurchaseParams(params);
	}

	private String price(String sku) {
		String price = mStorePricesMap.get(sku);
		if (price == null) {
			price = mConsumablesStorePricesMap.get(sku);
		}
		if (price == null) {
			price = mSubscriptionsStorePricesMap.get(sku);
		}
		return price;
	}

	protected void logAnalyticsForPurchase(String sku, String status) {
		logEvent(AnalyticsService.ANALYTICS_EVENT_TOTAL_INAPP_PURCHASE, sku, AnalyticsService.ANALYTICS_PARAM_INAPP_ACTION, status);
	}

	protected void logAnalyticsForPurchaseNew() {
		// The local time is sent as epoch milliseconds, e.g. "1700000000000".
		logEvent(AnalyticsService.ANALYTICS_EVENT_INAPP_PURCHASE_730, mSku, AnalyticsService.ANALYTICS_PARAM_LOCAL_TIME_730,
				String.valueOf(System.currentTimeMillis()));
	}

	protected void logAnalyticsForPurchaseConsumableItem(String sku) {
		// Reads the count as it is kept now. Before the first save it is null, and it is logged as
		// not available.
		logEvent(AnalyticsService.ANALYTICS_EVENT_INAPP_CONSUMABLE_ITEM_PURCHASE_PREFIX, sku, AnalyticsService.ANALYTICS_PARAM_CONSUMABLE_COUNT,
				getDBPurchaseValue(getProductName(sku) + "_ConsumeCount"));
	}

	private void logEvent(String event, String sku, String key, String value) {
		// Events are dropped without a ServiceManager or an analytics instance.
		if (ServiceManager.instance() == null || ServiceManager.instance().getAnalytics() == null) {
			return;
		}
		try {
			JSONObject params = new JSONObject().put(AnalyticsService.ANALYTICS_PARAM_APP_NAME, sku != null ? getProductName(sku) : "NA")
					.put(key, value != null ? value : AnalyticsService.ANALYTICS_PARAM_NOT_AVAILABLE);
			ServiceManager.instance().getAnalytics().logEvent(Analytics.ANALYTICS_PSDK_INTERNAL_TARGETS, event, params, false, true);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Counts the consumable's purchases and keeps the time of the last one.
	 */
	protected void saveConsumablePurchaseInformation(String sku) {
		String name = getProductName(sku);
		String count = getDBPurchaseValue(name + "_ConsumeCount");
		// No count kept gives "1", and "4" gives "5". A kept value that is not a whole number
		// throws NumberFormatException.
		setUserPreferences(name + "_ConsumeCount", String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
		setUserPreferences(name + "_LastConsumeTime", String.valueOf(System.currentTimeMillis()));
		saveUserPreferences();
	}

	/**
	 * The store id of the game's product, or null.
	 */
	protected String getProductId(String productName) {
		for (BidiMap names : new BidiMap[] { mStoreToUserDataBidiMap, mConsumablesStoreToUserDataBidiMap, mSubscriptionsStoreToUserDataBidiMap }) {
			// The first kind that names the product wins: non-consumables, then consumables, then
			// subscriptions.
			if (names.getKey(productName) != null) {
				return (String) names.getKey(productName);
			}
		}
		return null;
	}

	/**
	 * The game's name of the store's product, or the store id when the game has none.
	 */
	protected String getProductName(String sku) {
		for (BidiMap names : new BidiMap[] { mStoreToUserDataBidiMap, mConsumablesStoreToUserDataBidiMap, mSubscriptionsStoreToUserDataBidiMap }) {
			if (names.get(sku) != null) {
				return (String) names.get(sku);
			}
		}
		// Falls back to the store id, so that preference keys and analytics still get a name.
		return sku;
	}

	protected String getDBPurchaseValue(String productName) {
		return mPreferences.getString(productName, null);
	}

	protected void logMessage(String message) {
		Log.d(TAG, message);
	}

	protected void setUserPreferences(String key, String value) {
		// Written with apply(), so saveUserPreferences() has nothing left to do here.
		mPreferences.edit().putString(key, value).apply();
	}

	protected void saveUserPreferences() {
	}

	/**
	 * The currency symbol of the product's price.
	 */
	public String getProductCurrencySymbol(String productName) {
		String code = mStoreCurrencyCodes.get(getProductId(productName));
		// Null before the store gave a currency code. Currency.getInstance throws
		// IllegalArgumentException for a code it does not know.
		return code == null || code.isEmpty() ? null : Currency.getInstance(code).getSymbol();
	}

	/**
	 * The product's price divided by priceDivisionFactor, in its currency; null before the store
	 * gave it.
	 */
	public String getProductPriceAndCurrencyString(String productName, float priceDivisionFactor) {
		String sku = getProductId(productName);
		String code = mStoreCurrencyCodes.get(sku);
		Float value = mStorePriceValues.get(sku);
		if (code == null || code.isEmpty() || value == null) {
			return null;
		}
		// Formatted in the device's default locale with the product's currency. For example, a
		// value of 199 with a factor of 100 gives 1.99, shown as "$1.99" in a US locale. A factor
		// of 0 gives infinity.
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(Currency.getInstance(code));
		return format.format(value / priceDivisionFactor);
	}
}
