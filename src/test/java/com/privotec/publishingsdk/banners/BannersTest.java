package com.privotec.publishingsdk.banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.deltadna.DeltaDNA;
import com.flurry.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.millennialmedia.MMSDK;
import com.privotec.publishingsdk.admob.MillenialBannerAdaptor;
import com.privotec.publishingsdk.admob.MillenialInterstitialAdaptor;
import com.privotec.publishingsdk.core.SdkTestRunner;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(SdkTestRunner.class)
public class BannersTest extends SdkTestSupport {

    /**
     * The fake ad SDKs keep their fail switches in static state, so every test starts with them
     * off and leaves them off again in adsAnswerAgain.
     */
    @Before
    public void adsAnswer() {
        AdView.setFailRequests(false);
        AppLovinSdk.setFailRequests(false);
        MMSDK.setFailRequests(false);
        FlurryAgent.getEvents().clear();
        DeltaDNA.getEvents().clear();
    }

    @After
    public void adsAnswerAgain() {
        adsAnswer();
        // Clears the unit-to-custom-event mapping that the mediation test sets, so other tests see
        // plain AdMob units.
        System.clearProperty("admob.mediation.banner-unit");
        System.clearProperty("admob.mediation.inter-unit");
    }

    /**
     * Runs the call on a thread of its own, as the game calls from Unity's thread, while the UI
     * thread runs.
     */
    private static <T> T fromGame(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        until(task::isDone);
        return task.get();
    }

    private static JSONObject provider(String name, String key) throws Exception {
        return new JSONObject().put("provider", name).put("adKey", key);
    }

    private BannersImpl startBanners(JSONObject banners) throws Exception {
        ServiceManager sm = startSdk(configuration("children").put("banners", banners)
                .put("analytics", new JSONObject().put("flurry", new JSONObject().put("key", "f"))
                        .put("deltaDNA", new JSONObject().put("key", "d"))));
        idle();
        return sm.getBanners();
    }

