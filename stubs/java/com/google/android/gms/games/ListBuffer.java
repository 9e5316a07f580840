/* Part of the Play Games Services stand-in: what its player and leaderboard buffers share, a list emptied on release. */
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.Collection;

public class ListBuffer<T> extends ArrayList<T> {
    public ListBuffer(Collection<T> rows) {
        super(rows);
    }

    public int getCount() {
        return size();
    }

    public void release() {
        clear();
    }
}
