/* Stand-in for Unity LevelPlay's LevelPlayConfiguration: what init was given. */
package com.unity3d.mediation;

public class LevelPlayConfiguration {
    private final String mAppKey;

    LevelPlayConfiguration(String appKey) {
        mAppKey = appKey;
    }

    @Override
    public String toString() {
        return "app key " + mAppKey;
    }
}
