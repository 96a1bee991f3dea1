package com.privotec.publishingsdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.deltadna.DeltaDNA;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.SdkTestRunner;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;

import net.hockeyapp.android.CrashManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(SdkTestRunner.class)
public class ServicesTest extends SdkTestSupport {

    /**
     * ALCRS_RESTART_APP makes the fetcher fetch the served /config.json again. Earlier messages
     * are drained so that runUntil waits for a fresh OnConfigurationLoaded, meaning the new remote
     * config is applied before returning.
     */
    private ServiceManager refetch(ServiceManager sm, String remote) throws Exception {
        served.put("/config.json", remote);
        unityMessages();
        sm.getConfigurationFetcher().onResume(AppLifeCycleResumeState.ALCRS_RESTART_APP, null);
        runUntil("OnConfigurationLoaded");
        return sm;
    }

    private static String text(File file) throws Exception {
        // A missing file reads as empty, so polling can start before the first write.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    private static String consentOf(ConsentInstructor consent, String provider) {
        // Blocking is checked first, so a blocked provider reports "block" whatever its consent.
        return (consent.shouldBlock(provider) ? "block" : consent.shouldConsent(provider) ? "consent" : "no-consent");
    }

    @Test
    public void consentFollowsTheAudienceThenTheRemoteModeAndIsLogged() throws Exception {
        ServiceManager sm = startSdk(configuration("children"));
        ConsentInstructor consent = (ConsentInstructor) sm.getConsentInstructor();
        // With the children audience the consent is UA mode: AdMob gets no consent and chartboost
        // is blocked.
        assertTrue(consent.isUAMode());
        assertEquals("no-consent", consentOf(consent, "AdMob"));
        assertEquals("block", consentOf(consent, "chartboost"));

        // The remote mode overrides the audience: PA gives consent, npa none, ne consent, and an
        // unknown value falls back to UA mode.
        refetch(sm, "{\"global\":{\"remoteConsentMode\":\"PA\"}}");
        assertEquals(ConsentInstructor.ConsentType.PA, consent.getCurrentConsent());
        assertEquals("consent", consentOf(consent, "vungle"));
        refetch(sm, "{\"global\":{\"remoteConsentMode\":\"npa\"}}");
        assertEquals("no-consent", consentOf(consent, "unity-ads"));
        refetch(sm, "{\"global\":{\"remoteConsentMode\":\"ne\"}}");
        assertEquals("consent", consentOf(consent, "inmobi"));
        refetch(sm, "{\"global\":{\"remoteConsentMode\":\"other\"}}");
        assertTrue(consent.isUAMode());

        // Each forwarded mode is also stored as a psdkEvent in the analytics events file.
        String stored = new String(Files.readAllBytes(new File(activity.getExternalCacheDir(), "ttpsdk/analytics/TTAnalyticsAgent.events").toPath()));
        assertTrue(stored, stored.contains("{\"event\":\"forwardConsentMode\",\"params\":{\"adNetwork\":\"inmobi\",\"isConsentRequired\":false,"
                + "\"isUnderAge\":false,\"requestPersonalizedAds\":true,\"psdkEvent\":true}}"));

        // Cleared so that the adults start sees no remote override.
        served.clear();
        ServiceManager adults = startSdk(configuration("non-children"));
        assertTrue(((ConsentInstructor) adults.getConsentInstructor()).isUAMode());
        // An empty configuration with the adult app info defaults to NPA.
        assertEquals(ConsentInstructor.ConsentType.NPA, new ConsentInstructor(new JSONObject(),
                ((GlobalData) adults.getGlobalData()).getAppInfo()).getCurrentConsent());
    }

    @Test
    public void userDataComesFromTheFetchedSection() throws Exception {
        served.put("/config.json", "{\"userData\":{\"userId\":\"player-7\",\"installedApps\":[\"com.other.game\"]}}");
        UserData userData = startSdk(configuration("children")).getUserData();
        assertEquals("player-7", userData.getUserId());
        assertTrue(userData.isLocalApp("com.other.game"));
        assertFalse(userData.isLocalApp("com.missing.game"));
    }

    @Test
    public void externalConfigurationFlagsAndExperimentGroup() throws Exception {
        served.put("/config.json", "{\"externalConfiguration\":{\"googlePlayLicenceKey\":\"licence\"}}");
        ExternalConfigurationService external = startSdk(configuration("children")
                .put("externalConfiguration", new JSONObject().put("rateMePopupEnabled", false))).getExternalConfiguration();
        assertFalse(external.isRateMePopupEnabled());
        assertEquals("licence", external.getGooglePlayLicenceKey());
        assertEquals("B", startSdk(configuration("children").put("experiment", new JSONObject().put("group", "B")))
                .getExternalConfiguration().getExperimentGroup());
    }

