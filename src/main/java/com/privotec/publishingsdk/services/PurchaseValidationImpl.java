/*
 * Checks a Google Play purchase against a remote receipt-validation service, then reports the
 * outcome to a delegate and to analytics. Settings come from the "purchaseValidation"
 * configuration section. They are read at construction and read again on every configuration fetch
 * callback. validateReceiptAndReport answers at once, on the caller's thread, when validation is
 * off, the store is not "google", or the product id or token is missing. Otherwise it builds a
 * Base64 receipt and posts it from a new thread to the URL chosen by getServerUrl. It then checks
 * the hashed nonce in the reply and finishes through sendAnalyticsAndNotify.
 */
package com.privotec.publishingsdk.services;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseValidationImpl implements ConfigurationFetcherDelegate, PurchaseValidation {
    public static final String  TAG                                            = PurchaseValidationImpl.class.getSimpleName();
    //Config Constants
    public static final String  PSDK_PURCHASE_VALIDATION_ACTIVE                = "active";
    public static final String  PSDK_PURCHASE_VALIDATION_SERVER_TIMEOUT_INTEVAL = "timeoutInterval";
    public static final String  PSDK_PURCHASE_VALIDATION_ACCOUNT               = "account";
    public static final String  PSDK_RESPONSE_IN_CASE_SERVER_FAILURE           = "responseInCaseServerFailure";
    public static final String  PSDK_RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE       = "responseInCaseServiceNotActive";

    /**
     * Outcome of a server check; sendAnalyticsAndNotify maps the three values to the analytics
     * statuses "yes", "no" and "no response".
     */
    private enum ValidationStatus {
        RECEIPT_VALID,
        RECEIPT_INVALID,
        RECEIPT_UNKNOWN
    }

    private final PublishingSDKAppInfo      mAppInfo;
    private final String                    mStore;
    private final ConfigurationFetcherHelper mConfigurationFetcher;
    //The response to return in case the validation server fails
    private boolean mResponseInCaseServerFailure;
    //Inactive validations - do not validate, return RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE
    private boolean mActive;
    //Timeout interval for receipt validation
    private float   mTimeoutInterval;
    //The response to return in case service is Not Active
    private boolean mResponseInCaseServiceNotActive;
    //Account to which the validation belongs to (case we have few account for validation)
    private String  mAccount;

    /**
     * Settings are loaded before the constructor returns, so every field is set even if no
     * configuration callback ever arrives; defaultValues seed the helper for the
     * "purchaseValidation" section.
     */
    public PurchaseValidationImpl(PublishingSDKAppInfo appInfo,
                                      String store,
                                      Map<String, Object> defaultValues) {
        mAppInfo = appInfo;
        mStore = store;


        mConfigurationFetcher = new ConfigurationFetcherHelper(defaultValues,
                                                               "purchaseValidation",
                                                               this);
        configure();

    }

    /**
     * Reloads every setting under the instance lock. The code passes a fallback to each getter:
     * validation active true, server-failure answer false, inactive-service answer true, timeout
     * 30 seconds.
     */
    private void configure(){
        synchronized (this) {
            mResponseInCaseServerFailure = mConfigurationFetcher.getBool(PSDK_RESPONSE_IN_CASE_SERVER_FAILURE, false);
            mActive = mConfigurationFetcher.getBool(PSDK_PURCHASE_VALIDATION_ACTIVE, true);

            mTimeoutInterval = mConfigurationFetcher.getFloat(PSDK_PURCHASE_VALIDATION_SERVER_TIMEOUT_INTEVAL, 30.f);
            mResponseInCaseServiceNotActive = mConfigurationFetcher.getBool(PSDK_RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE, true);
            // No fallback is passed for the account, so it may be null; getServerUrl then keeps
            // its default endpoint.
            mAccount = mConfigurationFetcher.getString(PSDK_PURCHASE_VALIDATION_ACCOUNT);
        }
    }

    /**
     * Settings are reread after each fetch, whether or not it succeeded, so later validations use
     * the newest values.
     */
    @Override
    public void onConfigurationFetched(boolean success){
        configure();
    }

    /**
     * Connectivity changes need no action here; settings only change through configure.
     */
    @Override
    public void onConnectivityChanged(){
    }

    //internet must be available
    @Override
    public void validateReceiptAndReport(PurchaseValidationDelegate delegate,   //will get called after the validation with result
                                         String purchaseToken, //Recevied from Purchase object (order . getPurchaseToken())
                                         String price,         //Price string
                                         String currency,      //Currency symbol
                                         String productId){    //Product Id of iten that was purchased
        // Stays null if the receipt cannot be encoded; the check below then routes to a false
        // answer.
        String tmp=null;
        // Each early branch calls the delegate synchronously on the caller's thread, sends no
        // analytics, and replaces a null price or currency with "NA".
        if ( !mActive ){
            Log.e(TAG, "validateReceiptAndReport active = false. will not validate.");
            // With validation off, the answer is the configured value for an inactive service
            // rather than a fixed false.
            delegate.validationResponse( price == null ? "NA" : price, currency == null ? "NA" : currency, productId == null ? "NA" : productId, mResponseInCaseServiceNotActive);
        } else if (!mStore.equals("google")){
            Log.e(TAG, "validateReceiptAndReport store = " + mStore + ",will not validate.");
            delegate.validationResponse(price == null ? "NA" : price, currency == null ? "NA" : currency, productId == null ? "NA" : productId,false);
        } else if (productId == null || productId.isEmpty()) {
            //missing in productId - will not validate
            Log.e(TAG, "validateReceiptAndReport missing in productId - will not validate.");
            // A null or empty product id is reported as "NA".
            delegate.validationResponse(price == null ? "NA" : price, currency == null ? "NA" : currency, "NA", false);
        } else if (purchaseToken == null || purchaseToken.isEmpty()) {
            //missing in purchaseToken - will not validate
            Log.e(TAG, "validateReceiptAndReport missing in purchaseToken - will not validate.");
            delegate.validationResponse(price == null ? "NA" : price, currency == null ? "NA" : currency, productId, false);
        } else {
            try {
                // Wraps the purchase in a receipt shaped like a Play purchase. The inner JSON
                // holds an empty order id, the app id as packageName, zero purchase time and
                // state, and the token. It is carried as an escaped string under "json", next to
                // empty signature and developerPayload fields.
                String jsonFormat = "{\"json\":\"{\\\"orderId\\\": \\\"\\\",\\\"packageName\\\":\\\"" + mAppInfo.getAppId() + "\\\",\\\"productId\\\":\\\"" + productId + "\\\",\\\"purchaseTime\\\":0,\\\"purchaseState\\\":0,\\\"purchaseToken\\\":\\\"" + purchaseToken + "\\\"}\",\"signature\":\"\",\"developerPayload\":\"\"}";
                // Encodes as Base64 with NO_WRAP, so the receipt has no line breaks. Building a
                // String with the named "UTF-8" charset is what declares
                // UnsupportedEncodingException.
                tmp = new String(Base64.encode(jsonFormat.getBytes(), 0, jsonFormat.length(), Base64.NO_WRAP), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "validateReceiptAndReport failed to encode purchaseToken - err: " + e.getLocalizedMessage());
            }
            if (tmp == null) {
                Log.e(TAG, "validateReceiptAndReport failed to encode purchaseToken - will not validate.");
                delegate.validationResponse(price == null ? "NA" : price, currency == null ? "NA" : currency, productId, false);
            } else {
                //Will do validation
                final String encodedReceipt = tmp;
                final String productIdCopy = productId;
                final String priceCopy = price;
                final String currencyCopy = currency;
                // The request runs on a new thread, so this method returns before the result; the
                // delegate is then called on that worker thread, not the caller's.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //Preform the verification my connecting to the verification service url
                            HttpConnector connector = new HttpConnector();
                            JSONObject postDta = new JSONObject();
                            postDta.put("receipt", encodedReceipt);  //put encoded reciept
                            postDta.put("platform", "Android");
                            postDta.put("iapBundleId",productIdCopy);
                            postDta.put("appBundleId",mAppInfo.getAppId());
                            //nonce
                            String nonce = UUID.randomUUID().toString();
                            postDta.put("nonce", nonce);
                            // The user id is read from the shared user data service; a null id is
                            // sent as "NA".
                            String ttId = ServiceManager.instance().getUserData().getUserId();
                            if (ttId == null) {
                                ttId = "NA";
                            }
                            postDta.put("ttID", ttId); //Tab Tale user ID
                            // The timeout converts seconds to milliseconds: the default 30.0
                            // becomes 30000.
                            Pair<Integer, String> response = connector.postData(getServerUrl(),
                                                                                postDta.toString(),
                                                                                (int)(mTimeoutInterval*1000),
                                                                                false);

                            // Only a non-null response with status 200 is parsed. A null response
                            // or any other code counts as a server failure: the caller gets
                            // mResponseInCaseServerFailure and analytics records "no response".
                            if (response != null &&
                                response.first == 200){
                                JSONObject resp = new JSONObject( response.second);
                                Log.v(TAG,"validateReceiptAndReport Recevied receponse form validation service: " + resp.toString());
                                //let's validate the response. we need to verify that the response came from the authebnticated call
                                // and we can find it by matching the nonce we sent with the server given SHA256 value ensured by "nonce_alt"
                                String resp_nonce = resp.getString("nonce_alt");
                                // The expected value is the SHA-256 of "tt-" followed by the nonce
                                // sent. If nonce_alt, verified or error is absent, the org.json
                                // getters throw JSONException, which also ends in the invalid
                                // outcome.
                                String calc_nonce = Utils.SHA256("tt-" + nonce);
                                if ( resp_nonce != null &&
                                     calc_nonce != null &&
                                     resp_nonce.equals(calc_nonce)) {
                                    //Validation came from the server - let's see if this is a valid receipt
                                    if (resp.getBoolean("verified")) {
                                        //this is verified recipt
                                        Log.v(TAG, "validateReceiptAndReport: verified");
                                        // A verified receipt answers true and, through the last
                                        // argument, also reports a valid purchase to analytics.
                                        sendAnalyticsAndNotify(ValidationStatus.RECEIPT_VALID,
                                                               true,
                                                               priceCopy,
                                                               currencyCopy,
                                                               productIdCopy,
                                                               delegate,
                                                               true);
                                        // The return skips the invalid-receipt fallback at the end
                                        // of run.
                                        return;
                                    } else {
                                        // A false verification is only logged here; control falls
                                        // through to the invalid outcome below.
                                        String errString = resp.getString("error");
                                        if (errString != null){
                                            Log.e(TAG, "validateReceiptAndReport verification failed err: " + errString);
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "validateReceiptAndReport response did not come from authenticate server");
                                }
                            } else {
                                Log.e(TAG, "validateReceiptAndReport Error from validation service code: " + (response != null ? response.first : "none"));
                                sendAnalyticsAndNotify(ValidationStatus.RECEIPT_UNKNOWN,
                                                       mResponseInCaseServerFailure,
                                                       priceCopy,
                                                       currencyCopy,
                                                       productIdCopy,
                                                       delegate,
                                                       false);
                                // The return keeps a server failure from also being reported as an
                                // invalid receipt.
                                return;
                            }
                        } catch ( JSONException e) {
                            Log.e(TAG, "failed to validate purchase due to internal error");
                            e.printStackTrace();
                        }
                        // Reached after a failed verification, a nonce mismatch or a JSON error;
                        // the caller gets false and analytics records "no".
                        Log.e(TAG, "validateReceiptAndReport reciept invalid, validation failed");
                        sendAnalyticsAndNotify(ValidationStatus.RECEIPT_INVALID,
                                               false,
                                               priceCopy,
                                               currencyCopy,
                                               productIdCopy,
                                               delegate,
                                               false );
                    }
                }).start();
            }
        }
    }

    /**
     * Picks the endpoint by comparing the configured account, ignoring case, with three known
     * names. A null or unmatched account keeps the default endpoint.
     */
    private String getServerUrl(){
        String retCode = "https://default-rvs.receipts.example/check";
        if ( mAccount != null){
            if ( mAccount.equalsIgnoreCase("PrivoTec") ){
                retCode = "https://studio1-rvs.receipts.example/check";
            } else if (mAccount.equalsIgnoreCase("Coco Play")) {
                retCode = "https://studio2-rvs.receipts.example/check";
            } else if (mAccount.equalsIgnoreCase("Sunstorm")) {
                retCode = "https://studio3-rvs.receipts.example/check";
            }
        }
        Log.d(TAG, "getServerUrl return " + retCode);
        return retCode;
    }

    /**
     * Reports to analytics only when an analytics service exists, then always calls the delegate,
     * so a missing analytics service never blocks the answer. userResponse is what the delegate
     * receives. isValiudPurchase additionally triggers reportValidPurchase.
     */
    private void sendAnalyticsAndNotify( ValidationStatus validationStatus,
                                         boolean userResponse,
                                         String price,
                                         String currency,
                                         String productId,
                                         PurchaseValidationDelegate delegate,
                                         boolean isValiudPurchase){
        AnalyticsExt analytics = (AnalyticsExt)ServiceManager.instance().getAnalytics();
        if ( analytics != null){
            String status = "unknown";
            switch (validationStatus){
                case RECEIPT_VALID:{
                    status = "yes";
                    break;
                }
                case RECEIPT_INVALID:{
                    status = "no";
                    break;
                }
                case RECEIPT_UNKNOWN:{
                    status = "no response";
                    break;
                }
            }
            analytics.reportPurchaseStatus(price,currency,productId,status);
            if (isValiudPurchase) {
                analytics.reportValidPurchase(price, currency,productId);
            }
        }
        delegate.validationResponse(price,currency,productId,userResponse);
    }
}
