package com.privotec.publishingsdk.rewardedads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.adcolony.sdk.AdColony;
import com.flurry.FlurryAgent;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.SdkTestRunner;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.unity3d.ads.UnityAds;
import com.vungle.warren.Vungle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(SdkTestRunner.class)
public class RewardedAdsTest extends SdkTestSupport {
    /**
     * Only these delegate calls form the show sequence. Readiness calls are filtered out, so
     * assertions compare the show order alone.
     */
    private static final List<String> SHOW_CALLS = List.of("adWillShow", "adShouldReward", "adShouldNotReward", "adDidClose");

    /**
     * Each test is a fresh app process as far as the shared provider states are concerned.
     */
    @Before
    public void freshProcess() throws Exception {
        // These provider states are static on AdsProviderDelegate and outlive one SDK start.
        // Resetting them by reflection makes every test, and every restart inside a test, begin
        // unconfigured: mStatus goes back to -1 and the others to null.
        for (String name : new String[] {"mProvidersStatus", "mProviderEnabledState", "mStatus"}) {
            Field field = AdsProviderDelegate.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("mStatus") ? Integer.valueOf(-1) : null);
        }
        // Flurry events are kept statically, so they are cleared for counts to cover one test
        // only.
        FlurryAgent.getEvents().clear();
    }

    /**
     * The networks' answer switches are static, so each test leaves them answering and showing
     * normally for the next. The retry test also calls this mid-test to end the failures.
     */
    @After
    public void adsAnswer() {
        RewardedVideoAd.setFailRequests(false);
        RewardedVideoAd.setSkipAds(false);
        AdColony.setFailRequests(false);
        AdColony.setSkipAds(false);
        UnityAds.setFailRequests(false);
        UnityAds.setSkipAds(false);
        Vungle.setFailRequests(false);
        Vungle.setSkipAds(false);
    }

    private static JSONArray providers(String... names) throws Exception {
        JSONArray providers = new JSONArray();
        for (String name : names) {
            providers.put(new JSONObject().put("provider", name));
        }
        return providers;
    }

    private static JSONObject credentials() throws Exception {
        return new JSONObject().put("admobKey", "rv-unit").put("adColonyApplicationId", "ac-app").put("adColonyZoneId", "ac-zone")
                .put("unityAdsGameId", "unity-game").put("unityAdsZoneId", "rewardedVideo")
                .put("vungleApplicationId", "vungle-app").put("vunglePlacementId", "REWARDED-1");
    }

    /**
     * Banners are configured so that hiding and restoring them around a show can be checked.
     * Flurry is configured because several assertions read its events. idle lets the first loads
     * finish before returning.
     */
    private RewardedAdsServiceImpl startRewarded(JSONObject rewardedAds) throws Exception {
        ServiceManager sm = startSdk(configuration("children").put("rewardedAds", rewardedAds)
                .put("analytics", new JSONObject().put("flurry", new JSONObject().put("key", "f")))
                .put("banners", new JSONObject().put("bannersProviders", new JSONArray().put(new JSONObject().put("provider", "admob")))));
        idle();
        return sm.getRewardedAds();
    }

    private List<String> showCalls() {
        return rewardedCalls.stream().filter(SHOW_CALLS::contains).collect(Collectors.toList());
    }

    @Test
    public void theGameHearsWhetherAnAdIsReady() throws Exception {
        RewardedAdsServiceImpl rewarded = startRewarded(credentials().put("providers", providers("admob-rv")));
        assertTrue(rewarded.isAdReady());
        assertEquals("adIsReady", rewardedCalls.get(rewardedCalls.size() - 1));

        RewardedVideoAd.setFailRequests(true);
        rewardedCalls.clear();
        // Without this reset, the second start would reuse the first start's ready state instead
        // of loading again with requests failing.
        freshProcess();
        RewardedAdsServiceImpl none = startRewarded(credentials().put("providers", providers("admob-rv")));
        assertFalse(none.isAdReady());
        assertEquals(List.of("adIsNotReady"), rewardedCalls);
    }

    @Test
    public void showingHidesTheBannerRewardsClosesAndBringsTheBannerBack() throws Exception {
        RewardedAdsServiceImpl rewarded = startRewarded(credentials().put("providers", providers("admob-rv")));
        ServiceManager.instance().getBanners().show();
        assertTrue(rewarded.showAd());
        assertFalse(ServiceManager.instance().getBanners().isShown());
        assertTrue(rewarded.isAdPlaying());
        idle();
        assertEquals(List.of("adWillShow", "adShouldReward", "adDidClose"), showCalls());
        assertTrue(ServiceManager.instance().getBanners().isShown());
        assertFalse(rewarded.isAdPlaying());

        // A skipped ad closes without a reward; until waits for the next ad to load, since the
        // first was used up.
        RewardedVideoAd.setSkipAds(true);
        until(rewarded::isAdReady);
        rewardedCalls.clear();
        assertTrue(rewarded.showAd());
        idle();
        assertEquals(List.of("adWillShow", "adShouldNotReward", "adDidClose"), showCalls());
    }

    @Test
    public void adColonyAdMobAndUnityAdsLoadShowAndRetryThroughTheirBridges() throws Exception {
        for (String provider : new String[] {"adcolony", "admob-rv", "unity-ads"}) {
            AdColony.setFailRequests(true);
            RewardedVideoAd.setFailRequests(true);
            UnityAds.setFailRequests(true);
            freshProcess();
            rewardedCalls.clear();
            RewardedAdsServiceImpl rewarded = startRewarded(credentials().put("providers", providers(provider)));
            // Waits for either outcome so the not-ready assertion follows the failed load rather
            // than racing it.
            until(() -> rewarded.isAdReady() || rewardedCalls.contains("adIsNotReady"));
            assertFalse(provider, rewarded.isAdReady());

            adsAnswer();
            // The retry that this test depends on comes from the resume; otherwise the provider
            // would stay not ready after failures are switched off.
            ServiceManager.instance().getAppLifeCycleMgr().onResume(AppLifeCycleResumeState.ALCRS_RESUME, null);
            until(rewarded::isAdReady);
            assertTrue(provider, rewarded.isAdReady());
            assertTrue(provider, rewarded.showAd());
            until(() -> rewardedCalls.contains("adDidClose"));
            assertEquals(provider, List.of("adWillShow", "adShouldReward", "adDidClose"), showCalls());
            until(rewarded::isAdReady);
        }
    }

    private static long adColonyReadyEvents(boolean ready) {
        return FlurryAgent.getEvents().stream().filter(e -> e.startsWith("Rewarded Ads Ad Is Ready ") && e.contains("Ad Provider=adcolony")
                && e.contains("Ad Is Ready=" + ready)).count();
    }

    @Test
    public void adColonyIsNotReadyOnceItsAdClosedAndAsksForOneAdAtATime() throws Exception {
        RewardedAdsServiceImpl rewarded = startRewarded(credentials().put("providers", providers("adcolony")));
        until(rewarded::isAdReady);
        AdColony.setFailRequests(true);
        FlurryAgent.getEvents().clear();
        assertTrue(rewarded.showAd());
        // Requests fail after the show, so the closed ad is not replaced; at least two not-ready
        // events must be logged.
        until(() -> adColonyReadyEvents(false) > 1);
        assertTrue(rewardedCalls.contains("adDidClose"));
        assertFalse(rewarded.isAdReady());

        AdColony.setFailRequests(false);
        FlurryAgent.getEvents().clear();
        // Two resumes in a row. Exactly one ready event below shows that the second resume does
        // not start a parallel request.
        ServiceManager.instance().getAppLifeCycleMgr().onResume(AppLifeCycleResumeState.ALCRS_RESUME, null);
        ServiceManager.instance().getAppLifeCycleMgr().onResume(AppLifeCycleResumeState.ALCRS_RESUME, null);
        until(rewarded::isAdReady);
        // Gives a second ready event time to appear; the assertion that follows expects none.
        until(() -> adColonyReadyEvents(true) > 1, 20);
        assertEquals(1, adColonyReadyEvents(true));
    }

    @Test
    public void unityAdsLeavesOtherPlacementsShowsToThem() throws Exception {
        RewardedAdsServiceImpl rewarded = startRewarded(credentials().put("providers", providers("unity-ads")));
        until(rewarded::isAdReady);
        // Unity Ads also loads other placements. Showing one of them must neither reach the
        // rewarded delegate nor use up the rewarded ad.
        until(() -> UnityAds.isReady("interstitialVideo"));
        UnityAds.show(activity, "interstitialVideo");
        idle();
        assertEquals(List.of(), showCalls());
        assertTrue(rewarded.isAdReady());
    }

    @Test
    public void vungleLoadsAndShowsThroughTheSharedWrapper() throws Exception {
        RewardedAdsServiceImpl rewarded = startRewarded(credentials().put("providers", providers("vungle")));
        until(rewarded::isAdReady);
        assertTrue(rewarded.showAd());
        idle();
        assertEquals(List.of("adWillShow", "adShouldReward", "adDidClose"), showCalls());
        until(rewarded::isAdReady);
        assertTrue(rewarded.isAdReady());
    }

    @Test
    public void disabledOrUncredentialedProvidersAreNotOfferedAndNoNetworkMeansNotReady() throws Exception {
        JSONArray providers = providers("admob-rv").put(new JSONObject().put("provider", "adcolony").put("enabled", false))
                .put(new JSONObject().put("provider", "vungle"));
        // The empty vungleApplicationId leaves vungle without credentials, and adcolony is
        // disabled, so only admob-rv may appear in Flurry.
        RewardedAdsServiceImpl rewarded = startRewarded(credentials().put("providers", providers).put("vungleApplicationId", ""));
        assertTrue(rewarded.isAdReady());
        assertTrue(FlurryAgent.getEvents().stream().anyMatch(e -> e.contains("Ad Provider=admob-rv")));
        assertFalse(FlurryAgent.getEvents().stream().anyMatch(e -> e.contains("Ad Provider=adcolony") || e.contains("Ad Provider=vungle")));

        rewardedCalls.clear();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The device reports no network and broadcasts the change; readiness must drop, and the
        // game must be told once.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(rewarded.isAdReady());
        assertEquals(List.of("adIsNotReady"), rewardedCalls);
    }

    @Test
    public void readyWhileAnyProviderIsReadyAndViewsAreCountedPerSession() throws Exception {
        // AdColony comes first but fails, so readiness comes from admob-rv: any ready provider is
        // enough.
        AdColony.setFailRequests(true);
        RewardedAdsServiceImpl rewarded = startRewarded(credentials().put("providers", providers("adcolony", "admob-rv")));
        until(rewarded::isAdReady);
        assertTrue(rewarded.isAdReady());
        for (int view = 1; view <= 2; view++) {
            until(rewarded::isAdReady);
            assertTrue(rewarded.showAd());
            idle();
        }
        // The per-session counter must read 1, then 2, across the two views of one session.
        List<String> views = FlurryAgent.getEvents().stream().filter(e -> e.startsWith("Rewarded Ads View "))
                .map(e -> e.replaceAll(".*Times Per Session=(\\w+).*", "$1")).collect(Collectors.toList());
        assertEquals(List.of("1", "2"), views);
    }
}
