package com.privotec.mobile.acs.services;

import com.privotec.publishingsdk.core.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the store services reach the game: in this Unity game, as Unity messages.
 */
public class ActionUtilsWrapperJni {

	/**
	 * A subscription's state: OnInAppPurchaseUpdate {sku, reactivationCount, date, isPurchased}.
	 */
	public void inAppPurchaseUpdate(String sku, String reactivationCount, String dateString, boolean isPurchased) {
		// org.json throws here only for a null key or a non-finite number; these keys are
		// constants and no value is a number.
		try {
			send("OnInAppPurchaseUpdate", new JSONObject().put("sku", sku).put("reactivationCount", reactivationCount)
					.put("date", dateString).put("isPurchased", isPurchased).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A purchase did not go through: OnInAppPurchaseRefund.
	 */
	public void inAppPurchaseRefund() {
		// The refund message carries an empty body.
		send("OnInAppPurchaseRefund", "");
	}

	/**
	 * A consumable was bought: OnNewPurchase with its amount token.
	 */
	public void newPurchase(String amountToken) {
		send("OnNewPurchase", amountToken);
	}

	/**
	 * The products' state and prices: OnInAppPurchaseParams {productName: {purchased, price}}.
	 */
	public void inAppPurchaseParams(JSONObject params) {
		send("OnInAppPurchaseParams", params.toString());
	}

	/**
	 * Messages are dropped, not queued, while ServiceManager has no instance.
	 */
	private static void send(String method, String message) {
		if (ServiceManager.instance() != null) {
			ServiceManager.instance().unitySyncMessage(method, message);
		}
	}
}
