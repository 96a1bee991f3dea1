/*
 * Connects the app's billing base class to the Amazon in-app purchasing SDK. start registers a
 * listener and asks for user data. Each SDK callback is handed to an AsyncTask: the user-data task
 * records the user, requests product data for every SKU held in the price maps, and then requests
 * purchase updates. The product-data task fills the price, value and currency-symbol maps. The
 * purchase and purchase-update tasks grant or refund items and confirm fulfillment. The current
 * user selects a separate SharedPreferences file, which stores whether the next purchase-updates
 * query starts from the beginning of the purchase history.
 */
package com.privotec.mobile.acs.services.billing.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;

public class AmazonInAppPurchaseService extends InAppPurchaseServiceBase {
    // Keys in SharedPreferences
    private final String TAG = AmazonInAppPurchaseService.class.getSimpleName();
    /**
     * Per-user preference key holding "true" or "false", read with Boolean.valueOf. An absent key
     * is read as "true", so a new user's first getPurchaseUpdates asks for the full history. After
     * a successful updates response it is set to "false", so later queries only fetch changes.
     */
    private static final String RESET_PURCHASE_UPDATES = "ResetPurchaseUpdates";
    /**
     * Static, so every instance of this service shares one listener. start always replaces it;
     * registerObservers only creates it when none exists yet.
     */
    private static AmazonPurchaseListener mPurchaseListener = null;
    /**
     * Null until a successful user-data response or a purchase response supplies a user. It
     * selects the preferences file and the marketplace used for currency formatting.
     */
    private UserData currentUserData;
    /**
     * Maps SKU to the single currency character split off the store's price string by
     * getPriceFromString. It is filled only for ENTITLED products.
     */
    protected static Map<String, String>mStoreCurrencySymbols = new HashMap<String,String>();

    @Override
    protected void registerObservers(boolean isOnline) {
        if(mPurchaseListener == null)
        {
            mPurchaseListener = new AmazonPurchaseListener(mMainActivity.getApplicationContext());

        }

        PurchasingService.registerListener(mMainActivity.getApplicationContext(), mPurchaseListener);
    }

    /**
     * Maps the product id to its name, then checks the stored DB value for the purchased marker. A
     * missing value gives false.
     */
    public boolean isPurchasedInInventory(String productId)
    {
        String storeValue = getProductName(productId);
        String dbValue = getDBPurchaseValue(storeValue);

        boolean isPurchased = false;
        if (dbValue != null)
        {
            isPurchased = (dbValue.contains(PURCHASED_ITEM_YES_STR));
        }
        return isPurchased;
    }

    @Override
    public void purchaseImpl() {

        /*
         * Call Purchase for the given sku
         */
        Log.v(TAG, "purchaseImpl() mSku=" + mSku);
        try
        {
            PurchasingService.purchase(mSku);
        }catch (Exception ex)
        {
            Log.v(TAG,"purchaseImpl() Exception\n"+ex.getMessage());
        }
        Log.v(TAG, "purchaseImpl() <---");
    }



    @Override
    public void start(boolean buyAll) {
        super.start(buyAll);
        Log.v(TAG, "start() buyAll=" + buyAll);
        Context ctx = mMainActivity.getApplicationContext();
        mPurchaseListener = new AmazonPurchaseListener(ctx);
        Log.v(TAG, "Sandbox mode=" + PurchasingService.IS_SANDBOX_MODE);
        PurchasingService.registerListener(ctx, mPurchaseListener);

        PurchasingService.getUserData();
    }

    @Override
    public void activityResumes() {
        if (null != mPurchaseListener) {
            Log.v(TAG, "activityResumes() calling getUserData");
            PurchasingService.getUserData();
        }
    }

    @Override
    public String getProductCurrencySymbol(String productName) {
        String amazonStorePrice = null;
        String productID = getProductId(productName);
        amazonStorePrice = mStoreCurrencySymbols.get(productID);
        return amazonStorePrice;
    }

