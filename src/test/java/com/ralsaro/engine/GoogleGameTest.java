package com.ralsaro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayersClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class GoogleGameTest extends EngineTestBase {
    /**
     * The engine line a successful sign-in writes, with the local player's id and display name.
     */
    private static final String LOGIN_DONE = "loginDoneCallback local_player Castle Builder";

    private static List<String> gamesLogs() {
        return ShadowLog.getLogsForTag("[DEBUG][Games Services]").stream().map(log -> log.msg).toList();
    }

    /** The screen the game started last, as "action request-code [leaderboard]", or null. */
    private String startedScreen() {
        // Robolectric hands out started intents one at a time and drops each one it returns, so a
        // later call sees only screens started after the previous call.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        String board = started.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID);
        // For example, the castles_built board reads as its action, then 9004, then
        // lb_castles_built; the all-boards screen carries no board extra and so ends at the
        // request code.
        return started.intent.getAction() + " " + started.requestCode + (board == null ? "" : " " + board);
    }

    @Test
    public void signsInAtStart() {
        launch();

        assertTrue(activity.mGame.IsLoggedIn());
        assertTrue(engineLog().contains(LOGIN_DONE));
    }

    @Test
    public void refusedSignInIsRetriedOnResumeFourTimesInAll() {
        GamesSignInClient.refuseSignIn(true);
        launch();
        // Launch already resumed once; across it and these five pause-resume cycles only four
        // login attempts are logged while sign-in stays refused, so retries stop at that count.
        for (int i = 0; i < 5; i++) {
            controller.pause().resume();
            idle();
        }

        assertEquals(4, gamesLogs().stream().filter("Called login"::equals).count());
        assertFalse(activity.mGame.IsLoggedIn());
        assertFalse(engineLog().contains(LOGIN_DONE));
    }

    @Test
    public void reportedScoreIsKeptForAConfiguredBoardOnly() {
        launch();
        // A report of 120 followed by 80 leaves 120, as the callback below shows; the unknown
        // board is only logged with its name.
        activity.mGame.reportScore(120, "best_score");
        activity.mGame.reportScore(80, "best_score");
        activity.mGame.reportScore(50, "unknown");
        assertTrue(gamesLogs().contains(" no leaderboard id in map named:unknown"));
        takeEngineLog();

        // false asks for the public scores; the callback carries board, player id, name, score and
        // rank, here 120 at rank 1.
        activity.mGame.updateGCByLeaderboard("best_score", false);
        idle();

        assertTrue(engineLog().contains("updateGCSScoresCallback best_score local_player Castle Builder 120 1"));
    }

    @Test
    public void showLeaderboardStartsTheBoardOrAllBoards() {
        launch();

        activity.mGame.showLeaderboard("castles_built");
        idle();
        // 9004 is the request code both leaderboard screens use; an unknown name falls back to the
        // screen listing every board.
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD + " 9004 lb_castles_built", startedScreen());

        activity.mGame.showLeaderboard("unknown");
        idle();
        assertEquals(LeaderboardsClient.ACTION_SHOW_ALL_LEADERBOARDS + " 9004", startedScreen());
    }

    @Test
    public void showLeaderboardBeforeSignInSignsInThenOpensIt() {
        GamesSignInClient.refuseSignIn(true);
        launch();
        // Sign-in was refused at launch and is allowed from here on, so showLeaderboard must sign
        // in before it opens the board.
        GamesSignInClient.refuseSignIn(false);

        activity.mGame.showLeaderboard("best_score");
        idle();

        assertTrue(engineLog().contains(LOGIN_DONE));
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD + " 9004 lb_best_score", startedScreen());
    }

    @Test
    public void pendingLeaderboardIsDroppedWhenSignInFails() {
        GamesSignInClient.refuseSignIn(true);
        launch();

        // While sign-in is still refused, this request waits on a sign-in that fails and is
        // dropped, so the later successful login opens nothing.
        activity.mGame.showLeaderboard("best_score");
        idle();
        GamesSignInClient.refuseSignIn(false);
        activity.mGame.login();
        idle();

        assertTrue(activity.mGame.IsLoggedIn());
        assertNull(startedScreen());
    }

    @Test
    public void reportAchievementSendsWholeStepsAndUnlocksAtHundred() {
        launch();

        // Percentages become whole steps by truncation: 50.7 gives 50 steps, 0.5 gives none, and
        // only 100 unlocks.
        activity.mGame.reportAchievement("first_castle", 50.7);
        activity.mGame.reportAchievement("tower_master", 0.5);
        assertEquals(50, AchievementsClient.getSteps("ach_first_castle"));
        assertFalse(AchievementsClient.isUnlocked("ach_first_castle"));
        assertEquals(0, AchievementsClient.getSteps("ach_tower_master"));

        activity.mGame.reportAchievement("tower_master", 100);
        assertEquals(100, AchievementsClient.getSteps("ach_tower_master"));
        assertTrue(AchievementsClient.isUnlocked("ach_tower_master"));
    }

    @Test
    public void showAchievementsStartsTheScreenOrSignsIn() {
        GamesSignInClient.refuseSignIn(true);
        launch();
        GamesSignInClient.refuseSignIn(false);

        // The first call finds no signed-in player, so it only signs in and opens nothing; the
        // second call opens the achievements screen with request code 9003.
        activity.mGame.showAchievements();
        idle();
        assertTrue(engineLog().contains(LOGIN_DONE));
        assertNull(startedScreen());

        activity.mGame.showAchievements();
        idle();
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS + " 9003", startedScreen());
    }

    @Test
    public void overlayChooserDoesWhatEachItemSays() {
        launch();
        String[] expected = {LeaderboardsClient.ACTION_SHOW_ALL_LEADERBOARDS + " 9004",
                AchievementsClient.ACTION_SHOW_ACHIEVEMENTS + " 9003", null};

        // Item 0 opens all leaderboards, item 1 the achievements and item 2 (Back) nothing; each
        // click dismisses the chooser, and the same three items appear every time.
        for (int item = 0; item < 3; item++) {
            activity.mGame.showOverlay();
            idle();
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("[Leaderboards, Achievements, Back]", List.of(shadowOf(chooser).getItems()).toString());
            shadowOf(chooser).clickOnItem(item);
            idle();
            assertFalse(chooser.isShowing());
            assertEquals(expected[item], startedScreen());
        }
    }

    @Test
    public void friendsAreReportedThenDone() {
        PlayersClient.addPlayer("f1", "Ann", true);
        PlayersClient.addPlayer("f2", "Bob", true);
        // Only players added as friends are reported, in the order they were added; the stranger
        // is skipped and the done callback comes last.
        PlayersClient.addPlayer("s1", "Stranger", false);
        launch();
        takeEngineLog();

        activity.mGame.requestGCFriends();
        idle();

        assertEquals(List.of("addFriendCallback f1 Ann", "addFriendCallback f2 Bob", "requestGCFriendsDoneCallback"),
                engineLog());
    }

    @Test
    public void friendsConsentRoundTripThroughActivityResult() {
        PlayersClient.addPlayer("f1", "Ann", true);
        launch();
        takeEngineLog();

        PlayersClient.askFriendsConsent();
        activity.mGame.requestGCFriends();
        idle();
        assertEquals(3001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals(List.of(), engineLog());
        activity.onActivityResult(3001, Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of("addFriendCallback f1 Ann", "requestGCFriendsDoneCallback"), takeEngineLog());

        PlayersClient.askFriendsConsent();
        activity.mGame.requestGCFriends();
        idle();
        activity.onActivityResult(3001, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(List.of("requestGCFriendsDoneCallback"), engineLog());
    }

    @Test
    public void friendsConsentIsAskedNoMoreFromTheFourthFetch() {
        launch();
        takeEngineLog();
        // Each pass cancels the consent it raised, and the takeEngineLog after that cancel drops
        // the done line the cancel reports, so each pass checks only its own fetch.
        for (int fetch = 1; fetch <= 4; fetch++) {
            PlayersClient.askFriendsConsent();
            activity.mGame.requestGCFriends();
            idle();
            // Until the fourth fetch, the done callback waits for the consent's answer.
            assertEquals("fetch " + fetch, fetch < 4 ? List.of() : List.of("requestGCFriendsDoneCallback"), takeEngineLog());
            activity.onActivityResult(3001, Activity.RESULT_CANCELED, null);
            takeEngineLog();
        }
    }

    @Test
    public void leaderboardScoresPublicAndFriends() {
        PlayersClient.addPlayer("f1", "Ann", true);
        PlayersClient.addPlayer("s1", "Stranger", false);
        LeaderboardsClient.submitScoreFor("f1", "lb_best_score", 300);
        LeaderboardsClient.submitScoreFor("s1", "lb_best_score", 500);
        launch();
        activity.mGame.reportScore(200, "best_score");
        takeEngineLog();

        // In the public scores the player's own row comes first, then every row in rank order with
        // the player included again: 500, 300 and 200 rank 1 to 3. The done line ends with the
        // friends flag.
        activity.mGame.updateGCByLeaderboard("best_score", false);
        idle();
        assertEquals(List.of(
                "updateGCSScoresCallback best_score local_player Castle Builder 200 3",
                "updateGCSScoresCallback best_score s1 Stranger 500 1",
                "updateGCSScoresCallback best_score f1 Ann 300 2",
                "updateGCSScoresCallback best_score local_player Castle Builder 200 3",
                "updateGCScoresDoneCallback best_score false"), takeEngineLog());

        // Friend scores drop the stranger and rank the rest again, 300 first and 200 second, and
        // their rows carry no display name.
        activity.mGame.updateGCByLeaderboard("best_score", true);
        idle();
        assertEquals(List.of(
                "updateGCFScoresCallback best_score local_player 200 2",
                "updateGCFScoresCallback best_score f1 300 1",
                "updateGCFScoresCallback best_score local_player 200 2",
                "updateGCScoresDoneCallback best_score true"), takeEngineLog());

        // An unknown board reports done at once, without idling the looper.
        activity.mGame.updateGCByLeaderboard("unknown", true);
        assertEquals(List.of("updateGCScoresDoneCallback unknown true"), engineLog());
    }

    @Test
    public void friendScoresAreDownloadedRankedWithThePlayerMarked() {
        PlayersClient.addPlayer("f1", "Ann", true);
        PlayersClient.addPlayer("f2", "Bob", true);
        PlayersClient.addPlayer("s1", "Stranger", false);
        LeaderboardsClient.submitScoreFor("f1", "lb_best_score", 300);
        LeaderboardsClient.submitScoreFor("f2", "lb_best_score", 100);
        LeaderboardsClient.submitScoreFor("s1", "lb_best_score", 500);
        launch();
        activity.mGame.reportScore(200, "best_score");

        // The unknown board's download stores nothing, so getFriendScores gives null for it. The
        // known board keeps friends and the player, highest score first, with only the player's
        // row marked.
        activity.mGame.startDownloadBuddyScores("best_score");
        activity.mGame.startDownloadBuddyScores("unknown");
        idle();

        assertEquals(List.of("f1 Ann 300 false", "local_player Castle Builder 200 true", "f2 Bob 100 false"),
                activity.mGame.getFriendScores("best_score").stream()
                        .map(row -> row.id + " " + row.name + " " + row.score + " " + row.isMe).toList());
        assertNull(activity.mGame.getFriendScores("unknown"));
    }

    @Test
    public void debugBuildLogsLeaderboardDiagnostics() {
        launch();
        activity.mGame.reportScore(200, "best_score");
        activity.mGame.showAchievements();
        idle();
        assertFalse(gamesLogs().stream().anyMatch(line -> line.startsWith("[DIAG]")));

        // Setting the debuggable flag on the application turns on the [DIAG] lines; the next
        // showAchievements call then logs the leaderboard metadata and the player's current score
        // and rank.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        activity.mGame.showAchievements();
        idle();
        assertTrue(gamesLogs().toString(), gamesLogs().containsAll(List.of(
                "[DIAG] loadLeaderboardMetadata OK: count=1, stale=false",
                "[DIAG]   leaderboard: lb_best_score / lb_best_score",
                "[DIAG] loadCurrentPlayerLeaderboardScore OK: rank=1 score=200")));
    }
}
