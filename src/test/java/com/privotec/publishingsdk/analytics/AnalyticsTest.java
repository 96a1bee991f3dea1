package com.privotec.publishingsdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import com.deltadna.DeltaDNA;
import com.flurry.FlurryAgent;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.services.IRBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.privotec.publishingsdk.core.SdkTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import localkinesis.LocalKinesis;

@RunWith(SdkTestRunner.class)
public class AnalyticsTest extends SdkTestSupport {

    @Before
    public void forgetSentEvents() {
        FlurryAgent.getEvents().clear();
        DeltaDNA.getEvents().clear();
    }

    /**
     * Builds the analytics section of the configuration. With a null endpoint there is no
     * ttAnalytics agent, so TT-targeted events have nowhere to go.
     */
    private JSONObject agents(String ttEndpoint) throws Exception {
        JSONObject agents = new JSONObject()
                .put("flurry", new JSONObject().put("key", "flurry-key"))
                .put("deltaDNA", new JSONObject().put("key", "ddna-key"));
        if (ttEndpoint != null) {
            agents.put("ttAnalytics", new JSONObject().put("key", "id").put("secret", "s").put("stream", "events")
                    .put("region", "us-east-1").put("endpoint", ttEndpoint));
        }
        return agents;
    }

    private ServiceManager startWithAgents(String ttEndpoint) throws Exception {
        return startSdk(configuration("children").put("analytics", agents(ttEndpoint))
                .put("experiment", new JSONObject().put("id", "1").put("name", "bubbles").put("group", "B")));
    }

    /**
     * Streams under the list's own lock, as the Kinesis loops below do, so other threads never add
     * to it mid-iteration. The trailing space stops "receiptStatus" from also matching a longer
     * name that starts the same way.
     */
    private static List<String> events(List<String> recorded, String name) {
        synchronized (recorded) {
            return recorded.stream().filter(e -> e.startsWith(name + " ")).collect(Collectors.toList());
        }
    }

    @Test
    public void eventsReachTheAgentsOfTheirTargetsWithTheirOwnParams() throws Exception {
        Analytics analytics = startWithAgents(null).getAnalytics();
        JSONObject params = new JSONObject().put("tub", "blue");
        // The last argument adds psdkEvent=true to what the agents receive. Flurry prints its
        // params as a map and DeltaDNA as JSON.
        analytics.logEvent(Analytics.ANALYTICS_TARGET_FLURRY | Analytics.ANALYTICS_TARGET_DELTA_DNA, "bath", params, false, true);
        // No ttAnalytics agent is configured, so this event must reach neither Flurry nor
        // DeltaDNA.
        analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "ttOnly", params, false, false);
        analytics.logEvent(Analytics.ANALYTICS_TARGET_FLURRY, "game", params, false, false);