    @NonNull
    private NumberFormat getUserCurrencyFormat() {
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

        Currency currency;
        if (currentUserData != null) {
            currency = Currency.getInstance(new Locale(Locale.getDefault().getLanguage(), currentUserData.getMarketplace()));
        } else {
            currency = Currency.getInstance(Locale.getDefault());
        }

        currencyFormat.setCurrency(currency);

        return currencyFormat;
    }

    @Override
    public String getProductPriceAndCurrencyString(String productName, float priceDivisionFactor) {

        String productID = getProductId(productName);
        Float tempPrice = mStorePriceValues.get(productID);
        NumberFormat currencyFormat = getUserCurrencyFormat();

        String formatedPrice = currencyFormat.format(tempPrice / priceDivisionFactor);
        // A fixed string is returned only when formatting gave an empty result, billing is not
        // supported, and the product is the ads-only product.
        if ((formatedPrice == null || formatedPrice.isEmpty()) && !mIsBillingSupported && (productName.compareTo(mInAppAdsOnlyProductId) == 0)) {
            formatedPrice = "3.99$";
        }

        return formatedPrice;
    }

    UserData getCurrentUserData() {
        return currentUserData;
    }

    /**
     * The user is replaced whenever it does not match the current one. A null argument therefore
     * clears currentUserData.
     */
    void setCurrentUser(UserData currentUser) {
        if (!compareToCurrentUserData(currentUser)) {
            this.currentUserData = currentUser;
        }
    }

    /**
     * True only when both users are present and both the user id and the marketplace match,
     * ignoring case. A null id or marketplace on the argument counts as a mismatch.
     */
    boolean compareToCurrentUserData(UserData userData) {
        return userData != null &&
                currentUserData != null &&
                userData.getUserId() != null &&
                userData.getMarketplace() != null &&
                userData.getUserId().equalsIgnoreCase(currentUserData.getUserId()) &&
                userData.getMarketplace().equalsIgnoreCase(currentUserData.getMarketplace());
    }

