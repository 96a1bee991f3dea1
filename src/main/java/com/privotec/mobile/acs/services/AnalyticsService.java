package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single injected facade that turns event names and parameters into a JSONObject and hands them to
 * the ServiceManager Analytics instance.
 */
@Singleton
public class AnalyticsService {
	
	// events prefix
	public static String ANALYTICS_EVENT_ACS_PREFIX	= "TT_";

	// Application shelf
	public static String ANALYTICS_PARAM_PAGE_NUMBER					= "Page Number";
	public static String ANALYTICS_PARAM_AD_IMAGE_NAME					= "Ad Image Name";
	public static String ANALYTICS_PARAM_ZONE							= "Zone";
	public static String ANALYTICS_EVENT_APPLICATION_SHELF_APP_STORE	= ANALYTICS_EVENT_ACS_PREFIX + "Application Shelf - Open App Store";
	public static String ANALYTICS_EVENT_APPLICATION_SHELF_INSTALLED	= ANALYTICS_EVENT_ACS_PREFIX + "Application Shelf - Open Installed App";
	public static String ANALYTICS_PARAM_APP_NUMBER						= "App Number";
	public static String ANALYTICS_PARAM_APP_NAME						= "App Name";
	public static String ANALYTICS_EVENT_TOTAL_INAPP_PURCHASE 			= ANALYTICS_EVENT_ACS_PREFIX + "Total In-App Purchase";
	public static String ANALYTICS_EVENT_MULTIPLE_PURCHASE 				= ANALYTICS_EVENT_ACS_PREFIX + "Multiple Purchase";
	public static String ANALYTICS_EVENT_INSTALLED_APPS_NUM				= ANALYTICS_EVENT_ACS_PREFIX + "Number Of Installed Apps";

	//Game session analytics event and common param names
	public static String ANALYTICS_PARAM_INAPP_ACTION				= "Action";
	public static String ANALYTICS_PARAM_NUM_SESSION_ACTIVATION		= "Game Session Number";
	public static String ANALYTICS_PARAM_SESSION_DURATION			= "Session duration";
	public static String ANALYTICS_PARAM_LOCAL_TIME					= "Local Time";
	public static String ANALYTICS_PARAM_TIME_DIFF_PURCHASES        = "Time Diff Between purchases";

	// Scene Duration
	public static String ANALYTICS_EVENT_SCENE_DIALOG_PREFIX	= ANALYTICS_EVENT_ACS_PREFIX + "Scene Name_Dialog Name";
	public static String ANALYTICS_EVENT_SCENE_DURATION			= ANALYTICS_EVENT_ACS_PREFIX + "Scene Duration";
	public static String ANALYTICS_PARAM_GAME_DURATION			= "Game duration";

	//Level score analytics param name
	public static String ANALYTICS_PARAM_LEVEL_ID = "Level_ID";
	public static String LEVEL_SCORE_NAME		  = "LevelProgression";

	// In app purchase statuses
	public static String ANALYTICS_VALUE_CANCELED_NO_INTERNET = "Canceled - no Internet connection";
	public static String ANALYTICS_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE = "Purchase completed successfully - after purchase request";
	public static String ANALYTICS_VALUE_PURCHASE_COMPLETED_SUCCESSFUL = "Purchase completed successfully";
	public static String ANALYTICS_VALUE_PURCHASE_COMPLETED_ALREADY_ENTITLED = "Purchase already entitled";
	public static String ANALYTICS_VALUE_PURCHASE_INVALID_SKU = "Purchase failed due to invalid SKU";
	public static String ANALYTICS_VALUE_PURCHASE_FAILED = "Purchase failed";
	public static String ANALYTICS_VALUE_BILLING_NOT_SUPPORTED = "Google Play billing not supported";


	// Back pressed
	public static String ANALYTICS_EVENT_BACK_PRESSED = ANALYTICS_EVENT_ACS_PREFIX + "Back Pressed";
	public static String ANALYTICS_PARAM_OPERATION_TYPE = "Operation Type";
	public static String ANALYTICS_VALUE_SHOW_EXIT_DIALOG = "show exit dialog";
	public static String ANALYTICS_VALUE_START_BOOKSHELF  = "start bookshelf";
	public static String ANALYTICS_VALUE_HIDE_EXIT_DIALOG = "hide exit dialog";
	public static String ANALYTICS_EVENT_EXIT_DIALOG_YES  = ANALYTICS_EVENT_ACS_PREFIX + "exit dialog - user pressed yes";
	public static String ANALYTICS_EVENT_EXIT_DIALOG_NO   = ANALYTICS_EVENT_ACS_PREFIX + "exit dialog - user pressed no";
	public static String ANALYTICS_EVENT_EXIT_ON_SECOND_BACK = ANALYTICS_EVENT_ACS_PREFIX + "exit - user pressed back twice";

