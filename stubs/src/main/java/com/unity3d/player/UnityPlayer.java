/* Stand-in for the Unity engine's UnityPlayer: only the current activity, which CASBridge reads by reflection. */
package com.unity3d.player;

public class UnityPlayer {
    public static android.app.Activity currentActivity;
}
