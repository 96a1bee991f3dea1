/*
 * Ad unit for an in-app purchase offer. It is configured either by a store productId alone or by
 * an itemId with an amount and a currency. Readiness and price text come from the InAppDelegate
 * passed in by the two-argument constructor.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.InAppDelegate;

public class AdUnitIAP extends AdUnit {
	public		static final	String	AD_UNIT_PRODUCT_ID	= "productId";
	public		static final	String	AD_UNIT_ITEM_ID		= "itemId";	
	public		static final	String	AD_UNIT_AMOUNT		= "amount";
	public		static final	String	AD_UNIT_CURRENCY_ID	= "currencyId";
	
	protected	String					mProductId;
	protected	String                  mItemId;
	protected	int                     mAmount;
	protected	String                  mCurrencyId;
	protected	InAppDelegate			mInAppDelegate;
	
	public AdUnitIAP(PublishingSDKAppInfo appInfo) {
		super(appInfo);
	}

	public AdUnitIAP(PublishingSDKAppInfo appInfo, InAppDelegate inAppDelegate) {
		super(appInfo);
		
		mInAppDelegate = inAppDelegate;
	}
	
	/**
	 * Replaces the base check without calling it, so bundleId, url and the show flags are never
	 * read for these units; a productId alone passes, otherwise itemId, amount and currencyId are
	 * all required.
	 */
	protected boolean selectiveConfigure(ConfigurationFetcherHelper jsonHelper) {	      
		mProductId = jsonHelper.getString(AD_UNIT_PRODUCT_ID);
      
		if (mProductId == null) {
			mItemId = jsonHelper.getString(AD_UNIT_ITEM_ID);
         
			if (mItemId == null) {
				Log.e(AdUnitIAP.class.getSimpleName(), "Ad Unit - " + mAdUnitId + " in purchaseCampaign has no productId/itemId. Will not display adUnit.");
					return false;
			}
         
			// -1 marks a missing amount, so an amount configured as -1 is also rejected.
			mAmount = jsonHelper.getInt(AD_UNIT_AMOUNT, -1);
         
			if (mAmount == -1) {
				Log.e(AdUnitIAP.class.getSimpleName(), "Ad Unit - " + mAdUnitId + " is an in app item but does not have a price amount. Will not display adUnit.");
					return false;
			}
         
			mCurrencyId = jsonHelper.getString(AD_UNIT_CURRENCY_ID);
         
			if (mCurrencyId == null) {
				Log.e(AdUnitIAP.class.getSimpleName(), "Ad Unit - " + mAdUnitId + " is an in app item but does not have a price currency id. Will not display adUnit.");
				return false;
			}
		}
      
		return true;
	}
	
   
	public int getAmount() {
		return mAmount;
	}
	
	public String getCurrencyId() {
		return mCurrencyId;
	}
	
	public String getItemId() {
		return mItemId;
	}
	
	public String getProductId() {
		return mProductId;
	}
	
	public boolean isValid() {
		// Store products are checked by product id alone, and items by id, amount and currency.
		return mProductId != null ? mInAppDelegate.isReadyForSale(getProductId()) : mInAppDelegate.isReadyForSale(mItemId, mAmount, mCurrencyId);
	}
	
	public Pair<String, String> getAdUnitSkinQueryInfo() {
		Pair<String, String> skinItem = null;
		
		// Example: a productId whose price string is empty gives null, leaving the unit out of the
		// skin query; an item with amount 50 gives (itemId, "50").
		if (mProductId != null) {
			String price = mInAppDelegate.getPriceString(mProductId);
			
			if (price == null || price.isEmpty()) {
				Log.e(TAG, "item is store item but getPriceString has not returned a valid string. Will not include ad unit in skin query. productId - " + mProductId);
			} else {
				skinItem = new Pair<String, String>(mProductId, mInAppDelegate.getPriceString(mProductId));
			}
		} else {
			skinItem = new Pair<String, String>(mItemId, String.valueOf(mAmount));
		}
		
		return skinItem;
	}
}
