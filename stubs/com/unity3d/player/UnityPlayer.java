package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class: the engine itself is not part of this project.
 * It keeps the current activity and prints each message sent to a game object as one line,
 * gameObject.method(message), on standard output.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + "(" + message + ")");
        System.out.flush();
    }
}
