package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play games service, which is not rebuilt here: achievements are kept on the
 * connected client, and the achievements screen is only an intent.
 */
public final class Games {

    public static final AchievementsApi Achievements = new AchievementsApi();

    public static final class AchievementsApi {

        public void unlock(GoogleApiClient client, String id) {
            if (client.isConnected()) client.unlocked.add(id);
        }

        public void reveal(GoogleApiClient client, String id) {
            if (client.isConnected()) client.revealed.add(id);
        }

        public void increment(GoogleApiClient client, String id, int numSteps) {
            if (client.isConnected()) client.steps.merge(id, numSteps, Integer::sum);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }
}
