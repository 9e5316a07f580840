/* Stand-in for Play Games Services' LeaderboardBuffer: a list of rows, emptied on release. */
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.Collection;

public class LeaderboardBuffer extends ArrayList<Leaderboard> {
    public LeaderboardBuffer(Collection<Leaderboard> rows) {
        super(rows);
    }

    public int getCount() {
        return size();
    }

    public void release() {
        clear();
    }
}
