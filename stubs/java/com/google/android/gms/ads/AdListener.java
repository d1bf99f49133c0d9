package com.google.android.gms.ads;

/**
 * Stand-in for the ads service's listener: empty callbacks to override.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
