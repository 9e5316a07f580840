/*
 * Bridges the game engine's native code to Google Play Games Services for sign-in, achievements,
 * leaderboards and friends. The constructor initializes the SDK and starts a login. A successful
 * login runs through loadCurrentPlayerAndConnect into onConnected, which creates the achievement,
 * leaderboard and player clients and reports the player to native code. Game-side names are turned
 * into API ids through the two IdPair arrays. Results of score, friend and screen requests come
 * back asynchronously, mostly through the static native callbacks. The loggedIn and
 * loginInProgress flags gate most requests. A request made while signed out posts login() to the
 * engine job handler, and a leaderboard request is kept in mPendingLeaderboard until onConnected
 * opens it. Friend fetches may detour through a consent activity whose result returns through
 * onActivtityResult, and the cloud methods do nothing.
 */
package com.ralsaro.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.FriendsResolutionRequiredException;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * One instance holds the sign-in state and the Play Games clients for the host activity. Its flags
 * are read and written from the Task listeners and from posted Runnables.
 */
public class GoogleGame
{

    private LinearLayout mPopupView;
    private static final String SHARED_GOOGLE_CLOUD = "cloud_data_google";

    private final int StateKey = 0;

    Activity mActivity;
    /**
     * Each IdPair maps a gameId, the name the game uses, to the apiId sent to the services. Either
     * array may be null, and lookups then yield an empty string.
     */
    EngineActivity.IdPair[] mLeaderboardIds;
    EngineActivity.IdPair[] mAchievementIds;

    private final String TAG = "[DEBUG][Games Services]";
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_UNUSED = 5001;
    private static final int RC_ACHIEVEMENT_UI = 9003;
    /**
     * These request codes are passed to startActivityForResult for the leaderboard and achievement
     * screens. onActivtityResult acts only on SHOW_SHARING_FRIENDS_CONSENT, so results carrying
     * these codes are ignored.
     */
    private static final int RC_LEADERBOARD_UI = 9004;

    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 9002;
    /**
     * initialized becomes true only after the SDK and sign-in client were created, and login()
     * does nothing until then.
     */
    protected boolean initialized = false;
    protected boolean loggedIn = false;
    /**
     * loginInProgress stops overlapping sign-in attempts. It is cleared by onConnected, by each
     * failure branch of login and by loadCurrentPlayerAndConnect.
     */
    protected boolean loginInProgress = false;
    /**
     * loginTries counts attempts that got past login's guard. onResume stops retrying once it
     * reaches 4.
     */
    protected int loginTries = 0;

    private GamesSignInClient gamesSignInClient;
    private AchievementsClient mAchievementsClient;
    private LeaderboardsClient mLeaderboardsClient;
    private PlayersClient mPlayersClient;
    private Player signedInAccount;

    // Leaderboard id requested while not logged in; opened after login completes.
    private volatile String mPendingLeaderboard = null;

    // Friend scores per leaderboard, looked up by getFriendScores().
    protected Vector<LeaderBoardScores> mFriendScores = new Vector<LeaderBoardScores>();

    private Map<String, String> mCloudValues = new HashMap<String, String>();

    // Number of top leaderboard rows fetched per board.
    private static final int TOP_SCORES_COUNT = 5;

    // Request code for the "allow sharing your friends" consent intent that
    // loadFriends() may raise; it comes as a PendingIntent, so it is fired with
    // startIntentSenderForResult and handled in onActivtityResult below.
    private static final int SHOW_SHARING_FRIENDS_CONSENT = 3001;

    // Number of friends fetches after which the consent intent is no longer
    // launched, so the user isn't bounced through the consent dialog forever.
    private static final int MAX_FRIENDS_ATTEMPTS = 4;


    /**
     * If anything before initialized = true throws, the exception is only logged and initialized
     * stays false. login() and onResume then never start a sign-in for this instance.
     */
    public GoogleGame(Activity activity, EngineActivity.IdPair[] lbIds, EngineActivity.IdPair[] aIds)
    {
        try {
            Log.d(TAG,"Start");
            mActivity = activity;
            mLeaderboardIds = lbIds;
            mAchievementIds = aIds;

            // The SDK must be initialized before the PlayGames client getters below are used.
            PlayGamesSdk.initialize(mActivity);
            gamesSignInClient = PlayGames.getGamesSignInClient(mActivity);

            initialized = true;

            // This first login counts as try 1 toward onResume's limit of four.
            login();

        } catch (Exception e) {
            Log.w(TAG,"error:" + e);
        }
    }

    /**
     * Lifecycle hook with no work here. Automatic sign-in retries happen in onResume instead.
     */
    public void onStart(Activity act) {
    }



