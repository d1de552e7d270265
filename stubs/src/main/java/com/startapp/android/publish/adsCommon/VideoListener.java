/* Stand-in for the StartApp SDK's VideoListener (only what the provider calls). */
package com.startapp.android.publish.adsCommon;

public interface VideoListener {
    void onVideoCompleted();
}
