/*
 * Wraps the LevelPlay mediation SDK so native code can load and show interstitial and rewarded
 * ads, and reports back through two static native methods. The constructor applies consent and
 * starts SDK init. On success it creates the ad objects with their listeners, marks the handler
 * initialized, notifies native code and starts caching both formats. Each format runs cache, then
 * the Imp method, then loadAd, then a listener callback, with up to five load attempts per round
 * and then a one-minute no-fill cooldown. A show attempt ends in AdFinished, or is deferred
 * through the unhandled flags while paused until onResume; volatile flags carry this state between
 * SDK callbacks, main-thread runnables and callers.
 */
package com.ralsaro.engine;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.LevelPlayPrivacySettings;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

public class UnityAdsHandler {
    public static final String TAG = "[DEBUG][LevelPlay]";

    /**
     * After the fifth failed load in a round, cacheInterstitial and cacheRewardedVideo refuse to
     * start a new round until this many milliseconds have passed since the stored no-fill time.
     */
    private static final long NO_FILL_COOLDOWN_MS = 60_000L;
    /**
     * onAdClosed waits this long before reporting a rewarded result, so an onAdRewarded that
     * arrives after the close can still set awarded before finishRewardedNow reads it.
     */
    private static final int  REWARD_GRACE_MS     = 500;

    private final Activity mActivity;
    /**
     * Runs the load posts, retry delays and the reward grace delay on the main thread; onDestroy
     * clears everything still queued here.
     */
    private final Handler  mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * An empty ID disables that format: createAds builds no ad object for it, and the cache and
     * availability methods return early.
     */
    private String  InterstitialId = "";
    private String  RewardedVideoId = "";
    private String  BannerId = "";
    /**
     * Applied before init and applied again from onInitSuccess.
     */
    private boolean Consent = false;

    private LevelPlayInterstitialAd interstitialAd;
    private LevelPlayRewardedAd     rewardedAd;

    /**
     * initialized gates every cache request; destroyed stops the init callback, retries and new
     * loads.
     */
    private volatile boolean initialized        = false;
    private volatile boolean destroyed          = false;

    // === INTERSTITIAL ===
    private volatile boolean hasInterstitial        = false;
    /**
     * True from the start of a cache round until onAdLoaded, the final failure, or a missing ad
     * object; while true, further cache requests return without loading again.
     */
    private volatile boolean loadingInterstitial    = false;
    /**
     * Counts loadAd calls in the current round; cacheInterstitial resets it and
     * cacheInterstitialImp increments it.
     */
    private volatile int     interstitialCacheTries = 0;
    /**
     * Uptime in milliseconds when the last round ran out of tries; 0 means no cooldown, and a
     * successful load clears it.
     */
    private volatile long    interstitialNoFillTime = 0;

    private volatile boolean interstitialFinishPending = false;
    /**
     * Set when an ad finishes while paused, so onResume can send the AdFinished that was held
     * back.
     */
    private volatile boolean unhandledInterstitial     = false;

    // === REWARDED ===
    private volatile boolean hasRewardedVideo        = false;
    private volatile boolean loadingRewardedVideo    = false;
    private volatile int     rewardedVideoCacheTries = 0;
    private volatile long    rewardedVideoNoFillTime = 0;

    /**
     * Set while a delayed finish is queued after a rewarded close, so a repeated close does not
     * queue a second report.
     */
    private volatile boolean rewardedFinishPending = false;
    private volatile boolean unhandledRewarded     = false;

    // === SHARED ===
    private volatile boolean awarded  = false;
    private volatile boolean isPaused = false;
    /**
     * Delay between retries within a round, so five attempts span four gaps of 3000 ms.
     */
    private int mReloadTimer = 3000;

    /**
     * Called once after SDK init succeeds, when the ad objects exist and initialized is already
     * true.
     */
    public static native void initializeDone();

    /**
     * Reports the end of a show attempt; interstitial paths always pass false, rewarded paths pass
     * awarded.
     */
    public static native void AdFinished(boolean success);

