package com.google.android.gms.common.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play services client, which is not rebuilt here: a connection flag, and what
 * each achievement id received through the Games stand-in while connected.
 */
public class GoogleApiClient {

    public final Set<String> unlocked = new HashSet<>();
    public final Set<String> revealed = new HashSet<>();
    public final Map<String, Integer> steps = new HashMap<>();

    private boolean mConnected;

    public void connect() {
        mConnected = true;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
