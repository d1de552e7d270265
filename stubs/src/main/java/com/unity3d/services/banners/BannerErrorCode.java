/* Stand-in for the Unity Ads SDK's BannerErrorCode (only what the provider reads). */
package com.unity3d.services.banners;

public enum BannerErrorCode { WEBVIEW_ERROR, NO_FILL }
