/*
 * Stand-in for Unity LevelPlay's LevelPlay: the ad service is not on this host. Init succeeds for a non-empty app key;
 * ad loads fill unless a test has turned fill off. Answers reach the listeners on the main looper.
 */
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class LevelPlay {
    static final String TAG = "LevelPlay";
    static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    static boolean sFill = true;

    /** Turns ad fill on or off. */
    public static void setFill(boolean fill) {
        sFill = fill;
    }

    /** Fill on, and no consent given. */
    public static void reset() {
        sFill = true;
        LevelPlayPrivacySettings.sGDPRConsent = false;
    }

    public static void setAdaptersDebug(boolean enabled) {
        Log.d(TAG, "adapters debug: " + enabled);
    }

    public static void validateIntegration(Context context) {
        Log.d(TAG, "integration valid");
    }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        sMainHandler.post(() -> {
            if (request.getAppKey().isEmpty()) {
                listener.onInitFailed(new LevelPlayInitError(LevelPlayInitError.ERROR_EMPTY_APP_KEY, "app key is empty"));
            } else {
                listener.onInitSuccess(new LevelPlayConfiguration(request.getAppKey()));
            }
        });
    }
}
