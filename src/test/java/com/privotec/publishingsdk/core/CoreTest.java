package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.util.Pair;

import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.permissions.AndroidPermissionsWrapper;
import com.privotec.publishingsdk.unity.UnityAndroidPermissionsDelegate;
import com.privotec.publishingsdk.unity.UnityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(SdkTestRunner.class)
public class CoreTest extends SdkTestSupport {

    @Test
    public void startReportsReadinessAndHoldsPsdkReadyUntilTheBirthYearIsKnown() throws Exception {
        startSdk(configuration("mixed"));
        String messages = unityMessages();
        // OnConfigurationReady must be the first message of a start.
        assertTrue(messages, messages.startsWith("Listener.OnConfigurationReady()\n"));
        assertTrue(messages, messages.contains("Listener.OnConfigurationLoaded()\n"));
        // A mixed audience holds OnPSDKReady until the birth year is known.
        assertFalse(messages.contains("OnPSDKReady"));

        GlobalData global = (GlobalData) ServiceManager.instance().getGlobalData();
        global.getAudience().setBirthYear(2000);
        runUntil("OnConfigurationLoaded");
        assertTrue(unityMessages().contains("Listener.OnPSDKReady()"));
        // OnPSDKReady is sent only once; a later birth year does not repeat it.
        global.getAudience().setBirthYear(1990);
        assertFalse(unityMessages().contains("OnPSDKReady"));

        startSdk(configuration("children"));
        // A children configuration needs no birth year, so OnPSDKReady follows
        // OnConfigurationLoaded directly.
        assertTrue(unityMessages().contains("Listener.OnConfigurationLoaded()\nListener.OnPSDKReady()"));
    }

    @Test
    public void unityMessagesWaitInOrderForTheListener() {
        UnityUtils.psdkUnitySendMessage("First", "1");
        UnityUtils.psdkUnitySendMessage("Second", "2");
        // Messages sent before a listener exists are queued, not dropped.
        assertEquals("", unityMessages());
        UnityUtils.registerPsdkEventSystemGameObjectListener("Listener");
        UnityUtils.psdkUnitySendMessage("Third", "3");
        assertEquals("Listener.First(1)\nListener.Second(2)\nListener.Third(3)\n", unityMessages());
        UnityUtils.registerPsdkEventSystemGameObjectListener("Other");
        // Registering another listener does not replay what was already delivered.
        assertEquals("", unityMessages());
    }

