// Stand-in for the Unity Ads SDK class, written for this app's build: initialising makes the
// "rewardedVideo" placement ready; show() plays it to completion.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class UnityAds {
    public enum FinishState { COMPLETED }

    public enum UnityAdsError { }

    private static IUnityAdsListener listener;
    private static boolean ready;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        UnityAds.listener = listener;
        new Handler(Looper.getMainLooper()).post(() -> ready = true);
        post(l -> l.onUnityAdsReady("rewardedVideo"));
    }

    public static boolean isReady(String placementId) {
        return ready;
    }

    public static void show(Activity activity, String placementId) {
        post(l -> l.onUnityAdsStart(placementId));
        post(l -> l.onUnityAdsFinish(placementId, FinishState.COMPLETED));
    }

    private static void post(Consumer<IUnityAdsListener> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) call.accept(listener);
        });
    }
}
