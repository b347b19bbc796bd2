// Stands for Unity's com.unity3d.player.UnityPlayer (the Unity engine is not available here):
// only the static currentActivity that plugins read.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/** The game's running activity; set by UnityPlayerActivity. */
	public static Activity currentActivity;
}
