// Stand-in for the game engine's activity (com.unity3d.player.UnityPlayerActivity). The engine is
// not rebuilt here: this plain activity only lets BootstrapActivity hand over to it.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty body, unlike Unity's own activity, which builds the engine's UnityPlayer view in onCreate;
 * this one shows nothing.
 */
public class UnityPlayerActivity extends Activity {
}
