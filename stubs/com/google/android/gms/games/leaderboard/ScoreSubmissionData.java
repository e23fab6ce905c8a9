/*
 * Stand-in for the Play Games score submission result (see com.google.android.gms.games.Games).
 */
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {
    private final String leaderboardId;
    private final String playerId;
    private final long bestScore;

    public ScoreSubmissionData(String leaderboardId, String playerId, long bestScore) {
        this.leaderboardId = leaderboardId;
        this.playerId = playerId;
        this.bestScore = bestScore;
    }

    @Override
    public String toString() {
        return "ScoreSubmissionData(" + leaderboardId + ", " + playerId + ", " + bestScore + ")";
    }
}
