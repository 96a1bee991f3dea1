package com.privotec.mobile.acs.services.billing.google.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.PlayStore;

import java.util.List;

/**
 * In-app billing through the Play Store: setup, the inventory of owned purchases and listed
 * products, the purchase flow (the store's purchase screen answers through the activity's result),
 * and consumption. A purchase counts only when its signature verifies with the app's key.
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Negative, so that it is never confused with a store response code.
     */
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Every listener callback is posted here, so listeners always run on the main thread.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private boolean mSetupDone;
    private boolean mDebugLog;
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context, so that the helper does not keep the activity alive.
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void log(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        int response = PlayStore.isBillingSupported(mContext.getPackageName(), ITEM_TYPE_INAPP);
        // Only in-app billing is checked. Subscriptions are not tested at setup.
        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
        log("setup: " + response);
        // The listener is called on the caller's thread before startSetup returns.
        listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing unavailable."));
    }

    public void checkSetupDone(String operation) {
        // Every operation except consumeTestItem and dispose needs a successful setup first.
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Owned purchases of both kinds and, with querySkuDetails, the listed products of skus; the
     * listener hears on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // The store calls block, so each query runs on a thread of its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    for (String type : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS }) {
                        for (String[] owned : PlayStore.getPurchases(mContext.getPackageName(), type)) {
                            // owned[0] is the purchase JSON and owned[1] its signature. A purchase
                            // that fails verification is left out of the inventory, not reported
                            // as an error.
                            if (Security.verifyPurchase(mPublicKey, owned[0], owned[1])) {
                                inventory.addPurchase(new Purchase(type, owned[0], owned[1]));
                            } else {
                                log("purchase signature does not verify: " + owned[0]);
                            }
                        }
                        if (querySkuDetails) {
                            // The same skus list is queried for both kinds; each call returns the
                            // listed products of that kind.
                            for (String details : PlayStore.getSkuDetails(mContext.getPackageName(), type, skus)) {
                                inventory.addSkuDetails(new SkuDetails(type, details));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including malformed purchase JSON, ends the loop. The listener
                    // then gets ERROR together with whatever the inventory had gathered so far.
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e.getMessage());
                }
                final IabResult answer = result;
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(answer, inventory);
                    }
                });
            }
        }, TAG).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Opens the store's purchase screen; its answer arrives through handleActivityResult.
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        // Only one purchase is tracked at a time. A second launch before the first answers
        // replaces the request code, the item type and the listener.
        mRequestCode = requestCode;
        mPurchasingItemType = itemType;
        mPurchaseListener = listener;
        activity.startActivityForResult(PlayStore.getBuyIntent(mContext.getPackageName(), sku, itemType), requestCode);
    }

    /**
     * True when the result was the purchase screen's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or results arriving after the listener was used or
        // disposed, are left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the call, so a repeated result is not delivered twice and the listener
        // can launch a new purchase.
        mPurchaseListener = null;
        // No data counts as a user cancel (1). Data without a response code counts as ERROR (6).
        int response = data != null ? data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR) : BILLING_RESPONSE_RESULT_USER_CANCELED;
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase did not go through."), null);
            return true;
        }
        String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Only a purchase whose signature verifies is handed on. Otherwise the listener gets -1003
        // and no purchase.
        if (!Security.verifyPurchase(mPublicKey, json, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            return true;
        }
        try {
            // The Purchase constructor throws on malformed JSON or a missing productId.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(mPurchasingItemType, json, signature));
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks, so it runs on its own thread.
                int response = PlayStore.consumePurchase(mContext.getPackageName(), purchase.getToken());
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume." : "Consume failed.");
                // With no listener the purchase is still consumed; the result just goes
                // unreported.
                if (listener != null) {
                    mMain.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(purchase, result);
                        }
                    });
                }
            }
        }, TAG).start();
    }

    /**
     * Consumes an owned test product, so that it can be bought again.
     */
    public void consumeTestItem(String sku) {
        // Runs on the calling thread and blocks. It needs no setup and does not verify signatures.
        // Entries that do not parse are skipped.
        for (String[] owned : PlayStore.getPurchases(mContext.getPackageName(), ITEM_TYPE_INAPP)) {
            try {
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, owned[0], owned[1]);
                if (purchase.getSku().equals(sku)) {
                    PlayStore.consumePurchase(mContext.getPackageName(), purchase.getToken());
                }
            } catch (Exception e) {
                log("bad owned purchase: " + e.getMessage());
            }
        }
    }

    public void dispose() {
        // After this, every operation throws until startSetup runs again, and a late purchase
        // result is not handled.
        mSetupDone = false;
        mPurchaseListener = null;
    }
}