    private SharedPreferences getSharedPreferencesForCurrentUser() {
        UserData currentUser = getCurrentUserData();
        // Each user gets a separate preferences file named after UserData.toString(), or "default"
        // with no user. Changing the user therefore switches which RESET_PURCHASE_UPDATES value is
        // read.
        SharedPreferences sharedPreferences = mMainActivity.getSharedPreferences(currentUser == null ? "default" : currentUser.toString(), Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    @Override
    protected void setUserPreferences(String key, String value) {
        super.setUserPreferences(key,value);
        // Writes go to the per-user file under a lock on this, and commit blocks until the write
        // is stored. This matters because the background tasks also call setUserPreferences.
        synchronized(this)
        {
            SharedPreferences.Editor editor = getSharedPreferencesForCurrentUser().edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    protected String getUserPreferences(String key) {
        return getSharedPreferencesForCurrentUser().getString(key,null);
    }

    @Override
    protected void saveUserPreferences() {
        super.saveUserPreferences();
    }


    private void printReceipt(Receipt receipt) {
        // Subscription receipts also log the period from purchase date to cancel date.
        if (receipt.getProductType() == ProductType.SUBSCRIPTION) {
            mMainActivity.log(String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s to %s",
                    receipt.getProductType(),
                    receipt.getSku(),
                    receipt.getPurchaseDate().toString(),
                    receipt.getCancelDate().toString()));
        } else {
            mMainActivity.log(String.format("Receipt: ItemType: %s Sku: %s ",
                    receipt.getProductType(),
                    receipt.getSku()));
        }
    }

    /**
     * Every callback only hands the response to a new AsyncTask. The processing therefore happens
     * in doInBackground, and any UI refresh happens in onPostExecute.
     */
    private class AmazonPurchaseListener implements PurchasingListener {
        private final String TAG = AmazonPurchaseListener.class.getSimpleName();
        public AmazonPurchaseListener(Context applicationContext) {
        }

        @Override
        public void onUserDataResponse(UserDataResponse userDataResponse) {
            Log.v(TAG, "onUserDataResponse() Response:\n"+userDataResponse);
            new GetUserDataAsyncTask().execute(new UserDataResponse[]{userDataResponse});
        }

        @Override
        public void onProductDataResponse(ProductDataResponse productDataResponse) {
            Log.v(TAG, "onProductDataResponse() Response:\n"+productDataResponse);
            new ProductDataAsyncTask().execute(productDataResponse);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            Log.v(TAG, "onPurchaseResponse() Response:\n"+purchaseResponse);
            Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getRequestStatus());
            Log.v(TAG, "ItemDataRequestId:" + purchaseResponse.getRequestId());
            new PurchaseAsyncTask().execute(purchaseResponse);
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdateResponse) {
            Log.v(TAG, "onPurchaseUpdatesRecived() Response:\n"+purchaseUpdateResponse);
            new PurchaseUpdatesAsyncTask().execute(purchaseUpdateResponse);
        }

        /**
         * Strips the currency character from either end of the price string. For example, "$3.99"
         * parses the text after the first character and gives (3.99, '$'). "3.99€" fails that
         * test, parses the text before the last character and gives (3.99, '€'). If neither
         * parses, the result is (-1, '*').
         */
        private Pair<Float, Character> getPriceFromString(String price)
        {
            Pair<Float, Character> priceValue = new Pair<Float,Character>(-1f,'*');
            if (NumberUtils.isNumber(price.substring(1)))
            {
                priceValue = new Pair<Float, Character>(NumberUtils.toFloat(price.substring(1)),price.charAt(0));
            }
            else if (NumberUtils.isNumber(price.substring(0,price.length()-1)))
            {
                priceValue = new Pair<Float, Character>(NumberUtils.toFloat(price.substring(0,price.length()-1)),price.charAt(price.length()-1));
            }
            return priceValue;
        }

        private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
            private final String TAG = PurchaseUpdatesAsyncTask.class.getSimpleName();

            /**
             * Returns true only for a SUCCESSFUL response belonging to the current user. That
             * return value is what makes onPostExecute call updateParams.
             */
            protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
                PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
                Log.v(TAG, "doInBackground() purchaseUpdatesResponse:\n"+purchaseUpdatesResponse);

                // Responses for a different user, or arriving while no user is set, are ignored
                // entirely.
                if (compareToCurrentUserData(purchaseUpdatesResponse.getUserData())) {
                    // Canceled receipts are refunded before the status is checked, so this happens
                    // even for a response that is not SUCCESSFUL.
                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        if (receipt.isCanceled()) {
                            mMainActivity.log("Canceled receipt for Sku " + receipt.getSku());
                            Log.v(TAG, "doInBackground() canceled receipt - calling onItemPurchaseRefund sku="+receipt.getSku());
                            onItemPurchaseRefund(receipt.getSku());
                        }
                    }

                    switch (purchaseUpdatesResponse.getRequestStatus()) {
                        case SUCCESSFUL:
                            for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                                if (!receipt.isCanceled()) {
                                    String sku = receipt.getSku();
                                    // Only ENTITLED receipts are granted here. Every non-canceled
                                    // receipt, whatever its type, is still reported as fulfilled
                                    // and printed.
                                    switch (receipt.getProductType()) {
                                        case ENTITLED:
                                            mMainActivity.log("Restore ENTITLED" + sku);
                                            Log.v(TAG, "doInBackground() success receipt - calling onItemPurchased sku="+sku);
                                            onItemPurchased(sku);
                                            break;
                                    }

                                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                    printReceipt(receipt);
                                }
                            }
                            // Stored only after a successful pass, so the next query for this user
                            // fetches only new updates.
                            setUserPreferences(RESET_PURCHASE_UPDATES, Boolean.toString(false));

                            // Results come in pages. Another request is made while hasMore is set,
                            // and each page is handled by a new task.
                            if (purchaseUpdatesResponse.hasMore()) {
                                mMainActivity.log("Initiating Another Purchase Updates with reset: false");
                                PurchasingService.getPurchaseUpdates(false);
                            }

                            return true;

                        case FAILED:
                            Log.v(TAG, "Restore Amazon In App Failed");
                            break;
                    }
                } else {
                    return false;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                Log.v(TAG, "onPostExecute() updateParams");
                if (success) {
                    updateParams();
                }
            }
        }

