/*
 * Connects the inherited purchase service to Google Play in-app billing through an IabHelper
 * wrapped so that only one asynchronous billing operation runs at a time. registerObservers
 * creates and sets up the helper once, then gathers the SKUs from the three store-to-user-data
 * maps and queries the inventory. The query callback saves the inventory, fills the inherited
 * price, currency and price-value maps, reports owned or refunded state for each in-app item and
 * subscription, and marks billing as supported. purchaseImpl launches a normal or subscription
 * flow; its result comes back through activityResult into the purchase listener, which unlocks,
 * consumes or rejects the item by the map that holds its product id.
 */
package com.privotec.mobile.acs.services.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.billing.google.v3.util.IabHelper;
import com.privotec.mobile.acs.services.billing.google.v3.util.IabResult;
import com.privotec.mobile.acs.services.billing.google.v3.util.Inventory;
import com.privotec.mobile.acs.services.billing.google.v3.util.Purchase;
import com.privotec.mobile.acs.services.billing.google.v3.util.SkuDetails;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.collections.MapIterator;
import org.json.JSONException;

public class GoogleInAppPurchaseService extends InAppPurchaseServiceBase {

	/**
	 * Holds each subscription's last purchase time and reactivation count, under keys made of the
	 * SKU plus "_LastPurchaseTime" and "_ReactivationCount"; the inventory listener reads and
	 * writes them.
	 */
	@Inject protected UserDataService userDataService;
	
	/**
	 * Both purchase flows pass this same code, so results for either reach the helper through
	 * activityResult.
	 */
	static final int RC_REQUEST = 10001; // arbitrary code for in-app purchase activity
	
	/**
	 * For example, 990000 micros divided by this gives a unit price of 0.99.
	 */
	public static final double	UNIT_TO_MICROS = 1000000.0;				//conversion ratio between unit price and micro price
	
	/**
	 * Null until the first registerObservers and again after destroy; registerObservers treats
	 * null as the signal to build and set up a new helper.
	 */
	IabHelperWrapper mHelper;
    /**
     * Last inventory from a successful query; the purchase listener adds new purchases to it and
     * isPurchasedInInventory reads it, so it stays null until a query succeeds.
     */
    Inventory mSavedInventory;
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// On failure it only logs and returns, leaving the saved inventory, the price maps and
		// mIsBillingSupported unchanged. On success every map below is walked by key, and an entry
		// whose SKU has no details keeps its previous value.
		@Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        				
            logMessage("Query inventory finished.");
            if (result.isFailure()) {
                logMessage("Failed to query inventory: " + result);
                return;
            }
            
            logMessage("Query inventory was successful");
            
            mSavedInventory = inventory;
   	        
            for (Purchase purchaseItem : mSavedInventory.getAllPurchases()) {
            	logMessage("Query inventory: Found in inventory purchase json:" + purchaseItem.getOriginalJson().toString());
            }
            
            //Check the in app status
            for (Map.Entry<String, String> entry : mStorePricesMap.entrySet()) {
            	// Each in-app SKU gets exactly one callback per successful query: onItemPurchased
            	// when the inventory holds it in PURCHASED state, otherwise onItemPurchaseRefund,
            	// so an item absent from inventory is treated as refunded. The local price stays
            	// "Unknown" for logging when details are missing.
            	String skuID = entry.getKey();
            	
            	SkuDetails details = inventory.getSkuDetails(skuID);
            	String price = "Unknown";
            	if (details == null) {
            		System.out.println("Item " + skuID + " does not exist");
            	} else {
            		price = details.getPrice();
            		entry.setValue(price);
            	}

                if (inventory.hasPurchase(skuID) && inventory.getPurchase(skuID).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                	logMessage("skuID " + skuID + " purchased restored. Price: " + price);
                	onItemPurchased(skuID);
                }
                else {
                	logMessage("skuID " + skuID + " refund restored. Price: " + price);
                	onItemPurchaseRefund(skuID);
                }
            }
            
