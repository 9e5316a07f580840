/* Stand-in for Unity LevelPlay's LevelPlayInterstitialAdListener. */
package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.FullscreenAdListener;

public interface LevelPlayInterstitialAdListener extends FullscreenAdListener {
}
