/*
 * Stand-in for the Unity Ads SDK's UnityAds: loads a non-empty placement on the main looper, tells
 * every added listener, and shows through standin.Screen (only what the provider calls).
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Screen;

public final class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    public enum UnityAdsError { INVALID_ARGUMENT, SHOW_ERROR }

    private static final CopyOnWriteArrayList<IUnityAdsListener> listeners = new CopyOnWriteArrayList<>();
    private static final Set<String> loaded = new HashSet<>();

    public static String gameId;
    public static boolean testMode;
    public static boolean debugMode;

    private UnityAds() {
    }

    /**
     * This stub always returns true and does not check the device.
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * Only stores the values and adds the listener; no init callback or error is reported, and
     * loading does not wait for initialization.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener,
                                  boolean testMode, boolean enablePerPlacementLoad) {
        UnityAds.gameId = gameId;
        UnityAds.testMode = testMode;
        addListener(listener);
    }

    public static void setDebugMode(boolean debugMode) {
        UnityAds.debugMode = debugMode;
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void addListener(IUnityAdsListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only READY or WAITING come back; the other states are never reported here.
     */
    public static PlacementState getPlacementState(String placementId) {
        return isReady(placementId) ? PlacementState.READY : PlacementState.WAITING;
    }

    public static boolean isReady(String placementId) {
        synchronized (loaded) {
            return loaded.contains(placementId);
        }
    }

    public static void load(String placementId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId == null || placementId.isEmpty()) {
                fail(placementId, UnityAdsError.INVALID_ARGUMENT, "Placement id is empty");
                return;
            }
            synchronized (loaded) {
                loaded.add(placementId);
            }
            for (IUnityAdsListener listener : listeners) listener.onUnityAdsReady(placementId);
        });
    }

    public static void show(Activity activity, String placementId) {
        boolean ready;
        synchronized (loaded) {
            ready = loaded.remove(placementId);
        }
        if (!ready) {
            new Handler(Looper.getMainLooper()).post(() ->
                    fail(placementId, UnityAdsError.SHOW_ERROR, "Placement is not ready"));
            return;
        }
        // Each show ends as COMPLETED once the screen closes.
        Screen.show(
                () -> {
                    for (IUnityAdsListener listener : listeners) listener.onUnityAdsStart(placementId);
                },
                () -> {
                },
                () -> {
                    for (IUnityAdsListener listener : listeners)
                        listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                });
    }

    private static void fail(String placementId, UnityAdsError error, String message) {
        for (IUnityAdsListener listener : listeners) listener.onUnityAdsError(error, message);
        for (IUnityAdsListener listener : listeners)
            listener.onUnityAdsFinish(placementId, FinishState.ERROR);
    }
}
