/* Stand-in for Unity LevelPlay's LevelPlayRewardedAdListener. */
package com.unity3d.mediation.rewarded;

import com.unity3d.mediation.FullscreenAdListener;
import com.unity3d.mediation.LevelPlayAdInfo;

public interface LevelPlayRewardedAdListener extends FullscreenAdListener {
    void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo);
}
