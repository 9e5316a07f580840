/*
 * Stand-in for Play Games Services' PlayGames: hands out the stand-in clients. The sign-in service and the game's
 * server behind them are not on this host; the clients keep one local player's state in memory.
 */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(activity);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    /** Signs the player out and forgets every player, score and achievement. */
    public static void reset() {
        GamesSignInClient.reset();
        PlayersClient.reset();
        LeaderboardsClient.reset();
        AchievementsClient.reset();
    }
}