    public UnityAdsHandler(Activity act, String appId, String interstitialId, String rewardedId, String bannerId, boolean consent) {
        mActivity = act;
        InterstitialId = interstitialId;
        RewardedVideoId = rewardedId;
        BannerId = bannerId;
        Consent = consent;
        isPaused = false;

        LevelPlayPrivacySettings.setGDPRConsent(Consent);

        // On a debuggable build, adapter debug logging is turned on and the integration is
        // validated after init.
        boolean isDebug = (mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebug) {
            LevelPlay.setAdaptersDebug(true);
        }

        LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(appId).build();

        LevelPlay.init(mActivity, initRequest, new LevelPlayInitListener() {
            @Override
            public void onInitFailed(LevelPlayInitError error) {
                // Failure only logs, so initialized stays false, cache requests do nothing,
                // availability checks return false and initializeDone is never called.
                Log.d(TAG, "Initialization Failed: " + error);
            }

            @Override
            public void onInitSuccess(LevelPlayConfiguration configuration) {
                Log.d(TAG, "Initialization Complete");
                if (destroyed) return;

                // The order matters: the ad objects must exist before loads run, and initialized
                // must be true before the cache calls, because they return early otherwise.
                createAds();
                initialized = true;
                initializeDone();

                cacheInterstitial();
                cacheRewardedVideo();

                updateConsentStatus(Consent);

                if (isDebug) {
                    LevelPlay.validateIntegration(mActivity);
                }
            }
        });
    }

    /**
     * Builds an ad object only for each non-empty ID; the listeners are the only code that marks a
     * load as finished or sets the cooldown.
     */
    private void createAds() {
        if (!InterstitialId.isEmpty()) {
            interstitialAd = new LevelPlayInterstitialAd(InterstitialId);

            interstitialAd.setListener(new LevelPlayInterstitialAdListener() {
                @Override
                public void onAdLoaded(LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "Interstitial is cached");
                    loadingInterstitial = false;
                    hasInterstitial = true;
                    interstitialNoFillTime = 0;
                }

                @Override
                public void onAdLoadFailed(LevelPlayAdError error) {
                    Log.d(TAG, "Failed to load Interstitial: " + error);
                    if (destroyed) return;

                    // Trace: a round sets tries to 0, and each Imp call adds 1; failures with
                    // tries 1 to 4 schedule another attempt, and the failure at tries 5 enters the
                    // cooldown.
                    if (interstitialCacheTries < 5) {
                        Log.d(TAG, "Try to cache Interstitial again in " + mReloadTimer + "ms. Tries: " + interstitialCacheTries);
                        mMainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Try to cache Interstitial again");
                                cacheInterstitialImp();
                            }
                        }, mReloadTimer);
                    } else {
                        Log.d(TAG, "loadingInterstitial is reset (no fill), cooldown " + NO_FILL_COOLDOWN_MS + "ms");
                        // Clearing the loading flag lets the first cache request after the
                        // cooldown start a fresh round.
                        loadingInterstitial = false;
                        interstitialNoFillTime = SystemClock.elapsedRealtime();
                    }
                }

