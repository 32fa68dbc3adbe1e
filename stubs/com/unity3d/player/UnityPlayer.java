// Stand-in for the Unity engine's player (not the engine): it holds the running activity and takes
// the messages that the plug-in sends to the game's scripts. Each message goes to the log under the
// tag "Unity" as object.method(message), where a run reads what the game received.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + "." + method + "(" + message + ")");
	}
}
