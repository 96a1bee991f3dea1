/*
 * Declares extra analytics hooks for attribution data, purchase status reports and account
 * identifiers that sit outside the core Analytics interface.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

public interface AnalyticsExt {

	public void reportAttributionEvent (Map<String, String> conversionData);
	
	public String getCustomerUserId ();
	public String getFlurryAPIKey ();
		
	public void reportPurchaseStatus (String price, String currency, String productId, String purchaseStatus);

	public void reportValidPurchase (String price, String currency, String productId);
	
}
