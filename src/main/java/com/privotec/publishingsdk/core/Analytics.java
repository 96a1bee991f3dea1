/*
 * Declares the analytics contract together with the shared event names, parameter keys and values
 * used when logging. Target constants are bit flags that are combined into the target mask taken
 * by logEvent. Event names and keys are the literal strings sent with each event, so changing one
 * changes what gets reported.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

import org.json.JSONObject;

public interface Analytics {

	/**
	 * Event and key strings are grouped by feature: configuration fetcher, rewarded ads, house
	 * ads, app shelf, mediation, runtime config and location manager.
	 */
	public static final String ANALYTICS_CONFIGURATION_FETCHER_TIME = "Time";
	public static final String ANALYTICS_CONFIGURATION_FETCHER_REPORT = "ConfigurationFetcher time to report";
	
	public static final String ANALYTICS_REWARDEDADS_PARAM_PROVIDER = "Ad Provider";
	public static final String ANALYTICS_REWARDEDADS_PARAM_ADISREADY = "Ad Is Ready";
	public static final String ANALYTICS_REWARDEDADS_PARAM_COUNTER = "Times Per Session";    
	public static final String ANALYTICS_REWARDEDADS_PARAM_ADID = "Unique Ad ID";
	public static final String ANALYTICS_REWARDEDADS_EVENT_VIEW = "Rewarded Ads View";
	public static final String ANALYTICS_REWARDEDADS_EVENT_COMPLETED = "Rewarded Ads Complete View";
	public static final String ANALYTICS_REWARDEDADS_EVENT_REWARD = "Rewarded Ads Reward Achieved";
	public static final String ANALYTICS_REWARDEDADS_EVENT_ADISREADY = "Rewarded Ads Ad Is Ready";
	public static final String ANALYTICS_REWARDEDADS_EVENT_RECEIVED = "Rewarded Ads Received";
	public static final String ANALYTICS_REWARDEDADS_EVENT_APP_AD_IS_NOT_READY = "Application ad is not ready";
	public static final String ANALYTICS_REWARDEDADS_EVENT_APP_AD_IS_READY = "Application ad is ready";
	
	public static final String ANALYTICS_HOUSEADS_PARAM_BUNDLE_ID = "Bundle Id";
	
	public static final String ANALYTICS_HOUSEADS_EVENT_HOUSE_ADS = "House ads";
	public static final String ANALYTICS_HOUSEADS_EVENT_HOUSE_ADS_VIEW = "House ads View";
	
	public static final String ANALYTICS_APPSHELF_PARAM_CLOSED_SCROLL = "Scroll";
	public static final String ANALYTICS_APPSHELF_PARAM_INSTALLED_APPS_NUM = "Apps Num";
	public static final String ANALYTICS_APPSHELF_PARAM_INSTALLED_LOCATION = "Location";
	public static final String ANALYTICS_APPSHELF_PARAM_APPSHELF_SKIN_TYPE = "App Shelf Skin Type";
	
	public static final String ANALYTICS_APPSHELF_PARAM_OPEN_APP_NAME = "App Name";
	public static final String ANALYTICS_APPSHELF_PARAM_OPEN_APP_NUMBER = "App Number";
	public static final String ANALYTICS_APPSHELF_PARAM_OPEN_TOTAL_APPS_COUNT = "Total Apps Count";
	public static final String ANALYTICS_APPSHELF_PARAM_OPEN_PROMO_BOX_TYPE = "Promo Box Type";
	
	public static final String ANALYTICS_APPSHELF_EVENT_CLOSED = "AppShelf Closed";
	public static final String ANALYTICS_APPSHELF_EVENT_OPEN = "Application Shelf - Open App";
	public static final String ANALYTICS_APPSHELF_EVENT_USAGE = "Application Shelf Usage / Duration";
	public static final String ANALYTICS_APPSHELF_EVENT_INSTALLED_APPS_NUM = "Number Of Installed Apps";

    /**
     * These are parameter values that tag which stage of the mediation funnel an event records.
     */
    public static final String ANALYTICS_MEDIATION_PARAM_AD_REQUEST = "Ad Request";
    public static final String ANALYTICS_MEDIATION_PARAM_AD_RECEIVED = "Ad Received";
    public static final String ANALYTICS_MEDIATION_PARAM_AD_CLICK = "Ad Click";
    public static final String ANALYTICS_MEDIATION_PARAM_AD_IMPRESSION = "Ad Impression";
    public static final String ANALYTICS_MEDIATION_BANNER_EVENT_TT_MEDIATION = "TT Mediation Banner Ads";
    public static final String ANALYTICS_MEDIATION_INTERSTITIAL_EVENT_TT_MEDIATION = "TT Mediation Interstitial Ads";
	public static final String ANALYTICS_PROMO_PAGE_EVENT_USAGE = "TT Stand Usage / Duration";
	public static final String ANALYTICS_RTC_EVENT_RUNTIME_CONFIG = "Run Time Config";
	/**
	 * These are outcome values for the runtime-config event.
	 */
	public static final String ANALYTICS_RTC_PARAM_UPTODATE = "UpToDate";
	public static final String ANALYTICS_RTC_PARAM_SUCCESS = "Success";
	public static final String ANALYTICS_RTC_PARAM_FAILED = "Failed";
	public static final String ANALYTICS_RTC_PARAM_ABORT = "Abort";

	public static final String ANALYTICS_APPLICATION_LAUNCH_TIME = "Application Launch Time";

    public static final String ANALYTICS_LOCATION_MGR_EVENT_LOCATION_SESSION_START_CACHE_TIME = "start session pop up cache - post launch";
    public static final String ANALYTICS_LOCATION_MGR_EVENT_IMPRESSION = "Location Manager Pop Ups - Impression";
    public static final String ANALYTICS_LOCATION_MGR_EVENT_CLICK = "Location Manager Pop Ups - Click";
    public static final String ANALYTICS_LOCATION_MGR_EVENT_CLOSE = "Location Manager Pop Ups - Close";
    public static final String ANALYTICS_LOCATION_MGR_PARAM_REQUEST = "Request";
    public static final String ANALYTICS_LOCATION_MGR_PARAM_VIEW = "View";
    /**
     * These lower-case values name the kind of placement a location-manager event refers to.
     */
    public static final String ANALYTICS_LOCATION_MGR_PARAM_CHARTBOOST = "chartboost";
    public static final String ANALYTICS_LOCATION_MGR_PARAM_INTERSTITIAL = "interstitial";
    public static final String ANALYTICS_LOCATION_MGR_PARAM_CAMPAIGN = "promotionPage";
	
	public static final String ANALYTICS_CONFIGURATION_FETCHER_CONNECTION = "Connection";
    public static final String ANALYTICS_DEVICE_MODEL = "Device model";
    public static final String ANALYTICS_OS = "OS";

    /**
     * This is the placeholder text used when a value cannot be obtained.
     */
    public static final String ANALYTICS_VALUE_NOT_AVAILABLE = "NA";

	/**
	 * 0x0003 is FLURRY (1) OR TT_ANALYTICS (2), so this mask leaves out DELTA_DNA (4).
	 */
	public static final long ANALYTICS_PSDK_INTERNAL_TARGETS = 0x0003L;
	
	/**
	 * Each target is a distinct bit, so targets can be OR-ed together; for example, 1 | 4 = 5
	 * selects FLURRY and DELTA_DNA.
	 */
	public static final long ANALYTICS_TARGET_FLURRY = 1;
	public static final long ANALYTICS_TARGET_TT_ANALYTICS = 2;
	public static final long ANALYTICS_TARGET_DELTA_DNA = 4;

	public enum AnalyticsType {
		AT_GAME,
		AT_PSDK
	};
	
	public void endLogEvent(String eventName, Object params);

	/**
	 * This overload takes a target mask and JSON parameters; the shorter one below omits the
	 * isReservedEvent flag.
	 */
	public void logEvent(long target, String eventName,
			JSONObject eventParams, boolean timed, boolean isReservedEvent);

	public void logEvent(long target, String eventName,
			JSONObject eventParams, boolean timed);

	/**
	 * These deprecated forms carry no target mask, and the first takes string-only parameters as a
	 * Map.
	 */
	@Deprecated
	public void logEvent(String eventName,
			Map<String, String> eventParams, boolean timed);

	@Deprecated
	public void logComplexEvent(String eventName, JSONObject eventParams);

	public boolean requestEngagement(String decisionPoint, JSONObject eventParams);
	
	/**
	 * The price is passed as a string, not a number.
	 */
	public void reportPurchase(String price, String currencyCode,
			String itemName);

	public void addExtras(JSONObject extras);
}
