package com.privotec.publishingsdk.monetization.promotionpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.flurry.FlurryAgent;
import com.privotec.publishingsdk.core.SdkTestRunner;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.LocationMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(SdkTestRunner.class)
public class PromotionPageTest extends SdkTestSupport {

    @Before
    public void serveCreatives() throws Exception {
        // One-entry archive whose bytes start with the PNG signature. The same archive is served
        // under both names.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("banner.png"));
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
            out.closeEntry();
        }
        servedFiles.put("/creatives/bubbles.zip", zip.toByteArray());
        servedFiles.put("/creatives/soap.zip", zip.toByteArray());
        // Lets impression reports get a 200 answer.
        served.put("/impression", "ok");
        FlurryAgent.getEvents().clear();
    }

    private JSONObject creativeSet(String zip, JSONObject priorities) throws Exception {
        return new JSONObject().put("compressedResources", address("/creatives/" + zip)).put("priorities", priorities)
                .put("resources", new JSONObject().put("image", "images/banner.png"));
    }

    private JSONObject appUnit(String id, int maxImpressions) throws Exception {
        return new JSONObject().put("adUnitId", id).put("type", "app").put("bundleId", "com.other." + id)
                .put("maxImpressions", maxImpressions)
                .put("creativeSets", new JSONArray().put(creativeSet(id + ".zip", new JSONObject().put("1", 100))));
    }

    private JSONObject iapUnit() throws Exception {
        return new JSONObject().put("adUnitId", "soap").put("type", "iap").put("productId", "soap.pack")
                .put("creativeSets", new JSONArray().put(creativeSet("soap.zip", new JSONObject().put("1", 100))));
    }

    private LocationMgr startPage(JSONArray adUnits, JSONObject extra) throws Exception {
        JSONObject config = configuration("children")
                .put("locationMgr", new JSONObject().put("locations", new JSONObject().put("shop", new JSONArray().put("promotionPage"))))
                .put("promotionPage", new JSONObject().put("adUnits", adUnits).put("impressionUrl", address("/impression")))
                .put("analytics", new JSONObject().put("flurry", new JSONObject().put("key", "f")));
        // Extra keys replace same-named top-level keys of the built configuration.
        for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext();) {
            String key = keys.next();
            config.put(key, extra.get(key));
        }
        LocationMgr locations = startSdk(config).getLocationMgr();
        // Waits for any message about the shop location, loaded or failed, so the tests can tell
        // which it was.
        runUntil("\"location\":\"shop\"");
        return locations;
    }

    private WebView page() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Null when the top view is not a WebView, which is how a closed page shows up.
        return content.getChildAt(content.getChildCount() - 1) instanceof WebView ? (WebView) content.getChildAt(content.getChildCount() - 1) : null;
    }

    /**
     * The page's script answers through its bridge.
     */
    private void answer(String json) throws Exception {
        // Calls the object registered as "psdk" the way the page's script would. The call is
        // reflective because the bridge's class is not visible here.
        Object bridge = shadowOf(page()).getJavascriptInterface("psdk");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, json);
        idle();
    }

    private long downloads(String zip) {
        // A URI ending in "bubbles.zip?v=2" does not end in "bubbles.zip", so the two links are
        // counted apart.
        return requested.stream().filter(r -> r.endsWith(zip)).count();
    }

    @Test
    public void adUnitsAreParsedTheirCreativesDownloadedOnceAndTheLocationLoads() throws Exception {
        startPage(new JSONArray().put(appUnit("bubbles", 10)).put(iapUnit()), new JSONObject());
        // 1 is ready without video.
        assertTrue(unityMessages().contains("Listener.OnLocationLoaded({ \"location\":\"shop\", \"attributes\":1})"));
        File dir = new File(activity.getExternalCacheDir(), "ttpsdk/promoPage/adUnits/bubbles");
        assertTrue(new File(dir, "banner.png").exists());
        // The archive is removed once it has been extracted.
        assertFalse(new File(dir, "bubbles.zip").exists());
        // md5.txt holds the MD5 of the archive's address, not of its bytes.
        assertEquals(Utils.md5(address("/creatives/bubbles.zip")), new String(Files.readAllBytes(new File(dir, "md5.txt").toPath())).trim());

        // Restarting with the same link must not download again, so the count stays at 1.
        startPage(new JSONArray().put(appUnit("bubbles", 10)), new JSONObject());
        assertEquals(1, downloads("bubbles.zip"));

        JSONObject moved = appUnit("bubbles", 10);
        moved.getJSONArray("creativeSets").getJSONObject(0).put("compressedResources", address("/creatives/bubbles.zip?v=2"));
        startPage(new JSONArray().put(moved), new JSONObject());
        // A changed link is downloaded once more. md5.txt then lists both hashes, comma-separated,
        // oldest first.
        assertEquals(2, downloads("bubbles.zip?v=2") + downloads("bubbles.zip"));
        assertEquals(Utils.md5(address("/creatives/bubbles.zip")) + "," + Utils.md5(address("/creatives/bubbles.zip?v=2")),
                new String(Files.readAllBytes(new File(dir, "md5.txt").toPath())).trim());
    }

    @Test
    public void showingOpensThePageCountsTheImpressionAndAClickOpensThePromotedApp() throws Exception {
        LocationMgr locations = startPage(new JSONArray().put(appUnit("bubbles", 10)), new JSONObject());
        assertTrue(locations.show("shop"));
        assertTrue(unityMessages().contains("Listener.OnShown({ \"location\":\"shop\", \"attributes\":1})"));
        String data = shadowOf(page()).getLastLoadDataWithBaseURL().data;
        assertTrue(data.contains("\"adUnitId\":\"bubbles\""));
        // Counts are kept in shared preferences named with the ad unit id appended.
        assertEquals(1, activity.getSharedPreferences("adUnitGatheredDatabubbles", Context.MODE_PRIVATE).getInt("impressions", 0));
        // The impression report is sent in the background. This waits up to 100 × 10 ms.
        until(() -> requested.stream().anyMatch(r -> r.startsWith("/impression?adUnitId=bubbles")), 100);
        assertTrue(requested.stream().anyMatch(r -> r.startsWith("/impression?adUnitId=bubbles&impressionId=")));

        answer("{\"action\":\"click\",\"adUnitId\":\"bubbles\"}");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The store link is built from the unit's bundleId.
        assertEquals("https://play.google.com/store/apps/details?id=com.other.bubbles", opened.getDataString());
        assertEquals(1, activity.getSharedPreferences("adUnitGatheredDatabubbles", Context.MODE_PRIVATE).getInt("clicks", 0));
        // A click also closes the page.
        assertTrue(page() == null);
        assertTrue(unityMessages().contains("Listener.OnClosed({ \"location\":\"shop\", \"attributes\":1})"));
    }

    @Test
    public void anInAppUnitIsOfferedWhileForSaleAndBuyingItSendsOnPurchaseAndLogsTheCampaignOnce() throws Exception {
        LocationMgr locations = startPage(new JSONArray().put(iapUnit()), new JSONObject());
        // An in-app unit is not offered before its product has a price.
        assertEquals(0, locations.isLocationReady("shop"));

        ServiceManager.instance().getInAppPurchase().addProduct("soap.pack", "$0.99", false);
        assertEquals(LocationMgr.LOCATION_ATTRIBUTE_READY, locations.isLocationReady("shop"));
        assertTrue(locations.show("shop"));
        // skinInfo carries the product id and the price given to addProduct.
        assertTrue(shadowOf(page()).getLastLoadDataWithBaseURL().data.contains("\"skinInfo\":[\"soap.pack\",\"$0.99\"]"));
        unityMessages();
        answer("{\"action\":\"click\",\"adUnitId\":\"soap\"}");
        assertTrue(unityMessages().contains("Listener.OnPurchase({\"productId\":\"soap.pack\"})"));

        ServiceManager.instance().getInAppPurchase().purchaseCampaignCompleteTransaction(true);
        // Completed twice, yet the campaign must be logged only once.
        ServiceManager.instance().getInAppPurchase().purchaseCampaignCompleteTransaction(true);
        List<String> logged = FlurryAgent.getEvents();
        assertEquals(1, logged.stream().filter(e -> e.startsWith("purchaseCampaignCompleteTransaction {Ad Unit Name=soap")).count());

        // Once the product is bought, the unit is no longer offered.
        ServiceManager.instance().getInAppPurchase().itemPurchased("soap.pack");
        assertEquals(0, locations.isLocationReady("shop"));
    }

    @Test
    public void aCurrencyUnitIsOfferedOnlyWhileItsItemIsForSale() throws Exception {
        // A currency unit is matched through itemId rather than productId.
        LocationMgr locations = startPage(new JSONArray().put(new JSONObject().put("adUnitId", "salts").put("type", "iap").put("itemId", "bath.salts")
                .put("amount", 3).put("currencyId", "coins").put("creativeSets", new JSONArray().put(creativeSet("soap.zip", new JSONObject().put("1", 100))))),
                new JSONObject());
        assertEquals(0, locations.isLocationReady("shop"));
        ServiceManager.instance().getInAppPurchase().addProduct("bath.salts", "30 coins", false);
        assertEquals(LocationMgr.LOCATION_ATTRIBUTE_READY, locations.isLocationReady("shop"));
    }

    @Test
    public void unitsPastTheirLimitOrForInstalledAppsAreNotShown() throws Exception {
        // maxImpressions of 1, so a single show uses the unit up.
        LocationMgr locations = startPage(new JSONArray().put(appUnit("bubbles", 1)), new JSONObject());
        assertTrue(locations.show("shop"));
        answer("{\"action\":\"close\"}");
        assertEquals(0, locations.isLocationReady("shop"));
        assertFalse(locations.show("shop"));

        // The fetched configuration lists the promoted bundle as installed, so its unit is never
        // offered.
        served.put("/config.json", "{\"userData\":{\"installedApps\":[\"com.other.ducks\"]}}");
        LocationMgr installed = startPage(new JSONArray().put(appUnit("ducks", 10)), new JSONObject());
        assertEquals(0, installed.isLocationReady("shop"));
    }

    @Test
    public void theLotteryPicksOnlyCreativeSetsWeightedAtTheCurrentPriority() throws Exception {
        // Started only so that GlobalData has app info for the AdUnit.
        startSdk(configuration("children"));
        JSONArray sets = new JSONArray();
        for (String name : new String[] {"a", "b", "c"}) {
            sets.put(creativeSet(name + ".zip", new JSONObject().put("1", 1)));
        }
        sets.put(creativeSet("later.zip", new JSONObject().put("2", 1)));
        AdUnit adUnit = new AdUnit(((com.privotec.publishingsdk.core.GlobalData) ServiceManager.instance().getGlobalData()).getAppInfo());
        assertTrue(adUnit.fromJson(new JSONObject().put("adUnitId", "lottery").put("type", "app").put("bundleId", "com.other.lottery")
                .put("switchPriorities", new JSONArray().put(1)).put("creativeSets", sets)));
        // The parsed sets in their file order, so that the one without weight at priority 1 comes
        // last, where a lottery that falls through the rounded ranges could land.
        Set<CreativeSet> parsed = new TreeSet<>(Comparator.comparing((CreativeSet cs) -> cs.mCompressedZipLink));
        parsed.addAll(adUnit.mCreativeSet);
        Map<String, Integer> picks = new HashMap<>();
        // 3000 draws over three equal weights give about 1000 each. The bound of 800 leaves room
        // for chance, and later.zip, with no weight at priority 1, must never appear.
        for (int i = 0; i < 3000; i++) {
            String link = adUnit.lotteryCreativeSet(parsed).mCompressedZipLink;
            picks.merge(link.substring(link.lastIndexOf('/') + 1), 1, Integer::sum);
        }
        assertEquals(new HashSet<>(List.of("a.zip", "b.zip", "c.zip")), picks.keySet());
        for (int count : picks.values()) {
            assertTrue(picks.toString(), count > 800);
        }
        adUnit.incrementTotalImpressions();
        assertNotNull(adUnit.lotteryCreativeSet(new HashSet<>(adUnit.mCreativeSet)));
        // At priority 2, later.zip is the only weighted set.
        assertTrue(adUnit.lotteryCreativeSet(new HashSet<>(adUnit.mCreativeSet)).mCompressedZipLink.endsWith("later.zip"));
    }
}