        assertEquals(List.of("bath {psdkEvent=true, tub=blue}", "game {tub=blue}"), FlurryAgent.getEvents());
        assertEquals(List.of("bath {\"tub\":\"blue\",\"psdkEvent\":true}"), DeltaDNA.getEvents());
        // The caller's params object must come back unchanged, with psdkEvent added only to the
        // copies sent out.
        assertEquals("{\"tub\":\"blue\"}", params.toString());
    }

    @Test
    public void timedEventsEndWithTheirDurationAndOpenOnesEndOnStop() throws Exception {
        Analytics analytics = startWithAgents(null).getAnalytics();
        analytics.logEvent(Analytics.ANALYTICS_TARGET_FLURRY, "level", new JSONObject().put("n", 1).put("mode", "start"), true);
        // A timed event is held back until it ends, so nothing is sent yet.
        assertTrue(FlurryAgent.getEvents().isEmpty());
        // Just over a second, so the duration checked below is at least 1.
        Thread.sleep(1100);
        // End params are merged over the start params, so mode=end replaces mode=start and n=1 is
        // kept.
        analytics.endLogEvent("level", new JSONObject().put("mode", "end"));
        analytics.logEvent(Analytics.ANALYTICS_TARGET_FLURRY, "menu", null, true);
        // Stopping the host ends "menu", which is still open, with a duration of 0.
        host.pause().stop();

        List<String> sent = FlurryAgent.getEvents();
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches("level \\{eventDuration=[1-9], mode=end, n=1}"));
        assertEquals("menu {eventDuration=0}", sent.get(1));
    }

    @Test
    public void eventsWaitForTheAgentsKeyAndAreDroppedWhenItIsRemoved() throws Exception {
        served.put("/config.json", "{}");
        ServiceManager sm = startSdk(configuration("children"));
        Analytics analytics = sm.getAnalytics();
        // No agent keys are known yet, so both events wait in a queue instead of being sent.
        analytics.logEvent(Analytics.ANALYTICS_TARGET_FLURRY, "early", null, false);
        analytics.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "kept", null, false);
        assertTrue(FlurryAgent.getEvents().isEmpty());

        // An empty Flurry key drops the queued "early" event. DeltaDNA's queue is untouched, so
        // "kept" is sent once the full keys arrive below.
        served.put("/config.json", "{\"analytics\":{\"flurry\":{\"key\":\"\"}}}");
        refetch(sm);
        served.put("/config.json", new JSONObject().put("analytics", agents(null)).toString());
        refetch(sm);
        analytics.logEvent(Analytics.ANALYTICS_TARGET_FLURRY, "late", null, false);

        assertEquals(List.of("late {}"), FlurryAgent.getEvents());
        assertEquals(List.of("kept {}"), DeltaDNA.getEvents());
    }

    private void refetch(ServiceManager sm) throws Exception {
        // Drains earlier messages, so runUntil waits for this fetch's own OnConfigurationLoaded
        // rather than an old one.
        unityMessages();
        sm.getConfigurationFetcher().onResume(AppLifeCycleResumeState.ALCRS_RESTART_APP, null);
        runUntil("OnConfigurationLoaded");
    }

    @Test
    public void ttRecordsReachKinesisAndWaitInTheSaveFileWhileItCannotBeReached() throws Exception {
        // Port 0 picks a free port. It is read back from the endpoint so a second server can
        // reopen on the same port the SDK already holds.
        LocalKinesis kinesis = new LocalKinesis(0);
        int port = Integer.parseInt(kinesis.getEndpoint().replaceAll(".*:", ""));
        Analytics analytics = startWithAgents(kinesis.getEndpoint()).getAnalytics();
        analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "first", new JSONObject().put("a", 1), false);
        // Pausing the host flushes the recorder, which is why the records are awaited only after
        // this.
        host.pause();
        until(() -> kinesis.getRecords().size() == 1);
        JSONObject record = new JSONObject(kinesis.getRecords().get(0));
        assertEquals("first", record.getString("eventName"));
        assertEquals("com.privotec.happybath", record.getString("bundleID"));
        assertEquals(1, record.getJSONObject("params").getInt("a"));
        kinesis.stop();

        host.resume();
        analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "second", null, false);
        host.pause();
        // Gives the failed send time to leave the record in the save file.
        Thread.sleep(500);
        File saved = new File(activity.getExternalCacheDir(), "ttpsdk/TTKinesisRecorder/ttkinesislog-send.txt");
        assertTrue(saved.exists());

        LocalKinesis again = new LocalKinesis(port);
        try {
            // Another resume and pause triggers a new flush. Once the server is reachable, the
            // saved record is sent and the file is deleted.
            host.resume().pause();
            until(() -> !again.getRecords().isEmpty());
            assertEquals("second", new JSONObject(again.getRecords().get(0)).getString("eventName"));
            until(() -> !saved.exists());
            assertFalse(saved.exists());
        } finally {
            again.stop();
        }
    }

    @Test
    public void kinesisRecorderSendsEveryRecordInBatches() throws Exception {
        LocalKinesis kinesis = new LocalKinesis(0);
        try {
            Analytics analytics = startWithAgents(kinesis.getEndpoint()).getAnalytics();
            Set<String> logged = new HashSet<>();
            // 300 records are more than one send carries, so they can only all arrive through
            // several batches.
            for (int i = 0; i < 300; i++) {
                analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "bath" + i, null, false);
                logged.add("bath" + i);
            }
            host.pause();
            List<String> records = kinesis.getRecords();
            until(() -> {
                synchronized (records) {
                    // Counts only the bath events, because other records can share the stream. It
                    // uses at least 300 rather than exactly 300, and the set below ignores repeats
                    // and order.
                    return records.stream().filter(r -> r.contains("\"eventName\":\"bath")).count() >= 300;
                }
            });
            Set<String> received = new HashSet<>();
            synchronized (records) {
                for (String record : records) {
                    received.add(new JSONObject(record).getString("eventName"));
                }
            }
            assertTrue(received.containsAll(logged));
        } finally {
            kinesis.stop();
        }
    }

    @Test
    public void engagementAnswerReachesUnity() throws Exception {
        Analytics analytics = startWithAgents(null).getAnalytics();
        unityMessages();
        assertTrue(analytics.requestEngagement("shop", new JSONObject().put("coins", 5)));
        runUntil("OnRequestEngagementComplete");
        String message = unityMessages().trim();
        // The Unity message reads Listener.Name(json), so the answer is whatever lies between the
        // first '(' and the final ')'.
        JSONObject answer = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
        assertEquals("shop", answer.getString("decisionPoint"));
        assertEquals(5, answer.getJSONObject("parameters").getInt("coins"));
    }

    @Test
    public void purchaseReportsCarryTheExperiment() throws Exception {
        ServiceManager sm = startWithAgents(null);
        sm.getAnalytics().reportPurchase("0.99", "USD", "bubbles.pack");
        sm.getAnalyticsExt().reportValidPurchase("0.99", "USD", "bubbles.pack");
        // A null price is reported as "Purchase sum=NA". Geo is also NA in every report here.
        sm.getAnalyticsExt().reportPurchaseStatus(null, "USD", "bubbles.pack", "valid");
        String expected = "{Currency code=USD, Geo=NA, Product ID=bubbles.pack, Purchase sum=0.99, Test Group=B, Test Name=bubbles, psdkEvent=true}";
        assertEquals(List.of("reportPurchase " + expected), events(FlurryAgent.getEvents(), "reportPurchase"));
        assertEquals(List.of("reportValidPurchase " + expected), events(FlurryAgent.getEvents(), "reportValidPurchase"));
        assertEquals(List.of("receiptStatus {Currency code=USD, Geo=NA, Product ID=bubbles.pack, Purchase sum=NA, Status=valid, psdkEvent=true}"),
                events(FlurryAgent.getEvents(), "receiptStatus"));
    }

    @Test
    public void installReferrerIsReportedOnceAtTheNextStart() throws Exception {
        new IRBroadcastReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "af_sub1=bath&af_sub2=%7B%2"));
        File ir = new File(activity.getExternalCacheDir(), "ttpsdk/ir.json");
        assertEquals("{\"af_sub1\":\"bath\"}", new String(Files.readAllBytes(ir.toPath()), StandardCharsets.UTF_8));

        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "af_sub1=bath&af_sub2=%7B%22c%22%3A%22spring%22%7D");
        // A second referrer replaces the saved one, so the start below reports af_sub2 as a JSON
        // object.
        new IRBroadcastReceiver().onReceive(activity, referrer);
        assertTrue(ir.exists());

        LocalKinesis kinesis = new LocalKinesis(0);
        try {
            startWithAgents(kinesis.getEndpoint());
            // The start consumes the file at once. A later start therefore cannot report the
            // install again, and only one record reaches Kinesis.
            assertFalse(ir.exists());
            host.pause();
            until(() -> !kinesis.getRecords().isEmpty());
            JSONObject record = new JSONObject(kinesis.getRecords().get(0));
            assertEquals("ApplicationInstalled", record.getString("eventName"));
            assertEquals("bath", record.getJSONObject("params").getString("af_sub1"));
            assertEquals("spring", record.getJSONObject("params").getJSONObject("af_sub2").getString("c"));
            assertEquals(1, kinesis.getRecords().size());
        } finally {
            kinesis.stop();
        }
    }

    @Test
    public void analyticsServiceCallsReachTheAgentsOfTheirMask() throws Exception {
        ServiceManager sm = startWithAgents(null);
        // Keys and values are comma-separated lists, paired by position.
        sm.getAnalyticsService().logEventWithParams("tap", "x,y", "1,2", false, Analytics.ANALYTICS_TARGET_DELTA_DNA);
        // Without a mask the event goes to Flurry alone, so DeltaDNA still holds only "tap".
        sm.getAnalyticsService().logEventWithParam("swim", "k", "v", false);
        assertEquals(List.of("tap {\"x\":\"1\",\"y\":\"2\"}"), DeltaDNA.getEvents());
        assertEquals(List.of("swim {k=v}"), FlurryAgent.getEvents());

        String keys = "a,b,c,d,e,f,g,h,i,j,k,l";
        String values = "1,2,3,4,5,6,7,8,9,10,11,12";
        sm.getAnalyticsService().logEventWithParams("many", keys, values, false, Analytics.ANALYTICS_TARGET_DELTA_DNA);
        sm.getAnalyticsService().logEventWithParams("many", keys, values, false);
        assertEquals(12, new JSONObject(DeltaDNA.getEvents().get(1).substring("many ".length())).length());
        // Flurry keeps only the first 10 of the 12 pairs (a through j), while DeltaDNA keeps all
        // 12.
        assertEquals("many {a=1, b=2, c=3, d=4, e=5, f=6, g=7, h=8, i=9, j=10}", FlurryAgent.getEvents().get(1));
    }

    @Test
    public void validatorWarnsOfTooManyParamsAndBadCharacters() throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < 11; i++) {
            params.put("k" + i, "v");
        }
        new AnalyticsValidator().validateParams(params);
        new AnalyticsValidator().validateParams(new JSONObject().put("good", "bad!value"));
        List<String> warnings = ShadowLog.getLogsForTag(AnalyticsValidator.TAG).stream()
                .filter(l -> l.type == Log.WARN).map(l -> l.msg).collect(Collectors.toList());
        // One param over the limit of 10 gives a warning, as does a '!' in a value. Both are only
        // logged; neither call throws.
        assertEquals(List.of("number of parameters 11 exceeds the maximum allowed 10",
                "The parameter's value name: bad!value contain invalid character"), warnings);
    }
}
