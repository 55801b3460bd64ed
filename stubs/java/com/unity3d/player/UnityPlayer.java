// Stand-in for the Unity engine's UnityPlayer (the host that loads the plug-in; not available here).
// UnitySendMessage logs the message the Unity scene would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "/" + method + ": " + message);
    }
}