                @Override
                public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                    Log.v(TAG, "onAdDisplayed: Interstitial");
                }

                @Override
                public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "Failed to show Interstitial: " + error);
                    // A display failure is handled like a close: the ad is re-cached and false is
                    // reported.
                    hasInterstitial = false;
                    finishInterstitial();
                }

                @Override
                public void onAdClicked(LevelPlayAdInfo adInfo) {
                    Log.v(TAG, "onAdClicked: Interstitial");
                }

                @Override
                public void onAdClosed(LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "The ad was shown.");
                    hasInterstitial = false;
                    finishInterstitial();
                }

                @Override
                public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
                }
            });
        }

        if (!RewardedVideoId.isEmpty()) {
            rewardedAd = new LevelPlayRewardedAd(RewardedVideoId);

            rewardedAd.setListener(new LevelPlayRewardedAdListener() {
                @Override
                public void onAdLoaded(LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "RewardVideo is cached");
                    loadingRewardedVideo = false;
                    hasRewardedVideo = true;
                    rewardedVideoNoFillTime = 0;
                }

                @Override
                public void onAdLoadFailed(LevelPlayAdError error) {
                    Log.d(TAG, "Loading RewardVideo is failed: " + error);
                    if (destroyed) return;

                    if (rewardedVideoCacheTries < 5) {
                        Log.d(TAG, "Try to cache RewardedVideo again by " + mReloadTimer + "ms. Tries: " + rewardedVideoCacheTries);
                        mMainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Try to cache RewardedVideo again");
                                cacheRewardedVideoImp();
                            }
                        }, mReloadTimer);
                    } else {
                        Log.d(TAG, "loadingRewardedVideo is reset (no fill), cooldown " + NO_FILL_COOLDOWN_MS + "ms");
                        loadingRewardedVideo = false;
                        rewardedVideoNoFillTime = SystemClock.elapsedRealtime();
                    }
                }

                @Override
                public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                    Log.v(TAG, "onAdDisplayed: RewardedVideo");
                    // Clears any earlier reward so a stale value cannot be reported for this
                    // showing.
                    awarded = false;
                }

                @Override
                public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "Failed to show RewardedVideo: " + error);
                    hasRewardedVideo = false;
                    awarded = false;
                    // A failed display reports at once, without the grace delay, and with awarded
                    // already false.
                    finishRewardedNow();
                }

                @Override
                public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "The user earned the reward.");
                    awarded = true;
                }

                @Override
                public void onAdClicked(LevelPlayAdInfo adInfo) {
                    Log.v(TAG, "onAdClicked: RewardedVideo");
                }

                @Override
                public void onAdClosed(LevelPlayAdInfo adInfo) {
                    Log.d(TAG, "The ad was shown.");
                    hasRewardedVideo = false;

                    // Only the first close in a showing schedules the delayed report.
                    if (rewardedFinishPending) return;
                    rewardedFinishPending = true;
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishRewardedNow();
                        }
                    }, REWARD_GRACE_MS);
                }

                @Override
                public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
                }
            });
        }
    }

    // === INTERSTITIAL finish ===

    private void finishInterstitial() {
        // While paused the report is held back; onResume sends the same AdFinished(false) and
        // re-caches.
        if (isPaused) {
            unhandledInterstitial = true;
            return;
        }
        cacheInterstitial();
        AdFinished(false);
    }

    // === REWARDED finish ===

    private void finishRewardedNow() {
        // Cleared before the pause check so a later close can schedule again even when this report
        // is deferred.
        rewardedFinishPending = false;
        if (isPaused) {
            unhandledRewarded = true;
            return;
        }
        cacheRewardedVideo();
        AdFinished(awarded);
    }

    // === INTERFACE ===

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns true only when the loaded flag is set; otherwise it starts a cache round as a side
     * effect if none is running.
     */
    public boolean isInterstitialAvailable() {
        if (InterstitialId.isEmpty()) {
            Log.d(TAG, "InterstitialId is EMPTY");
            return false;
        }
        if (hasInterstitial) {
            return true;
        }
        if (!loadingInterstitial) {
            cacheInterstitial();
        }
        Log.d(TAG, "Interstitial is NOT ready");
        return false;
    }

    public void cacheInterstitial() {
        if (InterstitialId.isEmpty() || !initialized || destroyed) return;
        // Already loaded, so reset the round bookkeeping instead of loading again.
        if (hasInterstitial) {
            Log.d(TAG, "Interstitial is cached");
            loadingInterstitial = false;
            interstitialCacheTries = 0;
            return;
        }
        if (loadingInterstitial) return;

        // no-fill cooldown
        if (interstitialNoFillTime != 0 && SystemClock.elapsedRealtime() - interstitialNoFillTime < NO_FILL_COOLDOWN_MS) {
            return;
        }

        // The flag is set before posting so calls made before the runnable runs are rejected.
        loadingInterstitial = true;
        interstitialCacheTries = 0;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                cacheInterstitialImp();
            }
        });
    }

    /**
     * Also called by the retry runnables, so it adds to the try count instead of resetting it.
     */
    public void cacheInterstitialImp() {
        if (interstitialAd == null || destroyed) {
            loadingInterstitial = false;
            return;
        }
        loadingInterstitial = true;
        interstitialCacheTries++;
        Log.d(TAG, "Load Interstitial");
        interstitialAd.loadAd();
    }

    public void showInterstitial() {
        boolean available = isInterstitialAvailable();
        // Requires both the local flag and the SDK's own readiness; otherwise the attempt ends at
        // once so native code is not left waiting.
        if (available && interstitialAd != null && interstitialAd.isAdReady()) {
            awarded = false;
            interstitialAd.showAd(mActivity);
        } else {
            if (!available) {
                Log.d(TAG, "showInterstitial: no ad available");
            }
            // hasInterstitial might be true but isAdReady() false.
            // Force re-cache and notify the native side.
            hasInterstitial = false;
            finishInterstitial();
        }
    }

    // === REWARDED ===

    public boolean isRewardedVideoAvailable() {
        // Same rules as the interstitial check, without the logging.
        if (RewardedVideoId.isEmpty()) return false;
        if (hasRewardedVideo) return true;
        if (!loadingRewardedVideo) cacheRewardedVideo();
        return false;
    }

    public void cacheRewardedVideo() {
        if (RewardedVideoId.isEmpty() || !initialized || destroyed) return;
        if (hasRewardedVideo) {
            Log.d(TAG, "RewardedAd is cached");
            loadingRewardedVideo = false;
            rewardedVideoCacheTries = 0;
            return;
        }
        if (loadingRewardedVideo) return;

        // no-fill cooldown
        if (rewardedVideoNoFillTime != 0 && SystemClock.elapsedRealtime() - rewardedVideoNoFillTime < NO_FILL_COOLDOWN_MS) {
            return;
        }

        loadingRewardedVideo = true;
        rewardedVideoCacheTries = 0;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                cacheRewardedVideoImp();
            }
        });
    }

    public void cacheRewardedVideoImp() {
        if (rewardedAd == null || destroyed) {
            loadingRewardedVideo = false;
            return;
        }
        loadingRewardedVideo = true;
        rewardedVideoCacheTries++;
        Log.d(TAG, "Load RewardedVideo");
        rewardedAd.loadAd();
    }

    /**
     * On the not-ready path, awarded is cleared first, so finishRewardedNow reports false.
     */
    public void showRewardedVideo() {
        boolean available = isRewardedVideoAvailable();
        if (available && rewardedAd != null && rewardedAd.isAdReady()) {
            awarded = false;
            rewardedAd.showAd(mActivity);
        } else {
            if (!available) {
                Log.d(TAG, "showRewardedVideo: no ad available");
            }
            hasRewardedVideo = false;
            awarded = false;
            finishRewardedNow();
        }
    }

    // === LEVELPLAY SPECIFIC ===

    public void updateConsentStatus(boolean consent) {
        // Public so consent can be changed after init; it only forwards to the SDK privacy
        // settings.
        LevelPlayPrivacySettings.setGDPRConsent(consent);
    }

    // === LIFECYCLE ===

    public void onPause() {
        // Finish reports raised from now on are stored in the unhandled flags instead of being
        // sent.
        isPaused = true;
    }

    /**
     * Replays deferred results: AdFinished first, then re-cache; the rewarded report uses awarded
     * as it stands at resume.
     */
    public void onResume() {
        isPaused = false;

        if (unhandledInterstitial) {
            Log.d(TAG, "Unhandled interstitial callback");
            unhandledInterstitial = false;
            AdFinished(false);
            cacheInterstitial();
        }
        if (unhandledRewarded) {
            Log.d(TAG, "Unhandled rewarded callback");
            unhandledRewarded = false;
            AdFinished(awarded);
            cacheRewardedVideo();
        }
    }

    /**
     * Stops queued retries, loads and delayed reward reports; callbacks that check destroyed also
     * stop caching.
     */
    public void onDestroy() {
        destroyed = true;
        mMainHandler.removeCallbacksAndMessages(null);
    }
}
