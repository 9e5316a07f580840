/* Stand-in for Unity LevelPlay's LevelPlayInitError: a code and a message. */
package com.unity3d.mediation;

public class LevelPlayInitError {
    static final int ERROR_EMPTY_APP_KEY = 1;

    private final int mErrorCode;
    private final String mErrorMessage;

    LevelPlayInitError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return mErrorCode + " " + mErrorMessage;
    }
}
