/* Stand-in for Unity LevelPlay's LevelPlayReward: a reward's name and amount. */
package com.unity3d.mediation.rewarded;

public class LevelPlayReward {
    private final String mName;
    private final int mAmount;

    LevelPlayReward(String name, int amount) {
        mName = name;
        mAmount = amount;
    }

    @Override
    public String toString() {
        return mAmount + " " + mName;
    }
}