        private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
            private final String TAG = PurchaseAsyncTask.class.getSimpleName();

            /**
             * Runs on a background thread. The returned value is not read anywhere, because this
             * task defines no onPostExecute.
             */
            protected Boolean doInBackground(PurchaseResponse... params) {
                PurchaseResponse purchaseResponse = params[0];
                Log.v(TAG, "doInBackground() purchaseResponse:\n"+purchaseResponse);
                // A purchase made by a different user than the one recorded switches the current
                // user. It then queries that user's purchase updates using the reset flag from the
                // new user's preferences file.
                if (!compareToCurrentUserData(purchaseResponse.getUserData())) {
                    Log.v(TAG, "doInBackground() replacing user data. Old:"+currentUserData+" new: "+purchaseResponse.getUserData());
                    setCurrentUser(purchaseResponse.getUserData());
                    boolean resetPurchaseUpdates = Boolean.valueOf(getSharedPreferencesForCurrentUser().getString(RESET_PURCHASE_UPDATES, "true"));
                    Log.v(TAG, "doInBackground() calling getPurchaseUpdates, resetPurchaseUpdates="+resetPurchaseUpdates);
                    PurchasingService.getPurchaseUpdates(resetPurchaseUpdates);
                }

                Receipt receipt = purchaseResponse.getReceipt();

                // The SKU stays empty when the response carries no receipt.
                String sku = "";
                if (receipt != null)
                    sku = receipt.getSku();

                switch (purchaseResponse.getRequestStatus()) {
                    case SUCCESSFUL:
                        switch (receipt.getProductType()) {
                            case ENTITLED:
                                onItemPurchased(sku);
                                Log.v(TAG, "doInBackground() onItemPurchased");
                                logAnalyticsForPurchase(sku,AnalyticsService.ANALYTICS_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
                                break;
                            // Consumables are recorded and logged here rather than granted through
                            // onItemPurchased. The text after the last underscore of the SKU is
                            // passed on; for example, "pack_100" gives "100".
                            case CONSUMABLE:
                                logAnalyticsForPurchase(sku,AnalyticsService.ANALYTICS_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
                                logAnalyticsForPurchaseNew();
                                saveConsumablePurchaseInformation(sku);
                                logAnalyticsForPurchaseConsumableItem(sku);
                                String[] tokens = sku.split("_");
                                ActionUtilsWrapperJni utilsJni = new ActionUtilsWrapperJni();
                                utilsJni.newPurchase(tokens[tokens.length-1]);
                                Log.v(TAG, "doInBackground() new ActionUtilsWrapperJni().newPurchase");
                                break;

                        }

                        printReceipt(receipt);
                        Log.v(TAG, "doInBackground() calling notifyFullfillment");
                        // Fulfillment is confirmed only after the item has been handled, for both
                        // ENTITLED and CONSUMABLE receipts.
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        return true;

                    case FAILED:
                        mMainActivity.log("Failed purchase for request");
                        ActionUtilsWrapperJni jni = new ActionUtilsWrapperJni();
                        jni.inAppPurchaseRefund();
                        Log.v(TAG, "doInBackground() failed. calling ActionUtilsWrapperJni().inAppPurchaseRefund");
                        return false;

                    case ALREADY_PURCHASED:
                        // Grants mSku, the SKU that was requested, because this path does not read
                        // a SKU from a receipt.
                        onItemPurchased(mSku);
                        Log.v(TAG, "doInBackground() alreadyPurchased");
                        return true;

                    case INVALID_SKU:
                        mMainActivity.showMessageBox("INVALID Product ID", mSku);
                        return false;
                }

                return false;
            }
        }

        private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {
            private final String TAG = ProductDataAsyncTask.class.getSimpleName();

            @Override
            protected Void doInBackground(ProductDataResponse... params) {
                ProductDataResponse productDataResponse = params[0];

                // Handles product data requested by GetUserDataAsyncTask. FAILED and other
                // statuses leave the maps and mIsBillingSupported unchanged.
                switch (productDataResponse.getRequestStatus()) {
                    case NOT_SUPPORTED:
                        // NOT_SUPPORTED only logs the unavailable SKUs and then continues into
                        // SUCCESSFUL. Its returned product data is therefore stored the same way.
                        for (String sku : productDataResponse.getUnavailableSkus()) {

                            Log.v(TAG, "Unavailable SKU:" + sku);

                        }
                        // falls through to store the returned product data
                    case SUCCESSFUL:
                        Map<String, Product> products = productDataResponse.getProductData();

                        for (String key : products.keySet()) {
                            Product product = products.get(key);
                            mMainActivity.log(String.format("Item: %s, Type: %s, SKU: %s, Price: %s, Description: %s", product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(), product.getDescription()));

                            // ENTITLED prices are kept in three forms: the raw string, the parsed
                            // number and the currency character. Prices for every other type are
                            // kept only as raw strings in the consumables map.
                            if(product.getProductType() == ProductType.ENTITLED) {
                                Log.v(TAG, "doInBackground() saving in mStorePricesMap: (" + product.getSku() + "," + product.getPrice()+")");
                                mStorePricesMap.put(product.getSku(), product.getPrice());
                                Pair<Float,Character> priceTokens = getPriceFromString(product.getPrice());
                                mStorePriceValues.put(product.getSku(), priceTokens.first);
                                mStoreCurrencySymbols.put(product.getSku(), priceTokens.second.toString());
                            }else{
                                Log.v(TAG, "doInBackground() saving in mConsumablesStorePricesMap: (" + product.getSku() + "," + product.getPrice()+")");
                                mConsumablesStorePricesMap.put(product.getSku(), product.getPrice());
                            }
                        }

                        // This flag is set even when the NOT_SUPPORTED path was taken.
                        mIsBillingSupported = true;
                        break;
                    case FAILED:
                        Log.v(TAG, "doInBackground() got fail response!");
                        break;
                    default:
                        break;
                }

                return null;
            }
        }

        private class GetUserDataAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {
            private final String TAG = GetUserDataAsyncTask.class.getSimpleName();

            @Override
            protected Boolean doInBackground(UserDataResponse... params) {
                UserDataResponse userDataResponse = params[0];

                Log.v(TAG, "doInBackground() userDataResponse:\n"+userDataResponse);

                // On success, the user is recorded first, because the SKU collection and the
                // preferences read in onPostExecute both depend on it.
                if (userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
                    UserData newUser = userDataResponse.getUserData();

                    setCurrentUser(newUser);

                    // Product data is requested for every SKU key present in the three maps at
                    // this point, with duplicates merged by the set.
                    Set<String> productSkus = new HashSet<String>();
                    for(String productID : mStorePricesMap.keySet()) {
                        productSkus.add(productID);
                    }

                    for(String productID : mStoreCurrencySymbols.keySet())
                    {
                        productSkus.add(productID);
                    }

                    for(String productID : mConsumablesStorePricesMap.keySet()) {
                        productSkus.add(productID);
                    }

                    Log.v(TAG, "doInBackground() Calling getProductData");
                    PurchasingService.getProductData(productSkus);


                    return true;
                } else {
                    Log.v(TAG, "doInBackground() Unable to get user ID.");
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.v(TAG, "onPostExecute() result="+result);
                if (result) {
                    updateParams();
                    Context ctx = mMainActivity.getApplicationContext();
                    UserData currentUser = getCurrentUserData();
                    // Reads the same per-user file that getSharedPreferencesForCurrentUser would
                    // open, because the file name is built the same way.
                    boolean resetPurchaseUpdates = Boolean.valueOf(ctx.getSharedPreferences(currentUser == null ? "default" : currentUser.toString(), Context.MODE_PRIVATE).getString(RESET_PURCHASE_UPDATES, "true"));
                    Log.v(TAG, "onPostExecute() calling getPurchaseUpdaes resetPurchaseUpdates="+resetPurchaseUpdates);
                    PurchasingService.getPurchaseUpdates(resetPurchaseUpdates);
                }
            }
        }
    }
}