    @Test
    public void jsExecutorRunsTheFunctionOnTheArguments() throws Exception {
        JSExecutor js = startSdk(configuration("children")).getJSExecutor();
        assertTrue(js.execBool("function(a, b) { return a > b; }", new Object[] {3, 2}));
        // A script error yields false instead of an exception.
        assertFalse(js.execBool("function(a) { return a.missing.field; }", new Object[] {1}));
        assertEquals(6, js.execJSON("function(x) { return {double: x * 2}; }", new Object[] {3}).getInt("double"));
        // With a name given, that function is called out of several; an unknown name yields null.
        assertEquals("tub", js.execJSON("function helper(){} function pick(n) { return {name: n}; }", "pick", new Object[] {"tub"}).getString("name"));
        assertNull(js.execJSON("function f() { return 1; }", "g", new Object[0]));
    }

    @Test
    public void crashReportsCarryTheBreadcrumbsOnceTheKeyIsConfigured() throws Exception {
        // The default handler is global state. A no-op is set before the SDK starts, and the
        // original is restored in finally.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        try {
            ServiceManager sm = startSdk(configuration("children"));
            File crumbs = new File(activity.getExternalCacheDir(), "ttpsdk/crashTool/breadCrumbs.data");
            File previous = new File(activity.getExternalCacheDir(), "ttpsdk/crashTool/breadCrumbsPrev.data");
            // A crumbs file one byte over 1 MiB (1048577 bytes) makes the next write rotate it
            // whole into breadCrumbsPrev.data, as asserted below.
            Files.write(crumbs.toPath(), new byte[1024 * 1024 + 1]);
            sm.getCrashTool().addBreadCrumb("entered bath");
            sm.getCrashTool().addBreadCrumb("opened shop");
            until(() -> {
                try {
                    return text(crumbs).contains("opened shop");
                } catch (Exception e) {
                    return false;
                }
            });
            assertEquals(1024 * 1024 + 1, previous.length());
            // Each crumb is one line that begins with a four-digit year.
            assertTrue(text(crumbs).matches("(?s)\\d{4}-.*entered bath\n.*opened shop\n"));

            int reports = CrashManager.getReports().size();
            // Before a hockeyApp key arrives, a crash produces no report.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("before"));
            assertEquals(reports, CrashManager.getReports().size());

            refetch(sm, "{\"crashTool\":{\"hockeyAppKey\":\"hockey-key\"}}");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("slipped"));
            CrashManager.CrashReport report = CrashManager.getReports().get(CrashManager.getReports().size() - 1);
            assertEquals("hockey-key", report.appId);
            assertTrue(report.stackTrace.contains("IllegalStateException: slipped"));
            assertTrue(report.description.endsWith("opened shop"));
            // Once the report is made, the current crumbs move into the previous file.
            assertFalse(crumbs.exists());
            assertTrue(text(previous).contains("opened shop"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void appsFlyerTracksOnceKeyedReportsPurchasesAndHandsOnConversions() throws Exception {
        // The conversion data is static, so it is reset at the end.
        AppsFlyerLib.setConversionData(Map.of("media_source", "bath-campaign"));
        ServiceManager sm = startSdk(configuration("children")
                .put("analytics", new JSONObject().put("deltaDNA", new JSONObject().put("key", "ddna"))));
        sm.getAnalytics().reportPurchase("0.99", "USD", "soap");
        // Nothing is tracked until the remote config gives an AppsFlyer key, so this purchase is
        // not recorded.
        assertFalse(AppsFlyerLib.getInstance().isTracking());

        refetch(sm, "{\"appsFlyer\":{\"appsFlyerKey\":\"af-key\",\"gcmProjectNumber\":\"42\"},"
                + "\"analytics\":{\"deltaDNA\":{\"key\":\"ddna\"}}}");
        assertEquals("af-key", AppsFlyerLib.getInstance().getDevKey());
        assertEquals("42", AppsFlyerLib.getInstance().getUninstallProjectNumber());
        assertTrue(DeltaDNA.getEvents().contains("appsFlyerAttribution {\"media_source\":\"bath-campaign\",\"psdkEvent\":true}"));

        sm.getAnalytics().reportPurchase("0.99", "USD", "soap");
        sm.getAnalytics().reportPurchase("0", "USD", "free soap");
        sm.getAnalyticsExt().reportValidPurchase("1.99", "", "soap");
        idle();
        // Only the keyed 0.99 purchase is sent. The zero price and the empty currency are dropped
        // with warnings.
        assertEquals(List.of("af_purchase {af_currency=USD, af_revenue=0.99}"), AppsFlyerLib.getInstance().getEvents());
        assertEquals(Arrays.asList("AppsFlyerImpl reportPurchase called with price zero", "AppsFlyerImpl reportPurchase called without currency"),
                ShadowLog.getLogsForTag("AppsFlyer").stream().filter(l -> l.type == Log.WARN).map(l -> l.msg).collect(Collectors.toList()));
        AppsFlyerLib.setConversionData(null);
    }
}
