package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Amazon Appstore's purchasing service, which can't be had here; it runs as a
 * sandbox. It lists the products it is given, answers on the main thread, and keeps the
 * customer's receipts. It answers unpaid: a purchase fails, unless a test's own call makes it pay
 * (setPaying); a test may also cancel a receipt.
 */
public class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;
    private static final UserData USER = new UserData("sandbox-customer", "US");
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static final Map<String, Product> sProducts = new LinkedHashMap<>();
    private static final Map<String, Receipt> sReceipts = new LinkedHashMap<>();
    private static final Set<String> sFulfilled = new HashSet<>();
    private static PurchasingListener sListener;
    private static boolean sPaying;

    public static synchronized void addProduct(String sku, ProductType type, String price) {
        sProducts.put(sku, new Product(sku, type, price, sku));
    }

    /**
     * A test's own call: purchases go through.
     */
    public static synchronized void setPaying(boolean paying) {
        sPaying = paying;
    }

    /**
     * A test's own call: the product's receipt is cancelled.
     */
    public static synchronized void cancel(String sku) {
        Receipt receipt = sReceipts.get(sku);
        if (receipt != null) {
            sReceipts.put(sku, new Receipt(receipt.getReceiptId(), sku, receipt.getProductType(), receipt.getPurchaseDate(), new Date()));
        }
    }

    public static synchronized void reset() {
        sProducts.clear();
        sReceipts.clear();
        sFulfilled.clear();
        sPaying = false;
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    private static void answer(Runnable answer) {
        sMain.post(answer);
    }

    /**
     * Returns nothing, unlike Amazon's, which returns a RequestId for matching its answer.
     */
    public static void getUserData() {
        answer(() -> sListener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, USER)));
    }

    public static synchronized void getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (sProducts.containsKey(sku)) {
                products.put(sku, sProducts.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        answer(() -> sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable)));
    }

    /**
     * The reset flag is ignored and every kept receipt comes back; Amazon's, given false, answers
     * only what changed since the last call.
     */
    public static synchronized void getPurchaseUpdates(boolean reset) {
        List<Receipt> receipts = new ArrayList<>(sReceipts.values());
        answer(() -> sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, USER)));
    }

    public static synchronized void purchase(String sku) {
        Product product = sProducts.get(sku);
        PurchaseResponse response;
        if (product == null) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null, USER);
        } else if (product.getProductType() != ProductType.CONSUMABLE && sReceipts.containsKey(sku) && !sReceipts.get(sku).isCanceled()) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, sReceipts.get(sku), USER);
        } else if (!sPaying) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, USER);
        } else {
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date(), null);
            if (product.getProductType() != ProductType.CONSUMABLE) {
                sReceipts.put(sku, receipt);
            }
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, USER);
        }
        PurchaseResponse answer = response;
        answer(() -> sListener.onPurchaseResponse(answer));
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            sFulfilled.add(receiptId);
        }
    }
}