    /**
     * The banner container is the last view added to the activity's content.
     */
    private FrameLayout container() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) {
                return find((ViewGroup) child, type);
            }
        }
        return null;
    }

    @Test
    public void theReadyBannerShowsAtTheBottomOverTheBlockingViewAndHides() throws Exception {
        BannersImpl banners = startBanners(new JSONObject().put("showBlockingAdsView", true)
                .put("bannersProviders", new JSONArray().put(provider("admob", "banner-unit"))));
        assertTrue(banners.onlyAdMobIsConfigured());
        assertTrue(fromGame(banners::show));
        FrameLayout container = container();
        assertEquals(2, container.getChildCount());
        // The blocking view sits at index 0 so the ad, added after it, is drawn on top.
        assertTrue(container.getChildAt(0) instanceof BlockingView);
        AdView ad = (AdView) container.getChildAt(1);
        assertTrue(ad.isEnabled());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ad.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        // An AdMob banner is 320 by 50 dp, converted to pixels with the screen density.
        assertEquals((int) (320 * density), params.width);
        assertEquals((int) (50 * density), params.height);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, params.gravity);
        assertTrue(FlurryAgent.getEvents().contains("TT Mediation Banner Ads {Ad Impression=admob, psdkEvent=true}"));
        assertTrue(DeltaDNA.getEvents().stream().anyMatch(e -> e.startsWith("adShow ") && e.contains("\"bannerShown\":1")));

        ad.getChildAt(0).performClick();
        assertTrue(FlurryAgent.getEvents().contains("TT Mediation Banner Ads {Ad Click=admob, psdkEvent=true}"));
        fromGame(() -> {
            banners.hide();
            return null;
        });
        // Hiding removes both the ad and the blocking view.
        assertEquals(0, container.getChildCount());

        // A second start replaces the SDK, so the showAdsAtTop setting is read afresh.
        BannersImpl top = startBanners(new JSONObject().put("showAdsAtTop", true)
                .put("bannersProviders", new JSONArray().put(provider("admob", "banner-unit"))));
        top.show();
        assertEquals(Gravity.TOP | Gravity.CENTER, ((FrameLayout.LayoutParams) container().getChildAt(0).getLayoutParams()).gravity);
    }

    @Test
    public void aFailingProviderHandsOnToTheNextAndWhenAllFailNothingShows() throws Exception {
        AdView.setFailRequests(true);
        JSONArray providers = new JSONArray().put(provider("admob", "banner-unit"))
                .put(provider("millennial", "site;placement")).put(provider("applovin", "sdk-key"));
        // Both AdMob and Millennial now fail, so the banner must come from the third provider,
        // AppLovin.
        MMSDK.setFailRequests(true);
        BannersImpl banners = startBanners(new JSONObject().put("bannersProviders", providers));
        assertFalse(banners.onlyAdMobIsConfigured());
        assertTrue(banners.show());
        assertNotNull(find(container(), AppLovinAdView.class));
        assertTrue(FlurryAgent.getEvents().contains("TT Mediation Banner Ads {Ad Impression=applovin, psdkEvent=true}"));

        AppLovinSdk.setFailRequests(true);
        BannersImpl none = startBanners(new JSONObject().put("bannersProviders", providers));
        // With every provider failing, show reports false and adds nothing to the container.
        assertFalse(none.show());
        assertEquals(0, container().getChildCount());
    }

    @Test
    public void appLovinAndMillennialBannersLoadThroughTheirProvidersAndReportTaps() throws Exception {
        startBanners(new JSONObject().put("bannersProviders", new JSONArray().put(provider("applovin", "sdk-key")))).show();
        find(container(), AppLovinAdView.class).performClick();
        assertTrue(FlurryAgent.getEvents().contains("TT Mediation Banner Ads {Ad Click=applovin, psdkEvent=true}"));

        // The "aolone" provider loads a Millennial banner, which is 50 dp high.
        startBanners(new JSONObject().put("bannersProviders", new JSONArray().put(provider("aolone", "site;placement")))).show();
        ViewGroup millennial = (ViewGroup) container().getChildAt(0);
        assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density), millennial.getLayoutParams().height);
        millennial.getChildAt(0).performClick();
        assertTrue(FlurryAgent.getEvents().contains("TT Mediation Banner Ads {Ad Click=aolone, psdkEvent=true}"));
    }

    @Test
    public void adMobsMediationReachesTheMillennialCustomEvents() throws Exception {
        // Each property maps an AdMob unit to the custom event class and placement that fill it.
        // adsAnswerAgain clears them.
        System.setProperty("admob.mediation.banner-unit", "com.privotec.publishingsdk.admob.MillenialBannerAdaptor:placement");
        System.setProperty("admob.mediation.inter-unit", "com.privotec.publishingsdk.admob.MillenialInterstitialAdaptor:placement");
        MMSDK.setFailRequests(true);
        ServiceManager sm = startSdk(configuration("children")
                .put("banners", new JSONObject().put("bannersProviders", new JSONArray().put(provider("admob", "banner-unit"))))
                .put("locationMgr", new JSONObject().put("locations", new JSONObject().put("sessionStart", new JSONArray().put("interstitial"))))
                .put("interstitial", new JSONObject().put("interstitialsProviders", new JSONArray().put(provider("admob", "inter-unit"))))
                .put("analytics", new JSONObject().put("flurry", new JSONObject().put("key", "f"))));
        idle();
        assertFalse(sm.getBanners().show());
        // The interstitial for sessionStart fails to load as well, so the location reports its
        // failure to Unity.
        assertTrue(unityMessages().contains("Listener.OnLocationFailed({ \"location\":\"sessionStart\""));

        MMSDK.setFailRequests(false);
        // A minute of main-looper time lets the failed loads retry now that requests succeed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(sm.getBanners().isShown());
        ViewGroup millennial = (ViewGroup) ((AdView) container().getChildAt(0)).getChildAt(0);
        assertEquals(Color.rgb(0x43, 0xa0, 0x47), ((ColorDrawable) millennial.getChildAt(0).getBackground()).getColor());
        assertTrue(FlurryAgent.getEvents().contains("TT Mediation Banner Ads {Ad Impression=admob, psdkEvent=true}"));

        assertTrue(sm.getLocationMgr().show("sessionStart"));
        idle();
        String messages = unityMessages();
        assertTrue(messages, messages.contains("Listener.OnShown({ \"location\":\"sessionStart\", \"attributes\":3})"));
        assertTrue(messages, messages.contains("Listener.OnClosed({ \"location\":\"sessionStart\", \"attributes\":3})"));
    }

    /**
     * Interrupts the UI thread each time it waits for a second with no end in sight, and counts
     * those times, until the returned thread is interrupted.
     */
    private static Thread watchForHangs(AtomicInteger hangs) {
        // Captured here because this is the test's UI thread, which the watchdog must observe.
        Thread ui = Thread.currentThread();
        Thread watchdog = new Thread(() -> {
            try {
                // waiting counts consecutive half-second checks that find the UI thread WAITING.
                // Reaching 2 means about a second, and then it is interrupted once. Any check that
                // finds it not waiting resets the count.
                for (int waiting = 0; ; waiting = ui.getState() == Thread.State.WAITING ? waiting + 1 : 0) {
                    Thread.sleep(500);
                    if (waiting == 2) {
                        hangs.incrementAndGet();
                        ui.interrupt();
                    }
                }
            } catch (InterruptedException end) {
            }
        });
        watchdog.start();
        return watchdog;
    }

    @Test
    public void millennialThatCantStartFailsItsAdsWithoutHangingTheUiThread() throws Exception {
        AtomicInteger hangs = new AtomicInteger();
        Thread watchdog = watchForHangs(hangs);
        List<String> heard = new ArrayList<>();
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CustomEventBannerListener.class,
                CustomEventInterstitialListener.class}, (proxy, method, args) -> heard.add(method.getName()));
        try {
            MMSDK.setFailInitialize(true);
            ServiceManager sm = startSdk(configuration("children")
                    .put("banners", new JSONObject().put("bannersProviders", new JSONArray().put(provider("aolone", "site;placement"))))
                    .put("locationMgr", new JSONObject().put("locations", new JSONObject().put("sessionStart", new JSONArray().put("interstitial"))))
                    .put("interstitial", new JSONObject().put("interstitialsProviders", new JSONArray().put(provider("aolone", "site;placement")))));
            idle();
            assertFalse(sm.getBanners().show());
            // Millennial failed to initialize, so neither the banner nor the interstitial becomes
            // ready, and show returns false.
            assertEquals(0, sm.getLocationMgr().isLocationReady("sessionStart"));

            new MillenialBannerAdaptor().requestBannerAd(activity, (CustomEventBannerListener) listener, "placement", AdSize.BANNER,
                    new AdRequest.Builder().build(), null);
            MillenialInterstitialAdaptor interstitial = new MillenialInterstitialAdaptor();
            interstitial.requestInterstitialAd(activity, (CustomEventInterstitialListener) listener, "placement", new AdRequest.Builder().build(), null);
            // Both custom events must fail at once rather than block waiting for the SDK. A block
            // would show up as a hang.
            assertEquals(List.of("onAdFailedToLoad", "onAdFailedToLoad"), heard);

            MMSDK.setFailInitialize(false);
            MMSDK.setFailRequests(true);
            heard.clear();
            interstitial.requestInterstitialAd(activity, (CustomEventInterstitialListener) listener, "placement", new AdRequest.Builder().build(), null);
            idle();
            interstitial.showInterstitial();
            idle();
            // Showing an interstitial that failed to load still closes, so AdMob's listener is not
            // left waiting.
            assertEquals(List.of("onAdFailedToLoad", "onAdClosed"), heard);
        } finally {
            watchdog.interrupt();
            watchdog.join();
            // Clears any interrupt the watchdog left on this thread, so it cannot leak into the
            // next test.
            Thread.interrupted();
            MMSDK.setFailInitialize(false);
        }
        assertEquals(0, hangs.get());
    }

    @Test
    public void consentBlocksUnknownProvidersAndReachesTheProviderClasses() throws Exception {
        served.put("/config.json", "{\"global\":{\"remoteConsentMode\":\"pa\"}}");
        BannersImpl banners = startBanners(new JSONObject().put("bannersProviders", new JSONArray()
                .put(provider("house", "key")).put(provider("admob", "banner-unit"))));
        assertTrue(banners.show());
        assertTrue(container().getChildAt(0) instanceof AdView);
        AdView ad = (AdView) container().getChildAt(0);
        // No "npa" extra is set, so AdMob is asked for personalized ads.
        assertNull(ad.getLastRequest().getNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class).getString("npa"));
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertFalse(AppLovinPrivacySettings.isAgeRestrictedUser(activity));
        assertTrue(MMSDK.isConsentRequired());

        served.put("/config.json", "{\"global\":{\"remoteConsentMode\":\"ne\"}}");
        // Consent mode "ne" must switch Millennial's consent requirement off again.
        startBanners(new JSONObject().put("bannersProviders", new JSONArray().put(provider("admob", "banner-unit"))));
        assertFalse(MMSDK.isConsentRequired());
    }

    @Test
    public void bannerSizeFollowsTheScreenWidthOfTheOrientation() {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        // 360 dp wide in portrait gives Small. The landscape width is 640 dp, which gives Medium,
        // and 800 dp gives Large.
        assertEquals(Utils.BannerSize.BannerSizeSmall, Utils.calculateBannerSize(activity, "portrait"));
        assertEquals(Utils.BannerSize.BannerSizeMedium, Utils.calculateBannerSize(activity, "landscape"));
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        assertEquals(Utils.BannerSize.BannerSizeLarge, Utils.calculateBannerSize(activity, "portrait"));
    }

    @Test
    public void blockingViewKeepsItsMarginInBoundsAndFallsBackToItsColour() throws Exception {
        startSdk(configuration("children"));
        float density = activity.getResources().getDisplayMetrics().density;
        BlockingView view = new BlockingView(activity, new FrameLayout(activity), "portrait");
        view.configureView(new BannersConfiguration(java.util.Map.of("showBlockingAdsView", true, "blockingAdsViewMargin", 40,
                "blockingAdsViewColor", "0xff336699"), null));
        idle();
        // A margin of 40 is capped at 25 dp above the 50 dp banner. At density 1 that is 50 + 25 =
        // 75 px.
        assertEquals((int) ((int) (50 * density) + 25 * density), view.getLayoutParams(activity, true).height);
        assertEquals(0xff336699, ((ColorDrawable) view.getBackground()).getColor());

        view.configureView(new BannersConfiguration(java.util.Map.of("showBlockingAdsView", true, "blockingAdsViewMargin", -3,
                "blockingAdsViewColor", "0xnot-hex"), null));
        idle();
        // A negative margin falls to 0, leaving only the banner height. A colour that is not hex
        // falls back to the view's own colour.
        assertEquals((int) (50 * density), view.getLayoutParams(activity, true).height);
        assertEquals(0xb2000000, ((ColorDrawable) view.getBackground()).getColor());
    }
}
