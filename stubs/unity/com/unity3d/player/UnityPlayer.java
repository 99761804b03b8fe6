// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here:
// it holds the game's activity and logs the messages sent to the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + ": " + message);
	}
}
