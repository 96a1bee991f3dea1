package com.privotec.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.unity.UnityAnalyticsDelegate;
import com.privotec.publishingsdk.unity.UnityConfigurationDelegate;
import com.privotec.publishingsdk.unity.UnityCrossDevicePersistencyDelegate;
import com.privotec.publishingsdk.unity.UnityLocationMgrDelegate;
import com.privotec.publishingsdk.unity.UnityStartupDelegate;
import com.privotec.publishingsdk.unity.UnityInAppDelegate;
import com.privotec.publishingsdk.unity.UnityUtils;
import com.privotec.publishingsdk.unity.UnityWebViewDelegate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.privotec.publishingsdk.core.SdkTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import localkinesis.LocalKinesis;
import receiptserver.ReceiptServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * Launches the app on Robolectric, the Android host here, and plays the game's scripts: it starts
 * the SDK as the game does, then makes the calls read from standard input, one a line, as Unity's
 * scripting bridge makes them:
 * <pre>
 * TARGET METHOD [JSON, ARGS]   a call; its result is printed after "=>"
 * wait MS                      lets the main looper and the clock run on
 * </pre>
 * TARGET is ServiceManager, a chain of its getters (getGlobalData.getAudience), a class named in
 * full (a static method, or a new instance; METHOD "new" calls a constructor), "it" (the last
 * result), "activity" (the game's activity) or "host" (its Robolectric controller: pause, resume,
 * stop, restart). A parameter of type Context or Activity gets the activity; the argument "@it" is
 * the last result; a string given for another object type names a class to make a new instance of. The device answers each permission
 * request: a permission that the manifest declares is granted; the store's purchase screen is
 * answered as the Play Store stand-in says. The Kinesis stand-in runs on the
 * port that the shipped configuration names, and each record it receives is printed; the
 * receipt-validation stand-in runs as the JVM's HTTP proxy.
 */
public class Start {

    /**
     * Where the shipped configuration's TT analytics endpoint points.
     */
    static final int KINESIS_PORT = 4567;

    /**
     * The HTTP proxy port that the build gives the start, where the receipt-validation stand-in
     * answers.
     */
    static final int RECEIPT_SERVER_PORT = 8765;

    /**
     * Runs the game as a JUnit class so that the runner sets up Robolectric. The exit status is 1
     * on any failure, so a script can detect it.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Game.class);
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(SdkTestRunner.class)
    public static class Game {
        private ActivityController<TTUnityPlayerNativeActivity> host;
        private Activity activity;
        private Object it;
        private LocalKinesis kinesis;
        private int kinesisRecordsShown;

        @Test
        public void play() throws Exception {
            // setup drives the activity through create, start and resume.
            host = Robolectric.buildActivity(TTUnityPlayerNativeActivity.class).setup();
            activity = host.get();
            // Gives the cache directory 1048576 blocks each of total, free and available space, so
            // that storage checks find room.
            ShadowStatFs.registerStats(activity.getExternalCacheDir(), 1 << 20, 1 << 20, 1 << 20);
            String configuration;
            try (InputStream in = activity.getAssets().open("psdk.json")) {
                // The "\A" delimiter makes the whole stream one token.
                configuration = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            // The products are listed before the SDK starts, so they are in place for its first
            // queries.
            listProducts(new JSONObject(configuration).optJSONObject("billing"));
            kinesis = new LocalKinesis(KINESIS_PORT);
            new ReceiptServer(RECEIPT_SERVER_PORT);
            ServiceManager.init(activity, configuration, new UnityStartupDelegate(), new UnityConfigurationDelegate(), new UnityAnalyticsDelegate(),
                new UnityLocationMgrDelegate(), rewardedAdsDelegate(), new UnityInAppDelegate(), new UnityWebViewDelegate(),
                new UnityCrossDevicePersistencyDelegate());
            UnityUtils.registerPsdkEventSystemGameObjectListener("PsdkEventSystem");
            // Lets startup work run before input is read.
            runOn(200);

            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                // A limit of 3 keeps the JSON arguments whole even when they contain spaces.
                String[] parts = line.split("\\s+", 3);
                try {
                    if (parts[0].equals("wait")) {
                        runOn(Long.parseLong(parts[1]));
                        continue;
                    }
                    // it is replaced only on success; a failed call leaves the previous result.
                    it = call(parts[0], parts[1], new JSONArray(parts.length > 2 ? parts[2] : "[]"));
                    System.out.println("=> " + (it instanceof Object[] ? Arrays.toString((Object[]) it) : it));
                } catch (InvocationTargetException e) {
                    System.out.println("error: " + e.getCause());
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
                // Each call is followed by the device's part: pending screens, Kinesis records and
                // started activities.
                runOn(0);
            }
        }

        /**
         * The store lists the products that the configuration's billing section names, at the
         * start's prices: a non-consumable 2.99, a consumable 0.99, a subscription 4.99 US dollars.
         */
        private static void listProducts(JSONObject billing) {
            // Prices are in micros: 2990000 is 2.99.
            String[][] kinds = {{"nonConsumables", "inapp", "2990000"}, {"consumables", "inapp", "990000"}, {"subscriptions", "subs", "4990000"}};
            for (String[] kind : kinds) {
                JSONObject products = billing.optJSONObject(kind[0]);
                // A missing section lists nothing.
                for (Iterator<String> skus = products != null ? products.keys() : Collections.emptyIterator(); skus.hasNext();) {
                    PlayStore.addProduct(skus.next(), kind[1], Long.parseLong(kind[2]), "USD");
                }
            }
        }