            //Check the subscriptions status
            for (Map.Entry<String, String> entry : mSubscriptionsStorePricesMap.entrySet()) {
            	String skuID = entry.getKey();

            	SkuDetails details = inventory.getSkuDetails(skuID);
            	String price = "Unknown";
            	if (details == null) {
            		System.out.println("Item " + skuID + " does not exist");
            	} else {
            		price = details.getPrice();
            		entry.setValue(price);
            	}

            	// Both default to 0. Because both parses share one try block, a stored time that
            	// fails to parse leaves both at 0, while a valid time with a bad count keeps the
            	// time and resets the count to 0.
            	long lastPurchaseTime = 0;
            	int lastReactivationCount = 0;
            	
            	try {
            		
                	lastPurchaseTime = Long.parseLong(userDataService.get(skuID + "_LastPurchaseTime"));
                	lastReactivationCount = Integer.parseInt(userDataService.get(skuID + "_ReactivationCount"));
            	
            	} catch (Exception ex) {
            		if(ex != null && ex.getMessage()!=null) {
            			System.out.println("QueryInventoryFinishedListener() Exception: " + ex.getMessage());
            		}
                }
            	
            	try {            		
            		boolean isPurchased = inventory.hasPurchase(skuID); 
            		
            		if (isPurchased) {
                    	logMessage("skuID " + skuID + " purchased restored. Price: " + price);
            			Purchase purchase = inventory.getPurchase(skuID);
            			long newLastPurchaseTime = purchase.getPurchaseTime();
            			
            			// A changed purchase time counts as a new activation. Example: stored time
            			// 1000 and count 2, inventory time 2000, so the count becomes 3 and both
            			// are stored; a later query still seeing 2000 changes nothing. With
            			// nothing stored, the first owned subscription gives count 1.
            			if (lastPurchaseTime != newLastPurchaseTime) {
            				lastPurchaseTime = newLastPurchaseTime;
            				
            				lastReactivationCount++;
            				
                        	userDataService.put(skuID + "_LastPurchaseTime", String.valueOf(lastPurchaseTime));
                        	userDataService.put(skuID + "_ReactivationCount", String.valueOf(lastReactivationCount));
            			}
            			
                    	onItemPurchased(skuID);
                    }
                    else {               		
                    	logMessage("skuID " + skuID + " refund restored. Price: " + price);
                    	onItemPurchaseRefund(skuID);
                    }
            		
            		// For a subscription never bought and nothing stored, lastPurchaseTime is 0,
            		// so the date passed on is the epoch start as formatted by Date.toString in
            		// the device time zone.
            		Date date = new Date(lastPurchaseTime);
            		String dateString = date.toString();
            		
    				ActionUtilsWrapperJni acsActionWrapper = new ActionUtilsWrapperJni();
            		// Called for every subscription in the map, owned or not; an exception here or
            		// in the callbacks is caught and printed so the remaining subscriptions are
            		// still processed.
            		acsActionWrapper.inAppPurchaseUpdate(skuID, String.valueOf(lastReactivationCount), dateString, isPurchased);
            	}
            	catch (Exception ex) {
                    if(ex != null && ex.getMessage()!=null) {
            			System.out.println("QueryInventoryFinishedListener() Exception: " + ex.getMessage());
                    }
            	}
            }
            
            //Check consumables price
            for (Map.Entry<String, String> entry : mConsumablesStorePricesMap.entrySet()) {
            	// Consumables only get their price text refreshed; no owned or refund callback is
            	// made for them.
            	String skuID = entry.getKey();

                SkuDetails details = inventory.getSkuDetails(skuID);
                if(details == null) {
        		    System.out.println("Item " + skuID + " details does not exist");
                } else {
	                String price = details.getPrice();	            	
	                entry.setValue(price);
                }
            }
            
            //Check consumables currency code
            for (Map.Entry<String, String> entry : mStoreCurrencyCodes.entrySet()) {
            	// Fills the currency code for each SKU already present in this map; entries are
            	// never added or removed here.
            	String skuID = entry.getKey();
                
                SkuDetails details = inventory.getSkuDetails(skuID);
                if(details == null) {
        		    System.out.println("Item " + skuID + " details does not exist");
                } else {
	                String currencyCode = details.getPriceCurrencyCode();	            	
	                entry.setValue(currencyCode);
                }
            }
            
