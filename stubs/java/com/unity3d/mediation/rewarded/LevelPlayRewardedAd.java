/* Stand-in for Unity LevelPlay's LevelPlayRewardedAd (see FullscreenAd): a watched ad rewards before it closes. */
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.FullscreenAd;
import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayRewardedAd extends FullscreenAd<LevelPlayRewardedAdListener> {
    public LevelPlayRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    @Override
    protected void onWatched(LevelPlayAdInfo info) {
        mListener.onAdRewarded(new LevelPlayReward("reward", 1), info);
    }
}
