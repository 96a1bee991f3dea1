package com.privotec.publishingsdk.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.chartboost.sdk.Chartboost;
import com.flurry.FlurryAgent;
import com.google.android.gms.ads.InterstitialAd;
import com.millennialmedia.MMSDK;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.SdkTestRunner;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.monetization.chartboost.TTChartboost;
import com.privotec.publishingsdk.services.LocationMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(SdkTestRunner.class)
public class LocationsTest extends SdkTestSupport {
    /**
     * An interstitial location that has loaded reports ready and video together.
     */
    private static final long READY = LocationMgr.LOCATION_ATTRIBUTE_READY | LocationMgr.LOCATION_ATTRIBUTE_VIDEO;

    /**
     * Each test is a fresh app process as far as Chartboost's wrapper is concerned.
     */
    @Before
    public void freshProcess() throws Exception {
        // These statics would otherwise carry an earlier test's initialisation into this one.
        // shouldInit becomes TRUE, mActivity and mDelegates become null, and the other two become
        // FALSE.
        for (String name : new String[] {"shouldInit", "mRegisteredALCM", "chartboostDidInitialize", "mActivity", "mDelegates"}) {
            Field field = TTChartboost.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("shouldInit") ? Boolean.TRUE : name.startsWith("m") && !name.equals("mRegisteredALCM") ? null : Boolean.FALSE);
        }
        // The Flurry event list is shared, so it is cleared for the assertions below.
        FlurryAgent.getEvents().clear();
    }

    @After
    public void adsAnswer() {
        // The failure switches and the mediation property are process-wide. They are reset here so
        // a test that sets them, or fails, does not change the next one.
        InterstitialAd.setFailRequests(false);
        MMSDK.setFailRequests(false);
        Chartboost.setFailRequests(false);
        System.clearProperty("admob.mediation.inter-unit");
    }

    private static JSONObject provider(String name, String key) throws Exception {
        return new JSONObject().put("provider", name).put("adKey", key);
    }

    private LocationMgr startLocations(String audience, JSONObject locations, JSONArray interstitials) throws Exception {
        ServiceManager sm = startSdk(configuration(audience)
                .put("locationMgr", new JSONObject().put("locations", locations))
                .put("interstitial", new JSONObject().put("interstitialsProviders", interstitials))
                .put("chartboost", new JSONObject().put("chartboostId", "cb-app").put("chartboostSignature", "cb-signature"))
                .put("analytics", new JSONObject().put("flurry", new JSONObject().put("key", "f"))));
        // Runs work posted to the main looper during startup before the location manager is
        // queried.
        idle();
        return sm.getLocationMgr();
    }

    private View topView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The most recently added child of the content view is the ad on screen.
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void anInterstitialLocationLoadsShowsAndCloses() throws Exception {
        LocationMgr locations = startLocations("children", new JSONObject().put("sessionStart", new JSONArray().put("interstitial")),
                new JSONArray().put(provider("admob", "inter-unit")));
        String messages = unityMessages();
        assertTrue(messages, messages.contains("Listener.OnLocMgrConfigurationLoaded()"));
        assertTrue(messages, messages.contains("Listener.OnLocationLoaded({ \"location\":\"sessionStart\", \"attributes\":3})"));
        assertEquals(READY, locations.isLocationReady("sessionStart"));
        // A location missing from the configuration reports 0.
        assertEquals(0, locations.isLocationReady("levelEnd"));

        assertTrue(locations.show("sessionStart"));
        idle();
        assertTrue(unityMessages().contains("Listener.OnShown({ \"location\":\"sessionStart\", \"attributes\":3})"));
        // Clicking the ad view both closes it and logs the click event checked below.
        topView().performClick();
        idle();
        assertTrue(unityMessages().contains("Listener.OnClosed({ \"location\":\"sessionStart\", \"attributes\":3})"));
        assertTrue(FlurryAgent.getEvents().contains("TT Mediation Interstitial Ads {Ad Click=admob, psdkEvent=true}"));
    }

    @Test
    public void aChartboostLocationServesWhenTheFirstSourceHasNothing() throws Exception {
        // AdMob is made to fail, so only Chartboost, the second source of levelEnd, can fill the
        // location.
        InterstitialAd.setFailRequests(true);
        LocationMgr locations = startLocations("children",
                new JSONObject().put("levelEnd", new JSONArray().put("interstitial").put("chartboost")),
                new JSONArray().put(provider("admob", "inter-unit")));
        assertTrue(unityMessages().contains("Listener.OnLocationLoaded({ \"location\":\"levelEnd\", \"attributes\":3})"));
        assertTrue(locations.show("levelEnd"));
        assertTrue(unityMessages().contains("Listener.OnShown({ \"location\":\"levelEnd\", \"attributes\":3})"));
        // The back press is what dismisses the Chartboost ad.
        ServiceManager.instance().onBackPressed();
        idle();
        assertTrue(unityMessages().contains("Listener.OnClosed({ \"location\":\"levelEnd\", \"attributes\":3})"));
        // The shown ad is gone and nothing new is cached, so showing again fails and sends
        // OnShownFailed.
        assertFalse(locations.show("levelEnd"));
        assertTrue(unityMessages().contains("Listener.OnShownFailed"));
    }

    @Test
    public void destroyingTheActivityUnregistersEveryConnectivityReceiver() throws Exception {
        startLocations("children", new JSONObject().put("sessionStart", new JSONArray().put("interstitial").put("chartboost")),
                new JSONArray().put(provider("admob", "inter-unit")));
        // Takes the activity through its full teardown before checking that no connectivity
        // receiver is left.
        host.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).assertNoBroadcastListenersOfActionRegistered(activity, ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Test
    public void locationsAnswerOnlyOnceTheAudienceIsKnown() throws Exception {
        // In mixed audience mode nothing loads until the user's age is known.
        LocationMgr locations = startLocations("mixed", new JSONObject().put("sessionStart", new JSONArray().put("interstitial")),
                new JSONArray().put(provider("admob", "inter-unit")));
        assertEquals(0, locations.isLocationReady("sessionStart"));
        assertFalse(locations.show("sessionStart"));
        assertFalse(unityMessages().contains("OnLocationLoaded"));

        ((GlobalData) ServiceManager.instance().getGlobalData()).getAudience().setBirthYear(2001);
        runUntil("OnLocationLoaded");
        assertTrue(unityMessages().contains("Listener.OnLocationLoaded({ \"location\":\"sessionStart\", \"attributes\":3})"));
        assertEquals(READY, locations.isLocationReady("sessionStart"));
    }

    @Test
    public void interstitialsFallBackToTheNextProviderAndSkipBlockedOnes() throws Exception {
        // The house provider logs no request at all. AdMob is asked and fails. aolone, whose key
        // has the form site;placement, fills the location.
        InterstitialAd.setFailRequests(true);
        LocationMgr locations = startLocations("children", new JSONObject().put("sessionStart", new JSONArray().put("interstitial")),
                new JSONArray().put(provider("house", "house-key")).put(provider("admob", "inter-unit")).put(provider("aolone", "site;placement")));
        assertEquals(READY, locations.isLocationReady("sessionStart"));
        List<String> requests = new ArrayList<>();
        for (String event : FlurryAgent.getEvents()) {
            if (event.startsWith("TT Mediation Interstitial Ads {Ad Request=")) {
                requests.add(event);
            }
        }
        // The order of the requests is part of the fallback rule.
        assertEquals(List.of("TT Mediation Interstitial Ads {Ad Request=admob, psdkEvent=true}",
                "TT Mediation Interstitial Ads {Ad Request=aolone, psdkEvent=true}"), requests);
        assertTrue(locations.show("sessionStart"));
        idle();
        String messages = unityMessages();
        assertTrue(messages.contains("Listener.OnShown({ \"location\":\"sessionStart\", \"attributes\":3})"));
        // Both shown and closed arrive after a single idle, with no click.
        assertTrue(messages.contains("Listener.OnClosed({ \"location\":\"sessionStart\", \"attributes\":3})"));
    }

    @Test
    public void aNewSessionDropsTheCachedInterstitialAndCachesAnother() throws Exception {
        LocationMgr locations = startLocations("children", new JSONObject().put("sessionStart", new JSONArray().put("interstitial")),
                new JSONArray().put(provider("admob", "inter-unit")));
        unityMessages();
        // Failing requests are switched on first, so the re-cache triggered by the new session
        // fails and the location reports 0.
        InterstitialAd.setFailRequests(true);
        ServiceManager.instance().getAppLifeCycleMgr().onResume(AppLifeCycleResumeState.ALCRS_NEW_SESSION, null);
        assertEquals(0, locations.isLocationReady("sessionStart"));
        assertTrue(unityMessages().contains("Listener.OnLocationFailed({ \"location\":\"sessionStart\", \"psdkError\":\"PSDK_CORE_BASE_ERROR\"})"));
    }

    @Test
    public void adMobsMediationReachesTheChartboostCustomEvent() throws Exception {
        // Maps the "inter-unit" AdMob unit to a custom event class and its arguments. adsAnswer
        // clears it again.
        System.setProperty("admob.mediation.inter-unit", "com.privotec.customchartboostadapter.ChartboostCustomAdapter:cb-app;cb-signature");
        LocationMgr locations = startLocations("children", new JSONObject().put("sessionStart", new JSONArray().put("interstitial")),
                new JSONArray().put(provider("admob", "inter-unit")));
        assertEquals(READY, locations.isLocationReady("sessionStart"));
        assertTrue(locations.show("sessionStart"));
        idle();
        assertTrue(unityMessages().contains("Listener.OnShown({ \"location\":\"sessionStart\", \"attributes\":3})"));
        // The background colour of the top view is the one asserted for the mediated ad.
        assertEquals(Color.rgb(0x8e, 0x24, 0xaa), ((ColorDrawable) topView().getBackground()).getColor());
        topView().performClick();
        idle();
        assertTrue(unityMessages().contains("Listener.OnClosed({ \"location\":\"sessionStart\", \"attributes\":3})"));
        assertTrue(FlurryAgent.getEvents().contains("TT Mediation Interstitial Ads {Ad Click=admob, psdkEvent=true}"));
    }
}
