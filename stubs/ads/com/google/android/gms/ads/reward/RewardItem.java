// Stand-in for the Google Mobile Ads SDK interface, written for this app's build.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
