package com.privotec.publishingsdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.flurry.FlurryAgent;
import com.privotec.publishingsdk.core.SdkTestRunner;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.unity.UnityPurchaseValidationDelegate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.stream.Collectors;

import receiptserver.ReceiptServer;

@RunWith(SdkTestRunner.class)
public class PurchaseValidationTest extends SdkTestSupport {
    private static final String TOKEN = "gpa.3345-6789-0123-45678.token";
    private ReceiptServer receiptServer;

    @Before
    public void proxyToTheReceiptServer() throws Exception {
        // Port 0 lets the server take a free port. Pointing the JVM's HTTP proxy at it sends
        // validation requests there without changing the SDK's URL.
        receiptServer = new ReceiptServer(0);
        proxyTo(receiptServer.getPort());
        FlurryAgent.getEvents().clear();
    }

    /**
     * The proxy settings are JVM-wide system properties. They are cleared here, or later tests
     * would go through a stopped server.
     */
    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        receiptServer.stop();
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private PurchaseValidation start(JSONObject purchaseValidation, String store) throws Exception {
        JSONObject config = configuration("children").put("purchaseValidation", purchaseValidation)
                .put("analytics", new JSONObject().put("flurry", new JSONObject().put("key", "f")));
        config.getJSONObject("global").put("store", store);
        return startSdk(config).getPurchaseValidation();
    }

    private JSONObject validate(PurchaseValidation validation, String token) throws Exception {
        return validate(validation, token, "soap.pack");
    }

    private JSONObject validate(PurchaseValidation validation, String token, String productId) throws Exception {
        // Drains earlier Unity messages, so the parse below reads this validation's response only.
        unityMessages();
        validation.validateReceiptAndReport(new UnityPurchaseValidationDelegate(), token, "0.99", "USD", productId);
        runUntil("OnValidateResponse");
        String message = unityMessages().trim();
        // The JSON is the text after the first '(', up to but not including the last character.
        return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
    }

    private List<String> statuses() {
        return FlurryAgent.getEvents().stream().filter(e -> e.startsWith("receiptStatus "))
                .map(e -> e.replaceAll(".*Status=([^,}]*).*", "$1")).collect(Collectors.toList());
    }

    @Test
    public void aValidReceiptIsReportedValid() throws Exception {
        JSONObject answer = validate(start(new JSONObject().put("account", "PrivoTec"), "google"), TOKEN);
        assertTrue(answer.getBoolean("valid"));
        assertEquals("soap.pack", answer.getString("productId"));
        assertEquals(List.of("yes"), statuses());
        assertTrue(FlurryAgent.getEvents().stream().anyMatch(e -> e.startsWith("reportValidPurchase {Currency code=USD")));
    }

    @Test
    public void anInvalidReceiptIsReportedInvalid() throws Exception {
        JSONObject answer = validate(start(new JSONObject(), "google"), "not a token");
        assertFalse(answer.getBoolean("valid"));
        assertEquals(List.of("no"), statuses());
        assertFalse(FlurryAgent.getEvents().stream().anyMatch(e -> e.startsWith("reportValidPurchase ")));
    }

    @Test
    public void untrustedFailedInactiveAndOtherStoreAnswers() throws Exception {
        // Points the proxy at the support server instead, so that /check answers can be scripted.
        proxyTo(server.getAddress().getPort());
        // This answer claims verified, yet the result asserted below is not valid.
        served.put("/check", "{\"verified\":true,\"error\":null,\"nonce_alt\":\"" + "0".repeat(64) + "\"}");
        PurchaseValidation validation = start(new JSONObject().put("responseInCaseServerFailure", true), "google");
        // A non-ASCII product id checks that the bundle id is posted unchanged.
        assertFalse(validate(validation, TOKEN, "savon.café").getBoolean("valid"));
        assertEquals("savon.café", new JSONObject(posted.get("/check")).getString("iapBundleId"));

        // With no /check answer the request fails. responseInCaseServerFailure true then makes the
        // result valid, and the status is logged as "no response".
        served.remove("/check");
        assertTrue(validate(validation, TOKEN).getBoolean("valid"));
        assertEquals(List.of("no", "no response"), statuses());

        requested.clear();
        assertTrue(validate(start(new JSONObject().put("active", false), "google"), TOKEN).getBoolean("valid"));
        assertFalse(validate(start(new JSONObject(), "amazon"), TOKEN).getBoolean("valid"));
        // Inactive validation answers valid, and a non-google store answers invalid; neither sends
        // a request.
        assertTrue(requested.stream().noneMatch(r -> r.contains("check")));
    }
}
