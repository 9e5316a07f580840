/* Stand-in for Play Games Services' PlayerBuffer (see ListBuffer). */
package com.google.android.gms.games;

import java.util.Collection;

public class PlayerBuffer extends ListBuffer<Player> {
    PlayerBuffer(Collection<Player> players) {
        super(players);
    }
}
