/* Stand-in for the StartApp SDK's Ad: an ad passed to the listeners, with its last error (only what the provider calls). */
package com.startapp.android.publish.adsCommon;

public class Ad {

    protected String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
