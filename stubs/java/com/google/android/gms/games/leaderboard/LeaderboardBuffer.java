/* Stand-in for Play Games Services' LeaderboardBuffer (see ListBuffer). */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.ListBuffer;

import java.util.Collection;

public class LeaderboardBuffer extends ListBuffer<Leaderboard> {
    public LeaderboardBuffer(Collection<Leaderboard> rows) {
        super(rows);
    }
}
