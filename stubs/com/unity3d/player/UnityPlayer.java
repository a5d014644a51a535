/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: only the members that this
 * project calls. currentActivity is the game's activity; UnitySendMessage prints what would reach the
 * game object's method, on one line.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
