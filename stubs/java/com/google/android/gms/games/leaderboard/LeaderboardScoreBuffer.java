/* Stand-in for Play Games Services' LeaderboardScoreBuffer (see ListBuffer). */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.ListBuffer;

import java.util.Collection;

public class LeaderboardScoreBuffer extends ListBuffer<LeaderboardScore> {
    public LeaderboardScoreBuffer(Collection<LeaderboardScore> rows) {
        super(rows);
    }
}