    @Test
    public void lifecycleReachesDelegatesAndUnity() throws Exception {
        ServiceManager sm = startSdk(configuration("children"));
        final List<String> events = new ArrayList<>();
        sm.getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            @Override public void onResume(AppLifeCycleResumeState state, Object data) { events.add("resume " + state); }
            @Override public void onPaused() { events.add("pause"); }
            @Override public void onStart() { events.add("start"); }
            @Override public void onStop() { events.add("stop"); }
            @Override public void onDestroy() { events.add("destroy"); }
            @Override public boolean onBackPressed() { events.add("back"); return true; }
        });
        unityMessages();
        // These host transitions reach the delegate. The explicit sm.onStart and sm.onResume calls
        // are what produce the two Unity messages.
        host.pause().stop().restart().resume();
        sm.onStart();
        sm.onResume();
        assertEquals("Listener.OnNativeAndroidStart()\nListener.OnNativeAndroidResume()\n", unityMessages());

        host.pause();
        // Pausing for longer than NEW_SESSION_PAUSE_MS makes the next resume a new session rather
        // than a plain resume.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(PSDKTimeManager.NEW_SESSION_PAUSE_MS + 1000));
        host.resume();
        sm.onResume();
        assertTrue(sm.onBackPressed());
        activity.onBackPressed();
        assertTrue(unityMessages().contains("Listener.OnNativeAndroidBackPressed()"));
        host.stop().destroy();
        // Both back presses are made, yet the delegate records "back" only once.
        assertEquals(List.of("pause", "stop", "start", "resume ALCRS_RESUME", "pause",
                "resume ALCRS_NEW_SESSION", "back", "stop", "destroy"), events);
    }

    @Test
    public void configurationComesFromTheServerElseLocalAndIsFetchedAgainOnRestartAndNewSession() throws Exception {
        served.put("/config.json", "{\"global\":{\"profileId\":\"remote\"}}");
        ServiceManager sm = startSdk(configuration("mixed"));
        GlobalData global = (GlobalData) sm.getGlobalData();
        assertEquals("remote", global.getProfileId());

        served.put("/config.json", "{}");
        unityMessages();
        global.getAudience().setBirthYear(2000);
        runUntil("OnConfigurationLoaded");
        // An empty remote configuration falls back to the local profile.
        assertEquals("local", global.getProfileId());

        for (AppLifeCycleResumeState state : new AppLifeCycleResumeState[] {AppLifeCycleResumeState.ALCRS_NEW_SESSION, AppLifeCycleResumeState.ALCRS_RESTART_APP}) {
            served.put("/config.json", "{\"global\":{\"profileId\":\"" + state + "\"}}");
            unityMessages();
            sm.getAppLifeCycleMgr().onResume(state, null);
            runUntil("OnConfigurationLoaded");
            assertEquals(state.toString(), global.getProfileId());
        }

        server.stop(0);
        unityMessages();
        sm.getAppLifeCycleMgr().onResume(AppLifeCycleResumeState.ALCRS_NEW_SESSION, null);
        runUntil("OnConfigurationLoaded");
        assertTrue(unityMessages().contains("OnConfigurationLoaded"));
        // With the server down, the fetch still reports OnConfigurationLoaded and keeps the last
        // remote profile.
        assertEquals("ALCRS_RESTART_APP", global.getProfileId());

        startSdk(configuration("children"));
        assertEquals("local", ((GlobalData) ServiceManager.instance().getGlobalData()).getProfileId());
    }

    @Test
    public void gameStateKeepsTheHighestLevelAndTheAudience() throws Exception {
        ServiceManager sm = startSdk(configuration("mixed"));
        GlobalData global = (GlobalData) sm.getGlobalData();
        global.reportLevel(5);
        global.reportLevel(3);
        assertEquals(5, global.getLevel());
        host.pause();

        ServiceManager restarted = startSdk(configuration("mixed"));
        GlobalData fresh = (GlobalData) restarted.getGlobalData();
        // The saved level is loaded only on resume, so a fresh start reads 0 until then.
        assertEquals(0, fresh.getLevel());
        restarted.onResume();
        assertEquals(5, fresh.getLevel());

        GlobalData.Audience audience = fresh.getAudience();
        assertEquals(GlobalData.AudienceMode.MIXED_UNKNOWN, audience.getAudienceMode());
        int year = new org.joda.time.DateTime().getYear();
        audience.setBirthYear(year - 16);
        // Born 16 years ago gives age 15, which still counts as children. One year earlier counts
        // as non-children.
        assertEquals(15, audience.getAge());
        assertEquals(GlobalData.AudienceMode.MIXED_CHILDREN, audience.getAudienceMode());
        audience.setBirthYear(year - 17);
        assertEquals(GlobalData.AudienceMode.MIXED_NON_CHILDREN, audience.getAudienceMode());
        // A birth year in the future gives age 0, and it is kept across starts as given.
        audience.setBirthYear(year + 3);
        assertEquals(0, audience.getAge());
        assertEquals(year + 3, ((GlobalData) startSdk(configuration("mixed")).getGlobalData()).getAudience().getBirthYear());
        assertEquals(GlobalData.AudienceMode.NON_CHILDREN,
                ((GlobalData) startSdk(configuration("non-children")).getGlobalData()).getAudience().getAudienceMode());
    }

    @Test
    public void permissionRequestEndsInTheGrantOfEach() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        AndroidPermissionsWrapper wrapper = new AndroidPermissionsWrapper(activity, new UnityAndroidPermissionsDelegate());
        UnityUtils.registerPsdkEventSystemGameObjectListener("Listener");
        assertTrue(wrapper.checkSelfPermission("android.permission.CAMERA"));
        assertFalse(wrapper.checkSelfPermission("android.permission.RECORD_AUDIO"));
        wrapper.requestPermissions("android.permission.CAMERA;android.permission.RECORD_AUDIO");

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AndroidPermissionsWrapper.PERMISSION_ID, request.requestCode);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A result with any request code other than PERMISSION_ID is ignored, so only one Unity
        // message follows.
        activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[] {0, 0});
        assertEquals("Listener.OnPermissionsRequestResult(android.permission.CAMERA;True;android.permission.RECORD_AUDIO;False)\n",
                unityMessages());
    }

    @Test
    public void appLauncherOpensTheAppElseItsStorePageOrUrlAndRatesUs() {
        AppLauncher launcher = new AppLauncher();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.game");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.other.game";
        info.activityInfo.name = "com.other.game.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launch, info);
        launcher.OpenAppImpl("google", "com.other.game", null, activity);
        assertEquals("com.other.game.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        launcher.OpenAppImpl("google", "com.missing.game", null, activity);
        // An app that is not installed opens its store page in the browser form for each store.
        assertEquals("https://play.google.com/store/apps/details?id=com.missing.game", shadowOf(activity).getNextStartedActivity().getDataString());
        launcher.OpenAppImpl("amazon", "com.missing.game", null, activity);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.missing.game", shadowOf(activity).getNextStartedActivity().getDataString());
        launcher.OpenAppImpl("google", "com.missing.game", "example.org/page", activity);
        assertEquals("http://example.org/page", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no package, the app's own store page is opened. The amazon store has no such page,
        // so nothing starts.
        launcher.OpenAppImpl("google", null, null, activity);
        assertEquals("market://details?id=com.privotec.happybath", shadowOf(activity).getNextStartedActivity().getDataString());
        launcher.OpenAppImpl("amazon", null, null, activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void httpConnectorGetsToStringAndFileAndPostsJson() throws Exception {
        served.put("/text", "hello");
        served.put("/post", "{\"ok\":true}");
        startSdk(configuration("children"));
        HttpConnector connector = new HttpConnector();
        assertEquals("hello", connector.startDownload("https://" + address("/text")));
        assertNull(connector.startDownload(address("/missing")));
        assertEquals(404, connector.getResponseCode());

        File dir = Files.createTempDirectory("download").toFile();
        // Robolectric's StatFs has no stats for an unregistered path, so the directory is given
        // some before the download is written into it.
        ShadowStatFs.registerStats(dir, 100, 100, 100);
        assertTrue(connector.startDownload(address("/text?v=2"), dir.getPath()));
        // The saved file is named after the last path segment, without the query.
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "text").toPath())));
        assertEquals(ConnectorStatus.Ready, connector.getStatus());
        assertFalse(connector.startDownload(address("/missing"), dir.getPath()));
        assertEquals(ConnectorStatus.Failed, connector.getStatus());

        Pair<Integer, String> answer = connector.postData(address("/post"), "{\"a\":1}", 5000, false);
        assertNotNull(answer);
        assertEquals(200, (int) answer.first);
        assertEquals("{\"ok\":true}", answer.second);
        assertEquals("{\"a\":1}", posted.get("/post"));
    }
}
