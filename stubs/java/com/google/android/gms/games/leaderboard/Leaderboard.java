/* Stand-in for Play Games Services' Leaderboard: a board's id and name. */
package com.google.android.gms.games.leaderboard;

public class Leaderboard {
    private final String mLeaderboardId;

    public Leaderboard(String leaderboardId) {
        mLeaderboardId = leaderboardId;
    }

    public String getLeaderboardId() {
        return mLeaderboardId;
    }

    public String getDisplayName() {
        return mLeaderboardId;
    }
}
