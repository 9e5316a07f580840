/* Stand-in for Unity LevelPlay's LevelPlayInterstitialAd (see FullscreenAd). */
package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.FullscreenAd;

public class LevelPlayInterstitialAd extends FullscreenAd<LevelPlayInterstitialAdListener> {
    public LevelPlayInterstitialAd(String adUnitId) {
        super(adUnitId);
    }
}
