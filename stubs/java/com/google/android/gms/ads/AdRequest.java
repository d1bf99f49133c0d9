package com.google.android.gms.ads;

/**
 * Stand-in for an ad request of the ads service, which is not rebuilt here.
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