            //Check consumables price value
            for (Map.Entry<String, Float> entry : mStorePriceValues.entrySet()) {
            	String skuID = entry.getKey();

                SkuDetails details = inventory.getSkuDetails(skuID);
                if(details == null) {
        		    System.out.println("Item " + skuID + "details does not exist");
                } else {
	                // Micros become a float unit price, for example 1990000 micros gives 1.99.
	                Float priceValue = details.getPriceAmountMicros() / 1E06F;	            	
	                entry.setValue(priceValue);
                }
            }

            //Update Params, once every price is known
            updateParams();

        	// Reached only after a successful query has been processed; a failed query returns
        	// earlier and leaves the flag as it was.
        	mIsBillingSupported = true;
        } 
    };
    
    // Callback when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// ITEM_ALREADY_OWNED is handled as a success, so an owned item is unlocked again but sends
		// no analytics. Any other failure tells native code through inAppPurchaseRefund and
		// returns. On success the purchase joins the saved inventory, the receipt is stored, and
		// the product id decides the outcome.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished, with result:" + result.getMessage());
            boolean itemAlreadyOwned = false;
            if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            	itemAlreadyOwned = true;
            }
            
            if (result.isFailure() && !itemAlreadyOwned) {
				logMessage("Error purchasing: " + result.getMessage());
				ActionUtilsWrapperJni acsActionWrapper = new ActionUtilsWrapperJni();
				acsActionWrapper.inAppPurchaseRefund();				
				return;
			}
			else {
		        Log.d(TAG, "Purchase finished, with purchase: " + purchase.getSku());
		        String itemID = purchase.getSku();
		        // Needs an earlier successful inventory query, since mSavedInventory is set only
		        // in the query listener.
		        mSavedInventory.addPurchase(purchase);

				logMessage("Purchase successful: " + itemID + " (was already owned?" + itemAlreadyOwned + ")");
				logMessage("Successful Purchase json:" + purchase.getOriginalJson().toString());
				
				SkuDetails details = mSavedInventory.getSkuDetails(itemID);
				
				// Analytics are sent only for a fresh purchase whose SKU details are known and
				// whose price is above zero. Example: 2490000 micros gives 2.49, reported as
				// "2.49" with the item's currency code.
				if (!itemAlreadyOwned) {
					if(details != null) {
						double value = details.getPriceAmountMicros()/UNIT_TO_MICROS;
						String priceValue = Double.toString(value); 
						String currencyCode = details.getPriceCurrencyCode();
						logMessage("Reporting purchase to AppsFlyer with currency code: " + currencyCode + " and Price: " + priceValue);
						
						if(value > 0.0) {
							
							ServiceManager sm = ServiceManager.instance();
							if(sm != null) {
								sm.getAnalytics().reportPurchase(priceValue, currencyCode, itemID);
							}
							logAnalyticsForPurchase(itemID, AnalyticsService.ANALYTICS_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
						} else {
							logMessage("priceAmount is 0, did not send analytic for purchase (item id : " + itemID + ")");
						}
					} else {
						logMessage("items details are nil, could not send analytic for purchase (item id : " + itemID + ")");
					}				
				}
				
				// Stored in the inherited purchaseReceipt as the original purchase JSON, a "$"
				// separator, then the signature.
				purchaseReceipt = purchase.getOriginalJson() + "$" + purchase.getSignature();
				
				String productId = itemID;
				// In test mode the purchase arrives under the test SKU, so the requested mSku
				// decides which map the product belongs to; the consumable branch still saves and
				// logs under itemID.
				if (mTestInAppFlag != null) {
					productId = mSku;
				}
				if (mStoreToUserDataBidiMap.get(productId) != null) {
					onItemPurchased(productId);
					updateParams();
				} else if (mConsumablesStoreToUserDataBidiMap.get(productId) != null) {
					// Saved and logged before consuming; the consume has no listener, and if the
					// wrapper is busy it is refused and only logged. The wrapper clears its
					// Purchase state before calling this listener, so the purchase that just
					// finished does not block this consume.
					saveConsumablePurchaseInformation(itemID);
					logAnalyticsForPurchaseConsumableItem(itemID);
					
					mHelper.consumeAsync(purchase, null);
					
		    		// The last "_"-separated part of the product id goes to native code; for
		    		// "pack_coins_100" that is "100", and an id without "_" is passed whole.
		    		String[] parts = productId.split("_");
		    		
					ActionUtilsWrapperJni acsActionWrapper = new ActionUtilsWrapperJni();
					acsActionWrapper.newPurchase(parts[parts.length - 1]);
				} else if (mSubscriptionsStoreToUserDataBidiMap.get(productId) != null) {
					onItemPurchased(productId);
					updateParams();
				} else {
					// Reached when the product id is in none of the three maps; assertTrue(false)
					// throws an AssertionFailedError out of the listener.
					Assert.assertTrue(false); // invalid item purchased for store.
				}
			}
		}
	};
		
	/**
	 * Builds one SKU list from the keys of the in-app, consumable and subscription maps, in that
	 * order, and passes isOnline as the helper's flag for fetching SKU details. Nothing is queried
	 * when mHelper is null, and the wrapper drops the request if another billing operation is
	 * still running.
	 */
	private void prepareItemsAndQuery(boolean isOnline) {
    	List<String> skuList = new ArrayList<String> ();
    	
    	MapIterator it = mStoreToUserDataBidiMap.mapIterator();
    	while(it.hasNext()) {
    		it.next();
    		String skuID = (String)it.getKey();
    		skuList.add(skuID);
    	}
    	
    	it = mConsumablesStoreToUserDataBidiMap.mapIterator();
    	while(it.hasNext()) {
    		it.next();
    		String skuID = (String)it.getKey();
    		skuList.add(skuID);
    	}
    	
    	it = mSubscriptionsStoreToUserDataBidiMap.mapIterator();
    	while(it.hasNext()) {
    		it.next();
    		String skuID = (String)it.getKey();
    		skuList.add(skuID);
    	}
    	
    	if (mHelper != null) {
            // Last thing we do, starting the results listener.
            mHelper.queryInventoryAsync(isOnline, skuList, mGotInventoryListener);
    	}	
	}
	
	/**
	 * The first call builds the helper, starts setup and queries only once setup succeeds. Later
	 * calls skip setup; checkSetupDone throws while setup is unfinished or has failed, and then
	 * the query is skipped.
	 */
	@Override
	synchronized protected void registerObservers(boolean isOnline) {
		if (mHelper == null) {
			String googlePublicKey1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiy6zzwqvR";
			String googlePublicKey2 = "pHQ0IPwKB2qVceJJ2NwPuB50YMT0UYOCJ+DnlLnkxqCMys9D6SIxX6FgPY8dmGUH0kfAswmH9P4VxRcam";
			String googlePublicKey3 = "f6SQGv4bzRcp2Y1RZADV+seEakjqr79rLmWsrGbxxUGCaU29WrHY/8clXtCnuHAdx9uHsOKVbXlmOdkH7Qx6";
			String googlePublicKey4 = "S7hiWXCTL2aH+jmDrZN1QGchuX0zyDUVgtSJmxPa4a1LM3Wia1MwcfgK6ypVx33sleWukUhXmDlw3l6TnrW+6DY";
			String googlePublicKey5 = "qZFMYDjfm2KPHOj3bk1zUmCE2Uu26O3oGhXsCUTE5mqhSDQql/T9MThlcRhLF8adBOHE1zOBpRfFraOwIDAQA";

			String base64EncodedPublicKey = googlePublicKey1 + '9' + googlePublicKey2 + googlePublicKey3 + googlePublicKey4 + googlePublicKey5 + 'B';
		    // A key supplied by the main activity replaces the built-in one whenever it is
		    // non-null.
		    if(mMainActivity.getInAppKey() != null) {
		    	base64EncodedPublicKey = mMainActivity.getInAppKey();
		    }
	        mHelper = new IabHelperWrapper(mMainActivity.getApplicationContext(), base64EncodedPublicKey);
	        mHelper.enableDebugLogging(mMainActivity.isLogEnable());
	
	        logMessage("Starting setup.");
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            @Override
				public void onIabSetupFinished(IabResult result) {
                    logMessage("Setup finished.");
	
	                if (!result.isSuccess()) {
	                    logMessage("Problem setting up in-app billing: " + result);
	                    return;
	                }
	                
	                logMessage("Setup successful. Querying inventory.");
	
	                // isOnline is captured from the call that started setup, so the first query
	                // uses that call's flag.
	                prepareItemsAndQuery(isOnline);
	            }
	        });
		} else {
	        try {
	        	mHelper.checkSetupDone("querying");
	        } catch (Exception ex) {
	            if(ex != null && ex.getMessage()!=null) {
	    			System.out.println("purchaseImpl() Exception: " + ex.getMessage() + ". Do not query inventory");
	            }
	            
	            return;
	        }
	        
	        prepareItemsAndQuery(isOnline);
		}
	}
	
	/**
	 * True only when a helper exists and recognises and handles the result; otherwise false,
	 * including after destroy.
	 */
	@Override
	public boolean activityResult(int requestCode, int resultCode, Intent data) {
		boolean resultOk = false;		
		logMessage("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// Pass on the activity result to the helper for handling.
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            logMessage("onActivityResult handled by IABUtil.");
            resultOk = true;
        }
		
		return resultOk;
	}

	/**
	 * Buys mSku, or in test mode consumes the test item first and then buys it. A SKU is treated
	 * as a subscription only if the subscriptions map holds it. Any exception, including one from
	 * a null mHelper before registerObservers, is caught and printed, so the caller gets no
	 * failure signal.
	 */
	@Override
	synchronized public void purchaseImpl() {
		
        try {
        	String tempSku = mSku;
        	
        	//for test
        	if (mTestInAppFlag != null) {
        		tempSku = mTestInAppFlag;
        		mHelper.consumeTestItem(mTestInAppFlag);
        	}
        	
    		logMessage("Launching purchase for " + mSku);
    		//check whether subs
        	if(mSubscriptionsStoreToUserDataBidiMap.get(tempSku) == null) {
        		mHelper.launchPurchaseFlow(mMainActivity, tempSku, RC_REQUEST, mPurchaseFinishedListener);
        	}
        	else {
        		mHelper.launchSubscriptionPurchaseFlow(mMainActivity, tempSku, RC_REQUEST, mPurchaseFinishedListener);
        	}
            
        } catch (Exception ex) {
            System.out.println("in app purchase: purchaseImpl() Exception");
            if(ex != null && ex.getMessage()!=null) {
    			System.out.println("purchaseImpl() Exception: " + ex.getMessage());
            }
        }
	}
	
	@Override
	public void stop() {
	}

	/**
	 * After this the next registerObservers creates and sets up a fresh helper, and activityResult
	 * returns false until then.
	 */
	@Override
	public void destroy() {		
	    logMessage("Helper destroyed");
	    if(mHelper != null) {
	    	mHelper.dispose();
	    }
	    mHelper = null;
	}
	
	/**
	 * Builds a subscription Purchase with response code 0 and the current time as purchase time,
	 * then hands it straight to the listener without the store. If the JSON fails to parse, the
	 * listener receives a null purchase.
	 */
	private void simulateLaunchSubscriptionPurchaseFlow (Activity act, String sku, int requestCode,
            IabHelper.OnIabPurchaseFinishedListener listener) {
		//Result
		IabResult result = new IabResult(0, "Fake success message");
		
		//PurchaseInfo
		
		Purchase purchase = null;
		long time = System.currentTimeMillis();
		String timeString = Long.toString(time);
		
		String originalJson = "{\n" +
		    "\t\t\t\t\"packageName\":\"com.tabtale.teletubbies\",\"productId\":\"com.tabtale.teletubbies_monthlytest\",\n" +
		    "\t\t\t\"purchaseTime\":"+ timeString +",\"purchaseState\":0,\n" +
		    "\t\t\t\"purchaseToken\":\"kbcelebjkihkfdgdimoaacmf.AO-J1OyZLr7LlvA91Tn9cJ1y8jLeA8NSHCj7Pja-RkhImMUmFSo0wcdkSN7h1eINS_9Kn4xlIb1BO4mhDRXmJDeOsdsalJFdVxEJOOZsHE_n0Jq_HTwtwa9ufl_g6ODYx9xk3jY17yhRtbxY1pn36KijeWNoQQUPig\",\n" +
		    "\t\t\t\"autoRenewing\":true\n" +
		    "\t\t}";
		try {
			purchase = new Purchase(IabHelper.ITEM_TYPE_SUBS, originalJson, "DoesThisMatter");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listener.onIabPurchaseFinished(result, purchase);
	}
	
	/**
	 * False before the first successful query; afterwards it reflects the saved inventory plus
	 * purchases added by the purchase listener, until the next query replaces it.
	 */
	@Override
	public boolean isPurchasedInInventory(String key) {
		if(mSavedInventory != null) {
			return mSavedInventory.hasPurchase(key);
		}
		
		return false;
	}
	
	
	/**
	 * The operation the wrapper is waiting on; None means free. Each async call sets its own value
	 * and its callback resets it to None.
	 */
	enum IabOperation {
		None,
		Query,
		Purchase,
		PurchaseSubscription,
		Consume
	}
	/*
	 * Runs IabHelper async operations one at a time; a new one is refused while another is in progress.
	 */
	class IabHelperWrapper {
		/**
		 * Created in the constructor; every public method forwards to it while holding the
		 * wrapper's lock.
		 */
		private IabHelper mHelper;
		/**
		 * Set when an async call starts and reset in its callback before the caller's listener
		 * runs, so that listener may start the next operation. A request arriving while this is
		 * not None is logged and dropped, not queued, and its listener is never called.
		 */
		private IabOperation mOngoingAsyncOperation = IabOperation.None;
		
		public IabHelperWrapper(Context ctx, String base64PublicKey) {
			mHelper = new IabHelper(ctx, base64PublicKey);
		}
		
		/**
		 * The callback resets the state only if it still says Query; any other value means another
		 * path changed it, which is logged, and the caller's listener is still called.
		 */
		synchronized public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSubscriptions, final IabHelper.QueryInventoryFinishedListener listener) {
			if(mHelper != null && mOngoingAsyncOperation == IabOperation.None) {
				mOngoingAsyncOperation = IabOperation.Query;
				
				mHelper.queryInventoryAsync(querySkuDetails, moreSubscriptions, new IabHelper.QueryInventoryFinishedListener() {
					
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						if (mOngoingAsyncOperation == IabOperation.Query) {
							mOngoingAsyncOperation = IabOperation.None;
						} else if (mOngoingAsyncOperation == IabOperation.None) {
							logMessage("IabHelperWrapper - Query operation was done but something else ended the operation - very dangerous (might crash).");
						} else {
							logMessage("IabHelperWrapper - Query operation was done but something else started another operation - very dangerous (might crash).");
						}
						
						if (listener != null) {
							listener.onQueryInventoryFinished(result, inv);
						}
					}
				});
			}
			else if (mHelper != null) { 
				logMessage("IabHelperWrapper - Async query operation aborted because it waited for another async operation: " + mOngoingAsyncOperation.toString());
			}
		}
		
		synchronized public void enableDebugLogging(boolean enable) {
			mHelper.enableDebugLogging(enable);
		}
		
		synchronized public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
			mHelper.startSetup(listener);
		}
		
		synchronized public void checkSetupDone(String operation) {
			mHelper.checkSetupDone(operation);
		}
		
		/**
		 * Not gated by the operation state, so a result reaches the helper whenever the helper
		 * exists; the purchase callbacks then reset the state.
		 */
		synchronized public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			boolean handled = false;
			
			if (mHelper != null) {
				handled = mHelper.handleActivityResult(requestCode, resultCode, data);
			}
			
			return handled;
		}
				
		/**
		 * Same pattern as the query with the Consume state; a null listener is accepted because
		 * the callback checks for it.
		 */
		synchronized public void consumeAsync(Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
			if (mHelper != null && mOngoingAsyncOperation == IabOperation.None) {
				mOngoingAsyncOperation = IabOperation.Consume;
				
				mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						
						if (mOngoingAsyncOperation == IabOperation.Consume) {
							mOngoingAsyncOperation = IabOperation.None;
						} else if (mOngoingAsyncOperation == IabOperation.None) {
							logMessage("IabHelperWrapper - Consume operation was done but something else ended the operation - very dangerous (might crash).");
						} else {
							logMessage("IabHelperWrapper - Consume operation was done but something else started another operation - very dangerous (might crash).");
						}
						
						if (listener != null) {
							listener.onConsumeFinished(purchase, result);
						}
					}
				});
			}
			else if (mHelper != null && mOngoingAsyncOperation != IabOperation.None ) { 
				logMessage("IabHelperWrapper - Async consume operation aborted because it waited for another async operation: " + mOngoingAsyncOperation.toString());
			}
		}
		
		/**
		 * Forwarded directly, with no check or change of the operation state.
		 */
		synchronized public void consumeTestItem(String sku) {
			mHelper.consumeTestItem(sku);
		}
		
		synchronized public void launchPurchaseFlow(Activity act, String sku, int requestCode,
				                                    final IabHelper.OnIabPurchaseFinishedListener listener) {
			// Also requires finished setup; when the state is None but setup is not done, nothing
			// is launched and only isSetupDone's message is printed.
			if (mHelper != null && mOngoingAsyncOperation == IabOperation.None && isSetupDone("launchPurchaseFlow")) {
				mOngoingAsyncOperation = IabOperation.Purchase;
				
				mHelper.launchPurchaseFlow(act, sku, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
					
					IabHelper.OnIabPurchaseFinishedListener mListener = listener;
					
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						
						if (mOngoingAsyncOperation == IabOperation.Purchase) {
							mOngoingAsyncOperation = IabOperation.None;
						} else if (mOngoingAsyncOperation == IabOperation.None) {
							logMessage("IabHelperWrapper - launchPurchaseFlow operation was done but something else ended the operation - very dangerous (might crash).");
						} else {
							logMessage("IabHelperWrapper - launchPurchaseFlow operation was done but something else started another operation - very dangerous (might crash).");
						}
						
						if (listener != null) {
							listener.onIabPurchaseFinished(result, purchase);
						}
					}
				});
			}
			else if (mHelper != null && mOngoingAsyncOperation != IabOperation.None ) { 
				logMessage("IabHelperWrapper - Async purchase operation aborted because it waited for another async operation: " + mOngoingAsyncOperation.toString());
			}
		}
		
		/**
		 * Mirrors launchPurchaseFlow with its own PurchaseSubscription state, so mismatch messages
		 * name the subscription flow.
		 */
		synchronized public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
	            												final IabHelper.OnIabPurchaseFinishedListener listener) {
			if (mHelper != null && mOngoingAsyncOperation == IabOperation.None && isSetupDone("launchSubscriptionPurchaseFlow")) {
				mOngoingAsyncOperation = IabOperation.PurchaseSubscription;
				
				mHelper.launchSubscriptionPurchaseFlow(act, sku, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
					
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						
						if (mOngoingAsyncOperation == IabOperation.PurchaseSubscription) {
							mOngoingAsyncOperation = IabOperation.None;
						} else if (mOngoingAsyncOperation == IabOperation.None) {
							logMessage("IabHelperWrapper - launchSubscriptionPurchaseFlow operation was done but something else ended the operation - very dangerous (might crash).");
						} else {
							logMessage("IabHelperWrapper - launchSubscriptionPurchaseFlow operation was done but something else started another operation - very dangerous (might crash).");
						}
						
						if (listener != null) {
							listener.onIabPurchaseFinished(result, info);
						}
					}
				});
			}
			else if (mHelper != null && mOngoingAsyncOperation != IabOperation.None ) { 
				logMessage("IabHelperWrapper - Async purchase operation aborted because it waited for another async operation: " + mOngoingAsyncOperation.toString());
			}
		}
	
		/**
		 * Leaves mOngoingAsyncOperation as it is; destroy discards the whole wrapper, and a new
		 * one starts at None.
		 */
		synchronized public void dispose() {
			mHelper.dispose();
		}
		
		//If mHelper is not null will return true only if setup done
		//if mHelper is null will return false
		synchronized public boolean isSetupDone(String operation) {
			// Any exception from checkSetupDone, such as the one thrown before setup finishes,
			// becomes false after its message is printed.
			boolean done = false;
			
	        try {
	        	mHelper.checkSetupDone(operation);
	        	done = true;
	        } catch (Exception ex) {
	            if(ex != null && ex.getMessage()!=null) {
	    			System.out.println("purchaseImpl() Exception: " + ex.getMessage() + ". Do not query inventory");
	            }
	        }
	        
	        return done;
		}
	}
	
}
