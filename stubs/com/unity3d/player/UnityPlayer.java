// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: the host sets currentActivity, and each
// message to the game is logged as receiver.method(message) under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String receiver, String method, String message) {
        Log.i("Unity", receiver + "." + method + "(" + message + ")");
    }
}
