/* Stand-in for the Yandex Mobile Ads SDK's AdRequestError: a code and a description (only what the provider calls). */
package com.yandex.mobile.ads;

public final class AdRequestError {

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
