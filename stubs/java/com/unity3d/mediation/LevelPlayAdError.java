/* Stand-in for Unity LevelPlay's LevelPlayAdError: the ad unit, a code and a message. */
package com.unity3d.mediation;

public class LevelPlayAdError {
    static final int ERROR_NO_FILL = 509;
    static final int ERROR_NOT_READY = 510;

    private final String mAdUnitId;
    private final int mErrorCode;
    private final String mErrorMessage;

    LevelPlayAdError(String adUnitId, int errorCode, String errorMessage) {
        mAdUnitId = adUnitId;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return mAdUnitId + ": " + mErrorCode + " " + mErrorMessage;
    }
}
