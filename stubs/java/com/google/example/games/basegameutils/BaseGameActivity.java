package com.google.example.games.basegameutils;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the games sign-in helper activity, which is not rebuilt here: signing in only
 * connects a local GoogleApiClient stand-in and reports success.
 */
public abstract class BaseGameActivity extends FragmentActivity {

    private final GoogleApiClient mApiClient = new GoogleApiClient();

    public GoogleApiClient getApiClient() {
        return mApiClient;
    }

    public void beginUserInitiatedSignIn() {
        mApiClient.connect();
        onSignInSucceeded();
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();
}
