/*
 * Part of the Unity LevelPlay stand-in: an interstitial or rewarded ad for one ad unit. A load fills unless fill is
 * off; the ad is ready from a load to the next show; showing a ready ad answers displayed, then closed.
 */
package com.unity3d.mediation;

import android.app.Activity;

public abstract class FullscreenAd<L extends FullscreenAdListener> {
    private final String mAdUnitId;
    protected L mListener;
    private boolean mReady = false;

    protected FullscreenAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setListener(L listener) {
        mListener = listener;
    }

    public void loadAd() {
        LevelPlay.sMainHandler.post(() -> {
            if (!LevelPlay.sFill) {
                mListener.onAdLoadFailed(new LevelPlayAdError(mAdUnitId, LevelPlayAdError.ERROR_NO_FILL, "no fill"));
                return;
            }
            mReady = true;
            mListener.onAdLoaded(new LevelPlayAdInfo(mAdUnitId));
        });
    }

    public boolean isAdReady() {
        return mReady;
    }

    public void showAd(Activity activity) {
        final boolean ready = mReady;
        mReady = false;
        LevelPlay.sMainHandler.post(() -> {
            LevelPlayAdInfo info = new LevelPlayAdInfo(mAdUnitId);
            if (!ready) {
                mListener.onAdDisplayFailed(new LevelPlayAdError(mAdUnitId, LevelPlayAdError.ERROR_NOT_READY, "not ready"), info);
                return;
            }
            mListener.onAdDisplayed(info);
            onWatched(info);
            mListener.onAdClosed(info);
        });
    }

    /** Called between displayed and closed, when the ad was watched through. */
    protected void onWatched(LevelPlayAdInfo info) {
    }
}
