// Stand-in for the Google Mobile Ads SDK class, written for this app's build.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
