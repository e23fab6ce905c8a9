/*
 * Stand-in for the Play Games leaderboards client (see Games.java): each leaderboard keeps the
 * player's best score in memory.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    private final String playerId;
    private final Map<String, Long> best = new HashMap<>();

    LeaderboardsClient(String playerId) {
        this.playerId = playerId;
    }

    public synchronized Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        Long before = best.get(leaderboardId);
        if (before == null || score > before) best.put(leaderboardId, score);
        return Tasks.forResult(new ScoreSubmissionData(leaderboardId, playerId, best.get(leaderboardId)));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }
}
