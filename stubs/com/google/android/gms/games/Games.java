/*
 * Stand-in for Google Play Games Services (com.google.android.gms:play-services-games), which no
 * registry serves in the version the SDK calls. Only the members com.galvivo.ProviderGoogle calls
 * are here. It keeps achievements, increments and scores per signed-in Google account in memory;
 * the player id is derived from the account id. The "show" intents name the Play Games screens,
 * which do not exist on a machine without Play Games.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;
import java.util.Map;

public final class Games {
    private static final Map<String, AchievementsClient> achievements = new HashMap<>();
    private static final Map<String, LeaderboardsClient> leaderboards = new HashMap<>();

    private Games() {
    }

    public static synchronized AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        String key = String.valueOf(account.getId());
        AchievementsClient client = achievements.get(key);
        if (client == null) {
            client = new AchievementsClient();
            achievements.put(key, client);
        }
        return client;
    }

    public static synchronized LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        String key = String.valueOf(account.getId());
        LeaderboardsClient client = leaderboards.get(key);
        if (client == null) {
            client = new LeaderboardsClient(key);
            leaderboards.put(key, client);
        }
        return client;
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(String.valueOf(account.getId()));
    }
}