	// Screen resolution.
	public static String ANALYTICS_EVENT_SCREEN_RESOLUTION		 = ANALYTICS_EVENT_ACS_PREFIX + "Screen Resolution";
	public static String ANALYTICS_PARAM_SCREEN_WIDTH			 = "Screen width";
	public static String ANALYTICS_PARAM_SCREEN_HEIGHT			 = "Screen height";

	//Consumable item
	public static String ANALYTICS_EVENT_INAPP_CONSUMABLE_ITEM_PURCHASE_PREFIX	= ANALYTICS_EVENT_ACS_PREFIX + "InAppConsumablePurchase";
	public static String ANALYTICS_PARAM_CONSUMABLE_COUNT				= "Consume Count";
	public static String ANALYTICS_PARAM_CONSUMABLE_GAME_TIME_BETWEEN_PURCHASES				= "Game Time Between Consume";

	// Device info
	public static String ANALYTICS_EVENT_DEVICE_INFO		 = ANALYTICS_EVENT_ACS_PREFIX + "Device Info";
	public static String ANALYTICS_PARAM_DEVICE_IDIOM		 = "Device Idiom";
	public static String ANALYTICS_PARAM_DEVICE_MODEL		 = "Device Model";
	public static String ANALYTICS_PARAM_DEVICE_SYSTEM_VERSION = "System Version";
	public static String ANALYTICS_VALUE_DEVICE_IDIOM_TABLET = "Tablet";
	public static String ANALYTICS_VALUE_DEVICE_IDIOM_MINI_TABLET = "Mini Tablet";
	public static String ANALYTICS_VALUE_DEVICE_IDIOM_PHONE = "Phone";

	// mute alert pop-up
	public static String ANALYTICS_EVENT_MUTE_ALERT		  	  = ANALYTICS_EVENT_ACS_PREFIX + "Mute Pop-up Button Clicked";
	public static String ANALYTICS_PARAM_MUTE_ALERT_BUTTON    = "Button Name";
	public static String ANALYTICS_VALUE_MUTE_ALERT_BUTTON_OK = "Ok";
	public static String ANALYTICS_VALUE_MUTE_ALERT_BUTTON_DONT_SHOW_AGAIN = "Don't Show Again";

	// 730 analytics
	public static String ANALYTICS_EVENT_INAPP_PURCHASE_730                 = "TT_InAppPurchase_Info";
	public static String ANALYTICS_PARAM_NOT_AVAILABLE                      = "N/A";
	public static String ANALYTICS_PARAM_SESSION_DURATION_730				= "SessionDuration";
	public static String ANALYTICS_PARAM_LOCAL_TIME_730					    = "LocalTime";
	public static String ANALYTICS_PARAM_GAME_SESSION_NUMBER_730		    = "SessionNumber";
	public static String ANALYTICS_PARAM_GAME_DURATION_730   				= "Game_Time";
	public static String ANALYTICS_PARAM_DEVICE_MODEL_730					= "DeviceModel";
	public static String ANALYTICS_PARAM_DEVICE_SYSTEM_VERSION_730		    = "SystemVersion";
	public static String ANALYTICS_PARAM_SCENE_NAME_DIALOG_NAME_730			= "SceneName_DialogName";

	// Currency analytics constants
	public static String GEMS_CURRENCY_NAME = "gems";
	public static String COINS_CURRENCY_NAME = "coins";
	public static String ANALYTICS_PARAM_BALANCE_COINS				        = "Balance_Coins";
	public static String ANALYTICS_PARAM_BALANCE_GEMS             			= "Balance_Gems";

	Activity mainActivity;
	
	@Inject
	ApplicationService applicationService;
	
	public void setMainActivity(Activity p_mainActivity){
		mainActivity = p_mainActivity;
	}
	
	@SuppressWarnings("unused")
	public void logEvent(String log, boolean timedEvent) {
		Map<String, String> params = new HashMap<String, String>();
		logEventWithParams(log, params, timedEvent);
	}
	
