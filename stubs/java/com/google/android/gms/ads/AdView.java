package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the banner ad view, which is not rebuilt here: a grey box in the banner's place
 * that reports each request as loaded to its listener.
 */
public class AdView extends View {

    private AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.GRAY);
    }

    public void loadAd(AdRequest adRequest) {
        if (mAdListener != null) mAdListener.onAdLoaded();
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }
}