        /**
         * The game's rewarded ads proxy: each call it receives is printed.
         */
        private static RewardedAdsDelegate rewardedAdsDelegate() {
            return (RewardedAdsDelegate) Proxy.newProxyInstance(RewardedAdsDelegate.class.getClassLoader(),
                    new Class<?>[] {RewardedAdsDelegate.class}, (proxy, method, args) -> {
                        System.out.println("RewardedAdsDelegate." + method.getName() + "()");
                        // Returning null suits only methods that return void or an object. A
                        // method with a primitive return type would throw when called through this
                        // proxy.
                        return null;
                    });
        }

        /**
         * Runs the main looper, moving the clock on by ms in at most 50 steps, with up to 100 ms of
         * real time for background work between them; then plays the device's part.
         */
        private void runOn(long ms) throws InterruptedException {
            // The step is at least 100 ms, and ms/50 above 5000 ms. For example, 200 ms runs as 2
            // steps of 100, and 10000 ms as 50 steps of 200. wait 0 still runs once.
            long step = Math.max(100, ms / 50);
            long done = 0;
            do {
                // Real sleep is capped at 100 ms whatever the step.
                Thread.sleep(Math.min(step, 100));
                // The last step is clipped to what remains: 250 ms runs as 100, 100, 50.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms - done)));
                done += step;
            } while (done < ms);
            ShadowActivity.IntentForResult screen;
            while ((screen = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.intent.getAction())) {
                    answerPermissionRequest(screen.intent);
                } else if (PlayStore.ACTION_PURCHASE.equals(screen.intent.getAction())) {
                    Intent result = PlayStore.completePurchase(screen.intent);
                    shadowOf(activity).receiveResult(screen.intent,
                            result.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
                }
            }
            List<String> records = kinesis.getRecords();
            // The list is shared with the server's thread, so it is read under its lock.
            // kinesisRecordsShown keeps printed records from being printed again.
            synchronized (records) {
                for (; kinesisRecordsShown < records.size(); kinesisRecordsShown++) {
                    System.out.println("kinesis: " + records.get(kinesisRecordsShown));
                }
            }
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                // These screens were already answered above, so they are not printed.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()) || PlayStore.ACTION_PURCHASE.equals(started.getAction())) {
                    continue;
                }
                System.out.println("started: " + started.getAction() + " " + started.getData()
                        + (started.getComponent() != null ? " " + started.getComponent().getPackageName() : ""));
            }
        }

        /**
         * Answers the permission screen through the activity's result, as the platform does: a
         * permission that the manifest declares is granted.
         */
        private void answerPermissionRequest(Intent request) {
            String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] grants = new int[permissions.length];
            for (int i = 0; i < grants.length; i++) {
                boolean declared = false;
                try {
                    // Declared means listed among the manifest's requested permissions; anything
                    // else is denied.
                    String[] asked = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                    declared = asked != null && Arrays.asList(asked).contains(permissions[i]);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                if (declared) {
                    // Granting on the application as well makes later permission checks agree with
                    // this result.
                    shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
                }
                grants[i] = declared ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
        }

        private Object call(String target, String methodName, JSONArray args) throws Exception {
            Object object;
            Class<?> type;
            if (target.equals("it") || target.equals("activity") || target.equals("host")) {
                object = target.equals("it") ? it : target.equals("activity") ? activity : host;
                type = object.getClass();
            } else if (target.equals("ServiceManager") || target.startsWith("get")) {
                object = ServiceManager.instance();
                if (!target.equals("ServiceManager")) {
                    for (String getter : target.split("\\.")) {
                        object = object.getClass().getMethod(getter).invoke(object);
                    }
                }
                type = object.getClass();
            } else {
                // Any other target is a class named in full: static methods are called directly,
                // and instance methods on a new no-argument instance.
                type = Class.forName(target);
                object = null;
            }
            // Only public members, inherited ones included. The first one whose name, count and
            // arguments fit wins, in reflection's order, which is unspecified.
            Executable[] candidates = methodName.equals("new") ? type.getConstructors() : type.getMethods();
            for (Executable candidate : candidates) {
                if (!(methodName.equals("new") || candidate.getName().equals(methodName)) || candidate.getParameterCount() != args.length()) {
                    continue;
                }
                Object[] values = convert(candidate.getParameterTypes(), args);
                // null means the arguments don't fit this overload, so the next one is tried.
                if (values == null) {
                    continue;
                }
                if (candidate instanceof Constructor) {
                    return ((Constructor<?>) candidate).newInstance(values);
                }
                Method method = (Method) candidate;
                Object receiver = object;
                if (receiver == null && !Modifier.isStatic(method.getModifiers())) {
                    receiver = type.getConstructor().newInstance();
                }
                return method.invoke(receiver, values);
            }
            throw new NoSuchMethodException(target + " " + methodName + " with " + args.length() + " arguments");
        }

        /**
         * A marker distinct from null, because null is a valid converted argument.
         */
        private static final Object NO_FIT = new Object();

        /**
         * The arguments as the parameter types want them, or null when they don't fit.
         */
        private Object[] convert(Class<?>[] types, JSONArray args) throws Exception {
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = convert(types[i], args.isNull(i) ? null : args.get(i));
                if (values[i] == NO_FIT) {
                    return null;
                }
            }
            return values;
        }

        private Object convert(Class<?> t, Object v) throws Exception {
            // A Context parameter gets the activity whatever argument is given, but the argument
            // still counts toward the parameter count.
            if (Context.class.isAssignableFrom(t)) {
                return activity;
            } else if ("@it".equals(v)) {
                // "@it" is checked before any conversion, so the last result can fill any type it
                // is an instance of.
                return t.isInstance(it) ? it : NO_FIT;
            } else if (v == null) {
                return t.isPrimitive() ? NO_FIT : null;
            } else if (t == String.class) {
                // Any value converts for a String parameter: 3 becomes "3".
                return v.toString();
            } else if ((t == int.class || t == Integer.class) && v instanceof Number) {
                // Numbers are narrowed silently: 2.7 becomes 2 for an int.
                return ((Number) v).intValue();
            } else if ((t == long.class || t == Long.class) && v instanceof Number) {
                return ((Number) v).longValue();
            } else if ((t == float.class || t == Float.class) && v instanceof Number) {
                return ((Number) v).floatValue();
            } else if ((t == double.class || t == Double.class) && v instanceof Number) {
                return ((Number) v).doubleValue();
            } else if ((t == boolean.class || t == Boolean.class) && v instanceof Boolean) {
                return v;
            } else if (t.isInstance(v)) {
                return v;
            } else if (t.isArray() && v instanceof JSONArray) {
                // Converted element by element; one element that doesn't fit rejects the whole
                // array.
                Object array = Array.newInstance(t.getComponentType(), ((JSONArray) v).length());
                for (int j = 0; j < Array.getLength(array); j++) {
                    Object element = convert(t.getComponentType(), ((JSONArray) v).get(j));
                    if (element == NO_FIT) {
                        return NO_FIT;
                    }
                    Array.set(array, j, element);
                }
                return array;
            } else if (v instanceof String && !t.isPrimitive()) {
                // A string that doesn't name a loadable class throws here, ending the overload
                // search instead of trying the next overload.
                Object instance = Class.forName((String) v).getConstructor().newInstance();
                return t.isInstance(instance) ? instance : NO_FIT;
            }
            return NO_FIT;
        }
    }
}
