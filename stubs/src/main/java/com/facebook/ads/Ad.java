/* Stand-in for the Facebook Audience Network SDK's Ad: what every ad object has (only what the
 * provider calls). */
package com.facebook.ads;

public interface Ad {
    /** Drops the ad; a destroyed ad calls back no more. */
    void destroy();
}
