/* Stand-in for Unity LevelPlay's LevelPlayInitRequest: the app key to initialise with. */
package com.unity3d.mediation;

public class LevelPlayInitRequest {
    private final String mAppKey;

    private LevelPlayInitRequest(String appKey) {
        mAppKey = appKey;
    }

    public String getAppKey() {
        return mAppKey;
    }

    /**
     * Only an app key; LevelPlay's builder also sets user id.
     */
    public static class Builder {
        private final String mAppKey;

        public Builder(String appKey) {
            mAppKey = appKey;
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest(mAppKey);
        }
    }
}
