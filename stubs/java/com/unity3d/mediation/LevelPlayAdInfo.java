/* Stand-in for Unity LevelPlay's LevelPlayAdInfo: the ad unit an answer is about. */
package com.unity3d.mediation;

public class LevelPlayAdInfo {
    private final String mAdUnitId;

    LevelPlayAdInfo(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    @Override
    public String toString() {
        return mAdUnitId;
    }
}
