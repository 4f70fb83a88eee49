// Stand-in for the Google Mobile Ads SDK class, written for this app's build.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import java.util.function.Consumer;

public final class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    /** Loads, except for an empty ad unit id, which fails as an invalid request. */
    public void loadAd(String adUnitId, AdRequest request) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            post(l -> l.onRewardedVideoAdFailedToLoad(1));
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> loaded = true);
        post(RewardedVideoAdListener::onRewardedVideoAdLoaded);
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        post(RewardedVideoAdListener::onRewardedVideoAdOpened);
        post(RewardedVideoAdListener::onRewardedVideoStarted);
        post(RewardedVideoAdListener::onRewardedVideoCompleted);
        post(l -> l.onRewarded(new RewardItem() {
        }));
        post(RewardedVideoAdListener::onRewardedVideoAdClosed);
    }

    private void post(Consumer<RewardedVideoAdListener> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) call.accept(listener);
        });
    }
}
