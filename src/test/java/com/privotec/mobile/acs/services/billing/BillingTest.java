package com.privotec.mobile.acs.services.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.android.vending.billing.PlayStore;
import com.flurry.FlurryAgent;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.SdkTestRunner;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

@RunWith(SdkTestRunner.class)
public class BillingTest extends SdkTestSupport {
    private KeyPair storeKey;

    @Before
    public void storeCatalogue() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit RSA pair per test: its private key signs what the fake store pays, and
        // its public half goes into the config as the licence key.
        generator.initialize(1024);
        storeKey = generator.generateKeyPair();
        PlayStore.reset();
        // Prices are in micros: 1990000 is $1.99 and 990000 is $0.99.
        PlayStore.addProduct("bath.unlock", "inapp", 1990000, "USD");
        PlayStore.addProduct("bath.coins_100", "inapp", 990000, "USD");
        PlayStore.addProduct("bath.vip", "subs", 4990000, "USD");
        PurchasingService.reset();
        PurchasingService.addProduct("bath.unlock", ProductType.ENTITLED, "$1.99");
        // Cleared so each test sees only its own analytics events.
        FlurryAgent.getEvents().clear();
    }

    private InAppPurchaseServiceBase startStore(String store) throws Exception {
        // Maps store SKUs to the game's names; unlockAll, coins100 and vip are what the tests buy.
        JSONObject config = configuration("children")
                .put("billing", new JSONObject().put("nonConsumables", new JSONObject().put("bath.unlock", "unlockAll"))
                        .put("consumables", new JSONObject().put("bath.coins_100", "coins100"))
                        .put("subscriptions", new JSONObject().put("bath.vip", "vip")))
                .put("externalConfiguration", new JSONObject().put("googlePlayLicenceKey",
                        Base64.encodeToString(storeKey.getPublic().getEncoded(), Base64.NO_WRAP)))
                .put("analytics", new JSONObject().put("flurry", new JSONObject().put("key", "f")));
        config.getJSONObject("global").put("store", store);
        InAppPurchaseServiceBase service = startSdk(config).getInAppPurchaseService();
        // The store is ready once the game has been sent OnInAppPurchaseParams.
        runUntil("OnInAppPurchaseParams");
        return service;
    }

    /**
     * The player in the store's purchase screen: it answers as the store says.
     */
    private void answerPurchaseScreen() throws Exception {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = PlayStore.completePurchase(screen.intent);
        // Only RESPONSE_CODE 0 returns RESULT_OK; any other code, including the default 6 when the
        // extra is absent, returns RESULT_CANCELED.
        shadowOf(activity).receiveResult(screen.intent, result.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        idle();
    }

    private JSONObject params() throws Exception {
        String messages = unityMessages();
        // Takes the payload of the last OnInAppPurchaseParams call, up to its closing ")\n", so
        // the newest params win.
        String last = messages.substring(messages.lastIndexOf("Listener.OnInAppPurchaseParams(") + "Listener.OnInAppPurchaseParams(".length());
        return new JSONObject(last.substring(0, last.indexOf(")\n")));
    }

    @Test
    public void startAsksForOwnedProductsAndPrices() throws Exception {
        InAppPurchaseServiceBase store = startStore("google");
        JSONObject params = params();
        assertFalse(params.getJSONObject("unlockAll").getBoolean("purchased"));
        assertEquals("$1.99", params.getJSONObject("unlockAll").getString("price"));
        assertEquals("$0.99", params.getJSONObject("coins100").getString("price"));
        assertEquals("$1.99", store.getProductPriceAndCurrencyString("unlockAll", 1f));
        assertEquals("$", store.getProductCurrencySymbol("unlockAll"));
        assertFalse(store.isPurchased("unlockAll"));
    }

    @Test
    public void aNonConsumableIsBoughtOnlyWhenTheStorePays() throws Exception {
        InAppPurchaseServiceBase store = startStore("google");
        store.purchase("unlockAll");
        answerPurchaseScreen();
        // Before setPaying the store does not pay, and the game hears a refund instead of a
        // purchase.
        assertTrue(unityMessages().contains("Listener.OnInAppPurchaseRefund()"));
        assertFalse(store.isPurchased("unlockAll"));

        PlayStore.setPaying(storeKey.getPrivate());
        store.purchase("unlockAll");
        answerPurchaseScreen();
        assertTrue(params().getJSONObject("unlockAll").getBoolean("purchased"));
        assertTrue(store.isPurchased("unlockAll"));
        assertTrue(FlurryAgent.getEvents().contains(
                "TT_Total In-App Purchase {Action=Purchase completed successfully - after purchase request, App Name=unlockAll, psdkEvent=true}"));
        assertTrue(FlurryAgent.getEvents().stream().anyMatch(e -> e.startsWith("reportPurchase {") && e.contains("Product ID=bath.unlock")));

        // A new start must still find the product owned.
        assertTrue(startStore("google").isPurchased("unlockAll"));
    }

    @Test
    public void aConsumableIsConsumedAndEachPurchaseIsNew() throws Exception {
        PlayStore.setPaying(storeKey.getPrivate());
        InAppPurchaseServiceBase store = startStore("google");
        for (int i = 0; i < 2; i++) {
            store.purchase("coins100");
            answerPurchaseScreen();
            // Consumption is asynchronous: wait until the store no longer holds the purchase
            // before buying again.
            until(() -> PlayStore.getPurchases(activity.getPackageName(), "inapp").isEmpty(), 100);
            Thread.sleep(100);
            idle();
        }
        // split with limit -1 keeps trailing empties, so parts minus one counts occurrences: 3
        // parts means 2 messages.
        assertEquals(2, unityMessages().split("Listener.OnNewPurchase\\(100\\)", -1).length - 1);
        assertTrue(PlayStore.getPurchases(activity.getPackageName(), "inapp").isEmpty());
        assertFalse(store.isPurchased("coins100"));
    }

    @Test
    public void aRefundTurnsAnOwnedProductBackAndAForgedPurchaseIsNotOwned() throws Exception {
        PlayStore.setPaying(storeKey.getPrivate());
        InAppPurchaseServiceBase store = startStore("google");
        store.purchase("unlockAll");
        answerPurchaseScreen();
        assertTrue(store.isPurchased("unlockAll"));
        PlayStore.refund(activity.getPackageName(), "bath.unlock");
        assertFalse(startStore("google").isPurchased("unlockAll"));

        // A key the config does not know signs this purchase, so its signature fails the check.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        PlayStore.setPaying(generator.generateKeyPair().getPrivate());
        InAppPurchaseServiceBase forged = startStore("google");
        forged.purchase("unlockAll");
        answerPurchaseScreen();
        assertFalse(forged.isPurchased("unlockAll"));
        assertFalse(startStore("google").isPurchased("unlockAll"));
    }

    @Test
    public void theAmazonStoreWorksThroughTheSameBase() throws Exception {
        InAppPurchaseServiceBase store = startStore("amazon");
        // Amazon prices arrive asynchronously; poll until the catalogue's $1.99 shows.
        until(() -> "$1.99".equals(store.getProductPriceAndCurrencyString("unlockAll", 1f)), 500);
        assertEquals("$1.99", store.getProductPriceAndCurrencyString("unlockAll", 1f));
        store.purchase("unlockAll");
        runUntil("OnInAppPurchaseRefund");
        assertTrue(unityMessages().contains("Listener.OnInAppPurchaseRefund()"));
        assertFalse(store.isPurchased("unlockAll"));

        PurchasingService.setPaying(true);
        store.purchase("unlockAll");
        until(() -> store.isPurchased("unlockAll"), 500);
        assertTrue(store.isPurchased("unlockAll"));

        PurchasingService.cancel("bath.unlock");
        // Drains earlier messages so later checks see only what follows the resume.
        unityMessages();
        // The resume makes the store read ownership again, so the cancellation is noticed.
        ServiceManager.instance().onResume();
        until(() -> !store.isPurchased("unlockAll"), 500);
        assertFalse(store.isPurchased("unlockAll"));
    }

    @Test
    public void subscriptionsCountTheirReactivations() throws Exception {
        PlayStore.setPaying(storeKey.getPrivate());
        InAppPurchaseServiceBase store = startStore("google");
        assertTrue(unityMessages().contains("\"sku\":\"bath.vip\",\"reactivationCount\":\"0\""));
        store.purchase("vip");
        answerPurchaseScreen();
        assertTrue(store.isPurchased("vip"));
        startStore("google");
        assertTrue(unityMessages().contains("\"sku\":\"bath.vip\",\"reactivationCount\":\"1\""));
        // A restart that finds the subscription owned counts one reactivation; a further restart
        // keeps the count at 1.
        startStore("google");
        assertTrue(unityMessages().contains("\"sku\":\"bath.vip\",\"reactivationCount\":\"1\""));
    }

    @Test
    public void onlyAnAppRestartReachesTheRestartObservers() throws Exception {
        startStore("google");
        final List<String> restarts = new ArrayList<>();
        ServiceManager.instance().getAppRestartProxy().registerObserver(() -> restarts.add("restart"));
        ServiceManager.instance().getAppLifeCycleMgr().onResume(AppLifeCycleResumeState.ALCRS_NEW_SESSION, null);
        ServiceManager.instance().getAppLifeCycleMgr().onResume(AppLifeCycleResumeState.ALCRS_RESTART_APP, null);
        // Only the ALCRS_RESTART_APP resume reaches the observer; a new session does not.
        assertEquals(List.of("restart"), restarts);
    }
}
