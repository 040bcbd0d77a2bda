// Stand-in for Unity's UnityPlayerActivity: a plain Activity; Unity's engine can't be had here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
