/* Stand-in for Play Games Services' LeaderboardScoreBuffer: a list of rows, emptied on release. */
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.Collection;

public class LeaderboardScoreBuffer extends ArrayList<LeaderboardScore> {
    public LeaderboardScoreBuffer(Collection<LeaderboardScore> rows) {
        super(rows);
    }

    public int getCount() {
        return size();
    }

    public void release() {
        clear();
    }
}
