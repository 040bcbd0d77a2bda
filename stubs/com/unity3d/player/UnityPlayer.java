// Stand-in for Unity's UnityPlayer: UnitySendMessage logs each message instead of handing it to a scene.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + " " + message);
    }
}
