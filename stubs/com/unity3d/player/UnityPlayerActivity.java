// Stands for the launcher activity of a Unity game (com.unity3d.player.UnityPlayerActivity): it
// makes itself UnityPlayer.currentActivity, which the game's Java plugins use.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
