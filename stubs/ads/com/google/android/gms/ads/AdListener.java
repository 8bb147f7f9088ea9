package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK, which no registry here serves: the callbacks the app overrides.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
