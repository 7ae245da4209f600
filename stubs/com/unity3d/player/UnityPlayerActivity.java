// Stand-in for the Unity engine's UnityPlayerActivity: the real one hosts the game's player view.
// Here it is a plain Activity, so that LLActivity, which extends it, can run without the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
