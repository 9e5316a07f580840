package com.ralsaro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayPrivacySettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

public class UnityAdsHandlerTest extends EngineTestBase {
    private static long adsLogs(String message) {
        return ShadowLog.getLogsForTag(UnityAdsHandler.TAG).stream().filter(log -> log.msg.equals(message)).count();
    }

    /**
     * Runs every main-looper task due within the given span, moving forward the clock that delayed
     * retries and the rewarded grace depend on.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void initThenBothAdsLoad() {
        launch();

        assertTrue(activity.mAds.isInitialized());
        assertTrue(engineLog().contains("initializeDone"));
        assertTrue(activity.mAds.isInterstitialAvailable());
        assertTrue(activity.mAds.isRewardedVideoAvailable());
    }

    @Test
    public void interstitialIsShownThenReportedAndLoadedAgain() {
        launch();
        takeEngineLog();

        activity.mAds.showInterstitial();
        idle();

        // An interstitial finishes unrewarded, and a new one loads right after it.
        assertEquals(List.of("AdFinished false"), engineLog());
        assertEquals(1, adsLogs("Load Interstitial"));
        assertTrue(activity.mAds.isInterstitialAvailable());
    }

    @Test
    public void rewardedVideoRewardsOnceAfterTheGraceTime() {
        launch();
        takeEngineLog();

        activity.mAds.showRewardedVideo();
        // The rewarded finish waits for a grace delay: nothing at once, true after 500 ms, and no
        // second report a second later.
        idle();
        assertEquals(List.of(), engineLog());
        idleFor(500);

        assertEquals(List.of("AdFinished true"), engineLog());
        idleFor(1000);
        assertEquals(List.of("AdFinished true"), engineLog());
    }

    @Test
    public void adsNotReadyFinishAtOnceUnrewarded() {
        LevelPlay.setFill(false);
        launch();
        takeEngineLog();

        activity.mAds.showInterstitial();
        activity.mAds.showRewardedVideo();

        // With no fill neither ad is ready, so each show finishes unrewarded at once, without
        // idling.
        assertEquals(List.of("AdFinished false", "AdFinished false"), engineLog());
    }

    @Test
    public void noFillLoadsFiveTimesThenCoolsDownForAMinute() {
        LevelPlay.setFill(false);
        launch();
        // Over the first 18 seconds the interstitial loads five times and then the retries stop.
        // Forty more seconds bring no load; once fill returns, the sixth load comes only after 20
        // further seconds, and availability changes on the idle that follows.
        for (int retry = 0; retry < 6; retry++) {
            idleFor(3000);
        }
        assertEquals(5, adsLogs("Load Interstitial"));

        idleFor(40_000);
        assertFalse(activity.mAds.isInterstitialAvailable());
        idle();
        assertEquals(5, adsLogs("Load Interstitial"));

        LevelPlay.setFill(true);
        idleFor(20_000);
        assertFalse(activity.mAds.isInterstitialAvailable());
        idle();
        assertEquals(6, adsLogs("Load Interstitial"));
        assertTrue(activity.mAds.isInterstitialAvailable());
    }

    @Test
    public void adClosedWhilePausedIsReportedOnResumeOnce() {
        launch();
        takeEngineLog();

        activity.mAds.showInterstitial();
        // The ad closes while the activity is paused; its finish is held until resume and reported
        // only once across two resumes.
        controller.pause();
        idle();
        assertEquals(List.of(), engineLog());

        controller.resume();
        controller.pause().resume();
        idle();
        assertEquals(List.of("AdFinished false"), engineLog());
    }

    @Test
    public void consentIsHandedToTheSdk() {
        launch();

        activity.mAds.updateConsentStatus(true);

        assertTrue(LevelPlayPrivacySettings.getGDPRConsent());
    }

    @Test
    public void destroyDropsQueuedRetriesAndPendingRewardedFinish() {
        launch();
        LevelPlay.setFill(false);
        activity.mAds.showInterstitial();
        activity.mAds.showRewardedVideo();
        idle();
        takeEngineLog();

        // After destroy, ten seconds of queued retries and the pending rewarded finish produce
        // nothing.
        controller.pause().stop().destroy();
        idleFor(10_000);

        assertEquals(List.of(), engineLog());
        assertEquals(0, adsLogs("Try to cache Interstitial again"));
    }

    @Test
    public void emptyAppKeyOrAdUnitShowsNothing() {
        launch();
        takeEngineLog();

        // With an empty app key and empty ad units there is no initialization and no engine line,
        // and both shows finish unrewarded at once.
        UnityAdsHandler ads = new UnityAdsHandler(activity, "", "", "", "", false);
        idle();
        assertFalse(ads.isInitialized());
        assertEquals(List.of(), engineLog());

        ads.showInterstitial();
        ads.showRewardedVideo();
        assertFalse(ads.isInterstitialAvailable());
        assertEquals(List.of("AdFinished false", "AdFinished false"), engineLog());
    }
}
