/* Stand-in for Play Games Services' PlayerBuffer: a list of players, emptied on release. */
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.Collection;

public class PlayerBuffer extends ArrayList<Player> {
    PlayerBuffer(Collection<Player> players) {
        super(players);
    }

    public int getCount() {
        return size();
    }

    public void release() {
        clear();
    }
}