    /**
     * Only loggedIn is cleared. The clients and signedInAccount stay set, and IsLoggedIn returns
     * false from then on.
     */
    public void onSignInFailed() {
        loggedIn = false;
    }

    /**
     * Starts one sign-in attempt. It returns at once when not initialized, when already logged in
     * or when an attempt is running, so repeated login posts from the show methods collapse into
     * one attempt.
     */
    public void login() {
        Log.d(TAG,"Called login");

        try {
            if (!initialized || loggedIn || loginInProgress) {
                return;
            }

            loginInProgress = true;
            // Each call that passes the guard counts. For example, the constructor's call makes
            // loginTries 1, and onResume can then add up to three more.
            loginTries++;

            // The silent authentication check runs first. The interactive signIn() is used only
            // when that check fails or reports not authenticated. Both routes meet in
            // loadCurrentPlayerAndConnect.
            gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                    // Player is already authenticated
                    loadCurrentPlayerAndConnect();
                } else {
                    gamesSignInClient.signIn().addOnCompleteListener(signInTask -> {
                        if (signInTask.isSuccessful() && signInTask.getResult().isAuthenticated()) {
                            loadCurrentPlayerAndConnect();
                        } else {
                            Log.w(TAG, "signIn failed: " + (
                                    signInTask.getException() != null
                                            ? signInTask.getException().getMessage()
                                            : "not authenticated"));
                            // Clearing the flag lets a later login() call, from onResume or a show
                            // method, start a new attempt.
                            loginInProgress = false;
                            // Don't let a stale pending id survive a failed login and
                            // silently reopen a leaderboard on a future successful one.
                            mPendingLeaderboard = null;
                        }
                    });
                }
            });
        }
        catch (Exception e) {
            Log.w(TAG,"error:" + e);
            // A synchronous failure also clears the flag, so a throw here cannot block every
            // future login.
            loginInProgress = false;
        }
    }

    // Fetches the current player and completes the connection; a failed task
    // or a null player ends this login attempt.
    private void loadCurrentPlayerAndConnect() {
        // A fresh PlayersClient is used here because mPlayersClient is only created later, in
        // onConnected.
        PlayGames.getPlayersClient(mActivity).getCurrentPlayer().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                onConnected(task.getResult());
            } else {
                Log.w(TAG, "getCurrentPlayer failed: " + (
                        task.getException() != null
                                ? task.getException().getMessage()
                                : "no player"));
                loginInProgress = false;
                mPendingLeaderboard = null;
            }
        });
    }

    /**
     * Retries sign-in on each resume while no attempt is running and fewer than four attempts were
     * made. When already logged in, login's own guard makes the call a no-op.
     */
    public void onResume()
    {
        if (initialized && !loginInProgress && loginTries < 4) {
            login();
        }
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /**
     * Both conditions are needed. onConnected sets them together, but onDestroy and onSignInFailed
     * each clear only one of them.
     */
    public boolean IsLoggedIn() {
        return (signedInAccount != null) && loggedIn;
    }

    /**
     * Drops the references to all four clients and the signed-in player. IsLoggedIn then reports
     * false because signedInAccount is null.
     */
    public void onDestroy() {
        if (mAchievementsClient != null) {
            mAchievementsClient = null;
        }
        if (gamesSignInClient != null) {
            gamesSignInClient = null;
        }
        if (mLeaderboardsClient != null) {
            mLeaderboardsClient = null;
        }
        if (mPlayersClient != null) {
            mPlayersClient = null;
        }
        if (signedInAccount != null) {
            signedInAccount = null;
        }
    }

    public void onExit() {
    }

    /**
     * Handles only the friends-sharing consent result; every other request code falls through
     * untouched. Each branch either restarts the fetch or resolves it, so native code still gets
     * exactly one done callback for the original request.
     */
    public void onActivtityResult(int requestCode,int resultCode,final Intent data) {
        if (requestCode == SHOW_SHARING_FRIENDS_CONSENT) {
            // Player answered the "allow sharing your friends" consent.
            // RESULT_OK means they allowed it, so retry loadFriends(); anything
            // else they declined, so resolve the friends fetch empty.
            if (resultCode == Activity.RESULT_OK) {
                // A retry calls requestGCFriends again, which increments requestFriendsAttempts.
                // Repeated consent loops therefore end once MAX_FRIENDS_ATTEMPTS is reached.
                requestGCFriends();
            } else {
                Log.w(TAG, "friends sharing consent declined (" + resultCode + "), continuing without friends");
                requestGCFriendsDoneCallback();
            }
        }
    }

    /**
     * Completes a login. The account and loggedIn are set and the three clients created before the
     * pending leaderboard is handled, so showLeaderboard sees a signed-in state and opens the
     * board instead of re-queuing it.
     */
    private void onConnected(Player currentPlayer) {
        signedInAccount = currentPlayer;

        loggedIn = true;

        mAchievementsClient = PlayGames.getAchievementsClient(mActivity);
        mLeaderboardsClient = PlayGames.getLeaderboardsClient(mActivity);
        mPlayersClient = PlayGames.getPlayersClient(mActivity);
        // A second current-player fetch supplies the id and display name for the native
        // loginDoneCallback. It only runs on success, so a failure here leaves native code without
        // a login notification even though loggedIn is already true.
        mPlayersClient
                .getCurrentPlayer()
                .addOnSuccessListener(
                        new OnSuccessListener<Player>() {
                            @Override
                            public void onSuccess(Player player) {
                                loginDoneCallback(player.getPlayerId(), player.getDisplayName());
                            }
                        });

        loginInProgress = false;

        // If the user asked for a leaderboard while we were not logged in,
        // open it now that sign-in has completed.
        String pendingLb = mPendingLeaderboard;
        // The pending id is read and cleared before opening. Even if showLeaderboard stored a name
        // again, it would not be opened twice from this call.
        mPendingLeaderboard = null;
        if (pendingLb != null) {
            Log.d(TAG, "Open pending leaderboard after login: " + pendingLb);
            showLeaderboard(pendingLb);
        }
    }

    /**
     * Resets the connection state and clients. loginInProgress and loginTries are left untouched.
     */
    private void onDisconnected() {
        Log.d(TAG, "onDisconnected()");
        loggedIn = false;

        mAchievementsClient = null;
        mLeaderboardsClient = null;
        mPlayersClient = null;
        signedInAccount = null;
    }

    /**
     * Linear search through the IdPair array, where the first pair whose gameId equals the name
     * wins. It returns "" when the array is null or nothing matches, and callers treat that empty
     * string as an unconfigured board.
     */
    private String getLeaderboardId(String leaderboardName)
    {
        if (mLeaderboardIds == null)
            return "";

        for(int i=0;i<mLeaderboardIds.length;i++)
        {
            if (mLeaderboardIds[i].gameId.equals(leaderboardName))
            {
                return mLeaderboardIds[i].apiId;
            }
        }
        return "";
    }

    /**
     * Same lookup as getLeaderboardId but over the achievement pairs. "" means the name is not
     * configured.
     */
    private String getAchievementId(String achievementName)
    {
        if (mAchievementIds == null)
            return "";

            for (int i=0;i<mAchievementIds.length;i++)
            {
                if (mAchievementIds[i].gameId.equals(achievementName))
                {
                    return mAchievementIds[i].apiId;
                }
            }

        return "";
    }

    /**
     * Treats percent as an incremental-achievement step count. For example, 100 or more sets 100
     * steps and then unlocks, and 42.9 becomes 42 steps. A value that truncates to 0, such as 0.7,
     * sends nothing. When not logged in, without a client or with an unknown name, nothing
     * happens, and any exception is only logged.
     */
    public void reportAchievement(String name, double percent) {
        Log.d(TAG, "report achievement:" + name + " percent:" + percent);
        try {
            if (loggedIn) {
                if (mAchievementsClient == null) {
                    return;
                }

                String id = getAchievementId(name);

                if (!id.isEmpty()) {
                    if (percent >= 100d) {
                        if (!id.isEmpty()) {
                            mAchievementsClient.setSteps(id, 100);
                            mAchievementsClient.unlock(id);
                        }
                    }
                    else {
                        // The cast truncates toward zero, so fractional progress below the next
                        // whole step is dropped.
                        int steps = (int)percent;
                        if (steps > 0) {
                            mAchievementsClient.setSteps(id, steps);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG,e.toString());
        }
    }

    // Human-readable form of a leaderboard-API failure, with the status code
    // for an ApiException.
    private String describeError(Exception e) {
        if (e instanceof ApiException) {
            ApiException api = (ApiException) e;
            return "ApiException status=" + api.getStatusCode() + " (" + api.getMessage() + ")";
        }
        return String.valueOf(e);
    }

    // Leaderboard self-diagnostic, debug builds only: logs the leaderboard
    // metadata listing and the current player's score on the first configured
    // leaderboard.
    private void diagnoseLeaderboards() {
        // Needs both the leaderboards client and the activity. The FLAG_DEBUGGABLE check makes
        // non-debuggable builds return before any request is sent.
        if (mLeaderboardsClient == null || mActivity == null) return;
        boolean debuggable = (mActivity.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debuggable) return;

        // 1) Leaderboard metadata listing.
        Log.w(TAG, "[DIAG] start: loadLeaderboardMetadata");
        // true asks the services to reload the metadata instead of returning cached data.
        mLeaderboardsClient.loadLeaderboardMetadata(true)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardBuffer> result) {
                        try {
                            LeaderboardBuffer buf = result.get();
                            // -1 in the log marks a null buffer, as distinct from an empty
                            // listing.
                            int count = (buf != null) ? buf.getCount() : -1;
                            Log.w(TAG, "[DIAG] loadLeaderboardMetadata OK: count=" + count
                                    + ", stale=" + result.isStale());
                            // Print a few listed ids.
                            if (buf != null) {
                                // At most the first three leaderboards are logged, whatever the
                                // count.
                                for (int i = 0; i < buf.getCount() && i < 3; i++) {
                                    Log.w(TAG, "[DIAG]   leaderboard: "
                                            + buf.get(i).getLeaderboardId()
                                            + " / " + buf.get(i).getDisplayName());
                                }
                                // The buffer holds data that must be released after reading, as
                                // the library requires.
                                buf.release();
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "[DIAG] loadLeaderboardMetadata result error: " + e);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "[DIAG] loadLeaderboardMetadata FAILED: " + describeError(e));
                    }
                });

        // 2) Current player's score on the first leaderboard.
        if (mLeaderboardIds == null || mLeaderboardIds.length == 0) return;
        // Only the first configured pair is probed. An empty or null array ends the diagnostic
        // after the metadata request.
        final String id = mLeaderboardIds[0].apiId;
        Log.w(TAG, "[DIAG] start: loadCurrentPlayerLeaderboardScore " + id);
        mLeaderboardsClient.loadCurrentPlayerLeaderboardScore(id,
                LeaderboardVariant.TIME_SPAN_ALL_TIME,
                LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardScore> result) {
                        LeaderboardScore ls = result.get();
                        // A null score means the player has no entry yet.
                        String detail = (ls != null)
                                ? "rank=" + ls.getDisplayRank()
                                        + " score=" + ls.getDisplayScore()
                                : "no score yet";
                        Log.w(TAG, "[DIAG] loadCurrentPlayerLeaderboardScore OK: " + detail);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "[DIAG] loadCurrentPlayerLeaderboardScore FAILED ("
                                + id + "): " + describeError(e));
                    }
                });
    }

    /**
     * When not logged in or without a client, the call silently does nothing. submitScore's Task
     * is not observed, so submission failures are not logged.
     */
    public void reportScore(long score, String nameLeadearboard)
    {
        if (loggedIn && mLeaderboardsClient != null) {
            String id = getLeaderboardId(nameLeadearboard);
            if (!id.isEmpty()) {
                Log.w(TAG, " report " + score + " score to " + id + " table");
                mLeaderboardsClient.submitScore(id, score);
            } else {
                Log.w(TAG, " no leaderboard id in map named:" + nameLeadearboard);
            }
        }
    }

    /**
     * Has three outcomes. When signed out it stores the name and posts a login. An unknown name
     * opens the all-leaderboards screen, and a known name opens that board's screen.
     */
    public void showLeaderboard(final String nameLeaderbord)
    {
        if (mLeaderboardsClient == null || !loggedIn) {
            // Not signed in yet: remember which board the user wanted, kick off
            // a sign-in, and open it once login completes (see onConnected).
            Log.w(TAG, " Not logged in. Try to log in, pending leaderboard: " + nameLeaderbord);
            // Only the latest request is kept. A second call before login completes replaces the
            // earlier name.
            mPendingLeaderboard = nameLeaderbord;
            // If a login attempt is already running, the posted login() returns at its guard, and
            // onConnected from that running attempt still opens the pending board.
            EngineActivity.getInstance().getJobHandler().post(new Runnable() {
                @Override
                public void run() {
                    login();
                }
            });
            return;
        }

        final String id = getLeaderboardId(nameLeaderbord);

        // An empty id means the name was not in mLeaderboardIds, so the general leaderboards
        // screen is shown rather than nothing.
        if (id.isEmpty()) {
            Log.w(TAG, " no leaderboard id in map named: " + nameLeaderbord
                    + ", opening all leaderboards");
            mLeaderboardsClient.getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            Log.w(TAG, "getAllLeaderboardsIntent success!");
                            mActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            Log.w(TAG, "getAllLeaderboardsIntent failed: " + exception);
                        }
                    });
            return;
        }

        mLeaderboardsClient.getLeaderboardIntent(id)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        Log.w(TAG, "getLeaderboardIntent success!");
                        mActivity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.w(TAG, " error on getLeaderboardIntent ("
                                + nameLeaderbord + " -> " + id + "): " + exception);
                    }
                });
    }

    /**
     * The debug-only diagnostics run first on every call, even when signed out. Unlike
     * showLeaderboard, nothing is remembered while signed out, so the screen is not opened after
     * sign-in completes.
     */
    public void showAchievements()
    {
        diagnoseLeaderboards();

        if (!loggedIn || mAchievementsClient == null) {
            EngineActivity.getInstance().getJobHandler().post(new Runnable() {
                @Override
                public void run() {
                    login();
                }
            });
        }
        else {
            // Only success is handled here, so a failed intent request produces no log and no
            // screen.
            mAchievementsClient
                    .getAchievementsIntent()
                    .addOnSuccessListener(
                    new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            EngineActivity.getInstance().startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        }
                    });
        }
    }

    /**
     * Native entry points implemented in the engine's native library. Friend, login and score
     * results are delivered to the engine through them.
     */
    public static native void addFriendCallback(String playerId, String playerName);
    public static native void requestGCFriendsDoneCallback();
    public static native void loginDoneCallback(String playerId, String playerName);
    public static native void updateGCSScoresCallback(String leaderboardName, String playerId, String playerName, long score, long rank);
    public static native void updateGCFScoresCallback(String id, String playerId, long score, long rank);
    public static native void updateGCScoresDoneCallback(String id, boolean isBuddy);


    /**
     * The id arrays present decide what opens. With both it shows a menu dialog, and with only
     * leaderboard ids it opens the all-leaderboards screen. Otherwise it opens the achievements
     * screen, including when both arrays are null.
     */
    public void showOverlay() {
        diagnoseLeaderboards();

        // mPlayersClient is created in onConnected together with the other clients, so its
        // presence stands in for them all.
        if (!loggedIn || mPlayersClient == null) {
            EngineActivity.getInstance().getJobHandler().post(new Runnable() {
                @Override
                public void run() {
                    login();
                }
            });
            return;
        }

        // Reached only when at least one id array is missing.
        if (mLeaderboardIds == null || mAchievementIds == null) {

            if (mLeaderboardIds != null) {
                mLeaderboardsClient.getAllLeaderboardsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                Log.w(TAG, "getAllLeaderboardsIntent success");
                                EngineActivity.getInstance().startActivityForResult(intent, RC_LEADERBOARD_UI);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.w(TAG, "getAllLeaderboardsIntent failed: " + e.getMessage());
                            }
                        });
                return;
            }

            // This branch covers achievement ids only, and also the case where neither array was
            // given.
            mAchievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            Log.w(TAG, "getAchievementsIntent success");
                            EngineActivity.getInstance().startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.w(TAG, "getAchievementsIntent failed: " + e.getMessage());
                        }
                    });
            return;
        }

        // The dialog is built inside a Runnable posted to the engine job handler, using the
        // EngineActivity instance as its context.
        EngineActivity.getInstance().getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> sections = new ArrayList<String>();
                sections.add("Leaderboards");
                sections.add("Achievements");
                sections.add("Back");

                AlertDialog.Builder builder = new AlertDialog.Builder(EngineActivity.getInstance());
                builder.setTitle("Google Play Game")
                .setItems(sections.toArray(new CharSequence[sections.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        switch (item) {
                            case 0:

                                // The menu item opens the general leaderboards screen, not a
                                // single board.
                                mLeaderboardsClient.getAllLeaderboardsIntent()
                                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                            @Override
                                            public void onSuccess(Intent intent) {
                                                Log.w(TAG, "getAllLeaderboardsIntent success");
                                                EngineActivity.getInstance().startActivityForResult(intent, RC_LEADERBOARD_UI);
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.w(TAG, "getAllLeaderboardsIntent failed: " + e.getMessage());
                                            }
                                        });
                            return;
                            case 1:

                                mAchievementsClient.getAchievementsIntent()
                                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                            @Override
                                            public void onSuccess(Intent intent) {
                                                Log.w(TAG, "getAchievementsIntent success");
                                                EngineActivity.getInstance().startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.w(TAG, "getAchievementsIntent failed: " + e.getMessage());
                                            }
                                        });
                                return;
                            // Back and any unexpected index only close the dialog.
                            case 2:
                               dialog.dismiss();
                                return;
                            default:
                                dialog.dismiss();
                                return;
                        }
                    }
                });
                builder.create().show();
            }
            });
    }

    /**
     * Counts friends fetches for the life of this object and is not reset anywhere in this class.
     */
    protected int requestFriendsAttempts = 0;

    /**
     * A call that starts a fetch ends in exactly one requestGCFriendsDoneCallback, possibly after
     * the consent round trip through onActivtityResult. When not logged in or without a players
     * client, it returns with no callback at all. Example: the first call makes attempts 1 and, on
     * a consent failure, launches consent because 1 < 4. Retries make it 2 and 3. The fourth call
     * makes it 4, and 4 < 4 is false, so it resolves empty.
     */
    public void requestGCFriends() {
        Log.w(TAG, " requestGCFriends() is try to run");
        try {
            if (loggedIn && mPlayersClient != null) {
                Log.w(TAG, " requestGCFriends() is running");

                // Count every friends fetch (with or without consent); once
                // MAX_FRIENDS_ATTEMPTS is reached a consent failure just
                // resolves empty instead of launching the consent dialog again.
                requestFriendsAttempts++;

                // Load up to 25 friends, without forcing a reload.
                mPlayersClient.loadFriends(25, false)
                        .addOnSuccessListener(new OnSuccessListener<AnnotatedData<PlayerBuffer>>() {
                            @Override
                            public void onSuccess(AnnotatedData<PlayerBuffer> result) {
                                PlayerBuffer buf = null;
                                try {
                                    // Release the buffer on every path.
                                    buf = result.get();

                                    // buf can be null; only release a buffer
                                    // that was actually populated.
                                    if (buf != null) {
                                        // Each friend is handed to native code before the done
                                        // callback, so native code has the full list when it is
                                        // told the fetch ended.
                                        for (int i = 0; i < buf.getCount(); i++) {
                                            Player p = buf.get(i);
                                            Log.w(TAG, "NEW friend, id: " + p.getPlayerId()
                                                    + ", name: " + p.getDisplayName());
                                            addFriendCallback(p.getPlayerId(), p.getDisplayName());
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "loadFriends result error: " + e);
                                } finally {
                                    if (buf != null) buf.release();
                                }
                                // Always resolve the fetch, even if the iteration threw.
                                requestGCFriendsDoneCallback();
                            }
                        })
                        .addOnFailureListener(e -> {
                            Log.w(TAG, "loadFriends failed: " + e);

                            // loadFriends() requires the player to approve
                            // sharing their friends list; the consent prompt
                            // comes as a PendingIntent. Launch it and let
                            // onActivtityResult() retry or resolve the fetch,
                            // so the done callback is not signalled here.
                            final boolean canConsent =
                                    e instanceof FriendsResolutionRequiredException
                                            && requestFriendsAttempts < MAX_FRIENDS_ATTEMPTS;
                            if (canConsent) {
                                final PendingIntent pendingIntent =
                                        ((FriendsResolutionRequiredException) e).getResolution();
                                try {
                                    // The consent screen is started through the engine activity
                                    // with request code SHOW_SHARING_FRIENDS_CONSENT, the value
                                    // onActivtityResult matches on.
                                    EngineActivity.getInstance()
                                            .startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                    SHOW_SHARING_FRIENDS_CONSENT, null, 0, 0, 0, null);
                                    // Returning here skips the done callback below. The consent
                                    // result path sends it instead, directly or through a retried
                                    // fetch.
                                    return; // wait for consent -> onActivtityResult()
                                } catch (Exception consentError) {
                                    Log.w(TAG, "friends consent intent failed: " + consentError);
                                }
                            }

                            // Any other failure (or we couldn't launch the
                            // consent intent): resolve the fetch empty.
                            Log.w(TAG, "continuing without friends");
                            requestGCFriendsDoneCallback();
                        });
            }
        } catch (Exception e) {
            Log.w(TAG,e.toString());
            // Resolve here too when the loadFriends() setup throws.
            requestGCFriendsDoneCallback();
        }
    }

    /**
     * Sends two independent loads for one board. One is a player-centered window of one row around
     * the current player, and the other is the top TOP_SCORES_COUNT rows. Both report rows through
     * the callback chosen by isBuddy. Only the top-scores success sends
     * updateGCScoresDoneCallback, so the player's own row may arrive before or after it. Signed
     * out, the method posts a login, and on any failed load no done callback is sent.
     */
    public void updateGCByLeaderboard(String leaderboardName, boolean isBuddy) {
        if (!loggedIn) {
            EngineActivity.getInstance().getJobHandler().post(new Runnable() {
                @Override
                public void run() {
                    login();
                }
            });
            return;
        }

        try {
            String id = getLeaderboardId(leaderboardName);
            if (!id.isEmpty()) {
                // isBuddy picks the friends collection; otherwise the public one is used.
                int collection = (isBuddy) ? LeaderboardVariant.COLLECTION_FRIENDS : LeaderboardVariant.COLLECTION_PUBLIC;
                mLeaderboardsClient.loadPlayerCenteredScores(id, LeaderboardVariant.TIME_SPAN_ALL_TIME, collection, 1)
                        .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                            @Override
                            public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {
                                LeaderboardScoreBuffer scoreBuffer = null;
                                LeaderboardsClient.LeaderboardScores scores;
                                try {
                                    scores = leaderboardScoresAnnotatedData.get();
                                    scoreBuffer = scores.getScores();

                                    for (int i = 0; i < scoreBuffer.getCount(); i++) {
                                        LeaderboardScore score = scoreBuffer.get(i);
                                        if (score.isDataValid()) {
                                            Log.w(TAG, "My score on " + leaderboardName + ": Rank: " +
                                                    score.getDisplayRank() + ", score: " + score.getDisplayScore());
                                            if (isBuddy) {
                                                // The friends callback receives the leaderboard name
                                                // as its id argument and no display name, unlike the
                                                // public callback.
                                                updateGCFScoresCallback(leaderboardName, score.getScoreHolder().getPlayerId(), score.getRawScore(),
                                                        score.getRank());
                                            } else {
                                                updateGCSScoresCallback(leaderboardName, score.getScoreHolder().getPlayerId(),
                                                        score.getScoreHolder().getDisplayName(), score.getRawScore(),
                                                        score.getRank());
                                            }
                                        }
                                    }
                                    // The buffers are released after all rows were passed on. This
                                    // is inside the try, so the exception branch skips it.
                                    if (scoreBuffer != null) {
                                        scoreBuffer.release();
                                    }

                                    if (scores != null) {
                                        scores.release();
                                    }

                                } catch (Exception e) {
                                    Log.w(TAG,e.toString());
                                }
                            }
                        })
                        .addOnFailureListener(e -> Log.w(TAG,"Error on " + leaderboardName
                                + " when try to load Player score: " + e));

                // Top entries with each player's rank, name and score.
                mLeaderboardsClient.loadTopScores(id, LeaderboardVariant.TIME_SPAN_ALL_TIME, !isBuddy ? LeaderboardVariant.COLLECTION_PUBLIC : LeaderboardVariant.COLLECTION_FRIENDS, TOP_SCORES_COUNT)
                        .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                            @Override
                            public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {

                                LeaderboardScoreBuffer scoreBuffer = null;
                                LeaderboardsClient.LeaderboardScores scores;

                                try {
                                    scores = leaderboardScoresAnnotatedData.get();
                                    scoreBuffer = scores.getScores();

                                    for (int i = 0; i < scoreBuffer.getCount(); i++) {
                                        LeaderboardScore score = scoreBuffer.get(i);
                                        if (score.isDataValid()) {

                                            Log.w(TAG, ((isBuddy) ? "Friend" : "Stranger") + " score on " + leaderboardName
                                                    + ": Rank: " + score.getDisplayRank() + ", score: " + score.getDisplayScore());

                                            if (isBuddy) {
                                                updateGCFScoresCallback(leaderboardName, score.getScoreHolder().getPlayerId(), score.getRawScore(),
                                                        score.getRank());
                                            } else {
                                                updateGCSScoresCallback(leaderboardName, score.getScoreHolder().getPlayerId(),
                                                        score.getScoreHolder().getDisplayName(), score.getRawScore(),
                                                        score.getRank());
                                            }
                                        }
                                    }

                                    if (scoreBuffer != null) {
                                        scoreBuffer.release();
                                    }

                                    if (scores != null) {
                                        scores.release();
                                    }
                                    // The done signal is sent only after this load's rows were
                                    // delivered and only on the success path.
                                    updateGCScoresDoneCallback(leaderboardName, isBuddy);
                                } catch (Exception e) {
                                    Log.w(TAG,e.toString());
                                }
                            }
                        })
                        .addOnFailureListener(e -> Log.w(TAG,"Error on " + leaderboardName
                                + " when try to load " + (isBuddy ? "Friends" : "Strangers") + " score: " + e));
            }
            else {
                // An unknown name produces no loads, so native code is told at once that this
                // board's update is finished.
                Log.w(TAG, " no leaderboard id in map named:" + leaderboardName);
                // Nothing will come back for this leaderboard, so still report
                // the scores update as done.
                updateGCScoresDoneCallback(leaderboardName, isBuddy);
            }
        }
        catch (Exception e) {
            Log.w(TAG,e.toString());
        }
    }

    /**
     * One cached friends board, keyed by name. scores is null when the board was never loaded,
     * while a load is running and after a failed load.
     */
    protected class LeaderBoardScores {
        public String name = "";
        public Vector<FriendScore> scores = null;
    };

    /**
     * A single friends row. isMe marks the signed-in player's own entry, and score holds the raw
     * score narrowed to int.
     */
    protected class FriendScore {

        public FriendScore() {
            this.id = "";
            this.name = "";
            this.score = 0;
            this.isMe = false;
        }

        public FriendScore(String id, String name, int score, boolean isMe) {
            this.id = id;
            this.name = name;
            this.score = score;
            this.isMe = isMe;
        }

        public boolean isMe;
        public int score;
        public String id;
        public String name;
    }

    /**
     * Returns the first entry with a matching name, giving the same Vector object the entry holds.
     * null means no entry exists, or that its load has not finished or failed, and callers cannot
     * tell these apart.
     */
    public Vector<FriendScore> getFriendScores(String leaderboardName)
    {
        for (int lb = 0; lb < mFriendScores.size(); lb++) {
            if (mFriendScores.elementAt(lb).name.equals(leaderboardName))
                return mFriendScores.elementAt(lb).scores;
        }
        return null;
    }

    /**
     * Loads the friends' all-time top scores of the board named leaderboardName into its mFriendScores
     * entry, which getFriendScores reads. The entry's scores are null while the load runs, and stay null
     * if it fails.
     */
    public void startDownloadBuddyScores(String leaderboardName)
    {
        // When signed out or with an unknown name, it returns without touching mFriendScores, so
        // an earlier result for the board stays readable.
        if (!loggedIn || mLeaderboardsClient == null) {
            Log.w(TAG, " Not logged in, no friend scores for " + leaderboardName);
            return;
        }
        String lbId = getLeaderboardId(leaderboardName);
        if (lbId.isEmpty()) {
            Log.w(TAG, " no leaderboard id in map named:" + leaderboardName);
            return;
        }

        LeaderBoardScores entry = null;
        // An existing entry for the name is reused, so each board has at most one entry in
        // mFriendScores.
        for (int lb = 0; lb < mFriendScores.size() && entry == null; lb++) {
            if (mFriendScores.elementAt(lb).name.equals(leaderboardName))
                entry = mFriendScores.elementAt(lb);
        }
        if (entry == null) {
            entry = new LeaderBoardScores();
            entry.name = leaderboardName;
            mFriendScores.add(entry);
        }
        // Clearing the list makes readers see not ready until the new load replaces it.
        entry.scores = null;

        final LeaderBoardScores target = entry;
        // The player's id is captured now to flag the player's own row in the results.
        final String myId = signedInAccount.getPlayerId();
        mLeaderboardsClient.loadTopScores(lbId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_FRIENDS, TOP_SCORES_COUNT)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                    @Override
                    public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> leaderboardScoresAnnotatedData) {
                        LeaderboardScoreBuffer scoreBuffer = null;
                        LeaderboardsClient.LeaderboardScores scores;
                        try {
                            scores = leaderboardScoresAnnotatedData.get();
                            scoreBuffer = scores.getScores();

                            Vector<FriendScore> friendScores = new Vector<FriendScore>();
                            for (int i = 0; i < scoreBuffer.getCount(); i++) {
                                LeaderboardScore score = scoreBuffer.get(i);
                                if (score.isDataValid()) {
                                    Player holder = score.getScoreHolder();
                                    // getRawScore returns a long that is cast to int for
                                    // FriendScore. isMe compares each holder's id with the
                                    // captured myId.
                                    friendScores.add(new FriendScore(holder.getPlayerId(), holder.getDisplayName(),
                                            (int) score.getRawScore(), holder.getPlayerId().equals(myId)));
                                }
                            }
                            // The list is published in one assignment after it is fully built, so
                            // getFriendScores never returns a partly filled list.
                            target.scores = friendScores;

                            if (scoreBuffer != null) {
                                scoreBuffer.release();
                            }

                            if (scores != null) {
                                scores.release();
                            }
                        } catch (Exception e) {
                            Log.w(TAG,e.toString());
                        }
                    }
                })
                .addOnFailureListener(e -> Log.w(TAG,"Error on " + leaderboardName
                        + " when try to load Friends score: " + e));
    }

    // ---- Cloud sync -------------------------------------------------------
    // Cloud saving is not supported; these methods are no-ops.
    public void cloudSync() {
    }

    public void cloudSetValue(String name, String value) {
    }

    /**
     * Returns "" for every name because no values are stored.
     */
    public String cloudGetValue(String name) {
        return "";
    }

    /**
     * Serializes the map with Java object serialization into a byte array. It returns null if
     * writing throws.
     */
    private byte[] mapToByteArray(Map<String, String> map) {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);

            oos.writeObject(map);

            return bos.toByteArray();
        } catch (Exception e) {
            Log.w("Google Game Sync", "mapToByteArray error:" + e);
            return null;
        }
    }

    /**
     * Reverses mapToByteArray by deserializing and casting the result to a String map without
     * checking its element types. Any failure, including null input or bytes that do not hold a
     * serialized object, yields null.
     */
    private Map<String, String> byteArrayToMap(byte[] bytes) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);

            Map<String, String> map = (Map<String, String>)ois.readObject();

            return map;
        } catch (Exception e) {
            Log.w("Google Game Sync", "byteArrayToMap error:" + e);
            return null;
        }
    }

}
