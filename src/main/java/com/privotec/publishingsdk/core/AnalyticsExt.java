package com.privotec.publishingsdk.core;

import java.util.Map;

/**
 * Extra analytics hooks for attribution and purchase reporting.
 */
public interface AnalyticsExt {

	public void reportAttributionEvent (Map<String, String> conversionData);
	
	public String getCustomerUserId ();
	public String getFlurryAPIKey ();
		
	public void reportPurchaseStatus (String productId, String packageName, String theState, String theStateAsString);

	public void reportValidPurchase (String packageName, String productId, String orderId);
	
}