	public void logEventWithParam(String log, String key, String value, boolean timedEvent) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		logEventWithParams(log, params, timedEvent);
	}
	
	/**
	 * keys and values must be the same length; a shorter values list throws
	 * IndexOutOfBoundsException, extra values are ignored.
	 */
	public void logEventWithParamsDict(String log, List<String> keys, List<String> values, boolean timedEvent) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keys.size(); i++) {
			params.put(keys.get(i), values.get(i));
		}
		logEventWithParams(log, params, timedEvent);
	}

	public void logEventWithParams(String log, String keyCommaSeparated, String valuesCommaSeparated, boolean timedEvent) {
		logEventWithParams(log, keyCommaSeparated, valuesCommaSeparated, timedEvent, Analytics.ANALYTICS_TARGET_FLURRY);
	}

	/**
	 * Trims both lists from the end until at most 10 keys remain, e.g. 12 keys and 12 values lose
	 * entries 11 and 10 (zero-based).
	 */
	private void flurryAdjustments(List<String> keys, List<String> values) {
		// if amount of params exceeds 10, then remove the remaining params (values and keys)
		if (keys.size() > 10) {
			Log.e("logEventWithParams", "logEventWithParams : EXCEEDED 10 PARAMETERS!");

			while (keys.size() > 10) {
				int last = keys.size() - 1;
				String keyName = keys.get(last);
				// Values may be shorter than keys, so each value is read and removed only when its
				// index exists.
				String valueName = last < values.size() ? values.get(last) : null;
				Log.e("logEventWithParams", "logEventWithParams removed key " + keyName + " and value" + valueName);
				keys.remove(last);
				if (last < values.size()) {
					values.remove(last);
				}
			}
		}
	}

	private void nonFlurryAdjustments(List<String> keys, List<String> values) {
	}
	
	/**
	 * Splits both strings on commas, so a key or value cannot itself contain a comma; "a,b" and
	 * "1,2" give {a=1, b=2}.
	 */
	public void logEventWithParams(String log, String keyCommaSeparated, String valuesCommaSeparated, boolean timedEvent, long analyticProviders) {
		Map<String, String> params = new HashMap<String, String>();

		// An empty string splits to one empty key, not to an empty list.
		String[] keysArray = keyCommaSeparated.split(",");
		ArrayList<String> keysList = new ArrayList<String>(Arrays.asList(keysArray));

		String[] valuesArray =valuesCommaSeparated.split(",");
		ArrayList<String> valuesList = new ArrayList<String>(Arrays.asList(valuesArray));

		// A size mismatch is only logged; pairing below stops at the shorter list.
		if (keysList.size() != valuesList.size()) {
			Log.e("logEventWithParams", "keys size: " + keysList.size() + " does not match values size: " + valuesList.size());
		}

		// Flurry takes at most 10 parameters, so the trim runs only when the mask includes Flurry
		// (bit 1).
		if ((analyticProviders & Analytics.ANALYTICS_TARGET_FLURRY) != 0) {
			flurryAdjustments(keysList, valuesList);
		} else {
			nonFlurryAdjustments(keysList, valuesList);
		}

		try {
			// Duplicate keys keep the last value because the map overwrites.
			for (int i = 0; i < Math.min(keysList.size(), valuesList.size()); i++) {
				params.put(keysList.get(i), valuesList.get(i));
			}
		} catch (Exception e) {
			Log.e("logEventWithParams", "Exception - " + e.getMessage());
		}

		// The provider mask is forwarded unchanged; the trim decision above does not alter it.
		logEventWithParams(log, params, timedEvent, analyticProviders);
	}

	public void logEventWithParams(String log, Map<String, String> params, boolean timedEvent) {
		logEventWithParams(log, params, timedEvent, Analytics.ANALYTICS_TARGET_FLURRY);
	}
	
	/**
	 * Silently drops the event when ServiceManager or its Analytics is not yet available.
	 */
	public void logEventWithParams(String log, Map<String, String> params, boolean timedEvent, long analyticProviders) {
		ServiceManager sm = ServiceManager.instance();

		if (sm != null) {
			Analytics analytics = sm.getAnalytics();
			if (analytics != null) {
				analytics.logEvent(analyticProviders, log, new JSONObject(params), timedEvent);
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void endTimedEvent(String log) {
		Map<String, String> params = new HashMap<String, String>();
		ServiceManager sm = ServiceManager.instance();

		if (sm != null) {
			Analytics analytics = sm.getAnalytics();
			if (analytics != null) {
				analytics.endLogEvent(log, params);
			}
		}
	}

	/**
	 * Malformed JSON only prints a stack trace; the event is not logged.
	 */
	public void logEventWithJsonParams(String log, String jsonParams, boolean timedEvent, long analyticsProviders) {
		try
        {
			JSONObject obj = new JSONObject(jsonParams);
			ServiceManager sm = ServiceManager.instance();

			if (sm != null) {
				Analytics analytics = sm.getAnalytics();
				if (analytics != null) {
					analytics.logEvent(analyticsProviders, log, obj, timedEvent);
				}
			}
        } catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
	}

	public void endTimedEventJsonParams(String log, String jsonParams) {
		try
        {
			JSONObject obj = new JSONObject(jsonParams);
			ServiceManager sm = ServiceManager.instance();

			if (sm != null) {
				Analytics analytics = sm.getAnalytics();
				if (analytics != null) {
					analytics.endLogEvent(log, obj);
				}
			}
        } catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
	}
}
