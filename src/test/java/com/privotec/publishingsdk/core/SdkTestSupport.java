package com.privotec.publishingsdk.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.unity.UnityAnalyticsDelegate;
import com.privotec.publishingsdk.unity.UnityConfigurationDelegate;
import com.privotec.publishingsdk.unity.UnityCrossDevicePersistencyDelegate;
import com.privotec.publishingsdk.unity.UnityLocationMgrDelegate;
import com.privotec.publishingsdk.unity.UnityStartupDelegate;
import com.privotec.publishingsdk.unity.UnityInAppDelegate;
import com.privotec.publishingsdk.unity.UnityUtils;
import com.privotec.publishingsdk.unity.UnityWebViewDelegate;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the SDK on the app's activity as the game does, with a local HTTP server for what it
 * fetches, and collects the messages that reach Unity.
 */
public abstract class SdkTestSupport {
    protected HttpServer server;
    protected final Map<String, String> served = new ConcurrentHashMap<>();
    protected final Map<String, byte[]> servedFiles = new ConcurrentHashMap<>();
    protected final Map<String, String> posted = new ConcurrentHashMap<>();
    protected final List<String> requested = new CopyOnWriteArrayList<>();
    protected ActivityController<TTUnityPlayerNativeActivity> host;
    protected TTUnityPlayerNativeActivity activity;
    private final ByteArrayOutputStream unityOut = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void startServerAndHost() throws Exception {
        // Port 0 takes any free port, which address() reads back. Backlog 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The full URI with its query is recorded, so tests can match "?v=2" or impression
            // parameters. Lookup uses the path alone, so "/creatives/bubbles.zip?v=2" serves the
            // same bytes as without the query.
            requested.add(exchange.getRequestURI().toString());
            if (exchange.getRequestMethod().equals("POST")) {
                posted.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            String body = served.get(path);
            // A file entry wins over a text entry for the same path. A path in neither map gets
            // 404.
            byte[] bytes = servedFiles.containsKey(path) ? servedFiles.get(path) : body == null ? null : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no body follows.
            exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
            // The body stream is still written and closed, even when it is empty, because that is
            // what ends the exchange.
            bytes = bytes == null ? new byte[0] : bytes;
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        stdout = System.out;
        // Messages to Unity are read from standard output. Autoflush makes each line visible to
        // runUntil as soon as it is printed.
        System.setOut(new PrintStream(unityOut, true));
        // Clears the listener name and queued messages. These are static, so they outlive the
        // previous test.
        setUnityListener(null);
        // Nulling the singleton makes ServiceManager.init build a new instance for this test.
        Field instance = ServiceManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        host = Robolectric.buildActivity(TTUnityPlayerNativeActivity.class).setup();
        activity = host.get();
        // The external cache directory reports 1 << 20 = 1,048,576 blocks in total, free and
        // available.
        ShadowStatFs.registerStats(activity.getExternalCacheDir(), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void stopServer() {
        // Standard output is restored before the server stops, so later output is not captured.
        System.setOut(stdout);
        server.stop(0);
    }

    protected String address(String path) {
        return "127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The shipped configuration's shape: a global section, and the fetcher's address here.
     */
    protected JSONObject configuration(String audienceMode) throws Exception {
        return new JSONObject()
                .put("global", new JSONObject().put("store", "google").put("workWithHttps", false)
                        .put("audienceModeBuildOnly", audienceMode).put("profileId", "local"))
                .put("configurationFetcher", new JSONObject().put("url", address("/config.json")));
    }

    protected ServiceManager startSdk(JSONObject configuration) throws Exception {
        // Without this reset, a message from an earlier start could satisfy the runUntil below.
        unityOut.reset();
        ServiceManager sm = ServiceManager.init(activity, configuration.toString(), new UnityStartupDelegate(), new UnityConfigurationDelegate(), new UnityAnalyticsDelegate(),
                new UnityLocationMgrDelegate(), rewardedAdsDelegate(), new UnityInAppDelegate(), new UnityWebViewDelegate(),
                new UnityCrossDevicePersistencyDelegate());
        // This name is the "Listener." prefix on every message the tests look for.
        UnityUtils.registerPsdkEventSystemGameObjectListener("Listener");
        runUntil("Listener.OnConfigurationLoaded()");
        return sm;
    }

    /**
     * The game's rewarded ads delegate: each call is kept, in order.
     */
    protected final List<String> rewardedCalls = new CopyOnWriteArrayList<>();

    protected RewardedAdsDelegate rewardedAdsDelegate() {
        return (RewardedAdsDelegate) Proxy.newProxyInstance(RewardedAdsDelegate.class.getClassLoader(),
                new Class<?>[] {RewardedAdsDelegate.class}, (proxy, method, args) -> {
                    // The proxy returns null for every method. That only suits methods returning
                    // void or an object, because a primitive return would fail on unboxing.
                    rewardedCalls.add(method.getName());
                    return null;
                });
    }

    protected static void setUnityListener(String name) throws Exception {
        Field field = UnityUtils.class.getDeclaredField("_unityGameObjectListenerName");
        field.setAccessible(true);
        field.set(null, name);
        Field waiting = UnityUtils.class.getDeclaredField("_waitingMsgs");
        waiting.setAccessible(true);
        waiting.set(null, null);
    }

    /**
     * The messages sent to Unity so far, one a line, and forgets them.
     */
    protected String unityMessages() {
        String messages = unityOut.toString();
        unityOut.reset();
        return messages;
    }

    /**
     * Runs the main looper, with real time for background work, until Unity got the message.
     */
    protected void runUntil(String message) throws InterruptedException {
        // Gives up after 1000 × 10 ms, about 10 s. It returns quietly on timeout, so the caller's
        // assertion is what reports the failure.
        for (int i = 0; i < 1000 && !unityOut.toString().contains(message); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Runs the main looper, with real time for background work, until the condition holds, at most
     * tries times 10 ms.
     */
    protected static void until(BooleanSupplier condition, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    protected static void until(BooleanSupplier condition) throws InterruptedException {
        // 600 tries, about 6 s.
        until(condition, 600);
    }

    protected static void idle() {
        // Runs only the tasks that are due now, without advancing the looper clock, unlike
        // runUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
