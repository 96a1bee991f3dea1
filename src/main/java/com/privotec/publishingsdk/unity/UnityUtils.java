/*
 * Routes string messages to a Unity game object on the Android main thread, queuing them until a
 * listener object name is registered. The two-argument send queues while no name is set;
 * registering sets the name and calls that send with a null method, which flushes the queue in
 * order. The three-argument send calls UnityPlayer directly when already on the main thread.
 * Otherwise it posts to the activity's UI thread, and the first time it needs the activity it
 * reads it from UnityPlayer's currentActivity field.
 */
package com.privotec.publishingsdk.unity;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class UnityUtils {

    /**
     * Activity used to post sends onto the UI thread; it is read by reflection when an off-thread
     * send finds it still null.
     */
    public static Activity _mainActivity;
    private static final String TAG = "UnityUtils";
    private static String _unityGameObjectListenerName = null;
    /**
     * Messages sent before a listener name exists, as method and message pairs in arrival order;
     * created on first use and emptied by the flush.
     */
    private static List< Pair<String, String> > _waitingMsgs = null;

    /**
     * Synchronized on the same class lock as registration, so a concurrent message is either
     * queued before the flush or sent after the name is set.
     */
    public synchronized static void psdkUnitySendMessage(final String method, final String message) {
        if (_waitingMsgs == null)
            _waitingMsgs = new ArrayList<Pair<String, String>>();

        if (_unityGameObjectListenerName == null) {
            // A null method is the flush signal, so it is never queued; before registration it
            // does nothing.
            if (method != null) {
                _waitingMsgs.add(new Pair<String, String>(method, message));
            }
            return;
        }

        // Example: two messages queued, then registration: both go out in arrival order, the list
        // is cleared, and later messages skip the queue.
        if (method == null) {
            for (Pair<String, String> waitingMsg : _waitingMsgs) {
                psdkUnitySendMessage(_unityGameObjectListenerName, waitingMsg.first, waitingMsg.second);
            }
            _waitingMsgs.clear();
        }

        if (method != null) {
            psdkUnitySendMessage(_unityGameObjectListenerName, method, message);
        }
    }

    public static void psdkUnitySendMessage(final String gameObject,final String method,final String message) {
        Looper mainLooper = Looper.getMainLooper();
        Thread mainThread = mainLooper.getThread();

        // On the main thread the call happens at once, so delivery keeps the caller's order.
        if (mainThread == Thread.currentThread()) {
            UnityPlayer.UnitySendMessage(gameObject, method, message);
            return;
        }
        if (_mainActivity == null) {
            try {
                // If reflection fails the message is logged and dropped; the field stays null, so
                // the next off-thread send tries again.
                Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field f = unityPlayerClass.getField("currentActivity");
                _mainActivity = (Activity)f.get(null);
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.toString());
                return;
            } catch (NoSuchFieldException e) {
                Log.e(TAG, e.toString());
                return;
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.toString());
                return;
            }
        }
        if (_mainActivity == null) {
            Log.e(TAG, "main activity is null !");
            return;
        }
        _mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(gameObject, method, message);
            }
        });
    }

    /**
     * Setting the name and flushing happen under one lock, so no message sent meanwhile can be
     * queued after the flush.
     */
    public synchronized static void registerPsdkEventSystemGameObjectListener(String gameObjectName) {
        _unityGameObjectListenerName = gameObjectName;
        psdkUnitySendMessage(null, null);
    }
}
