/*
 * Stand-in for Play Games Services' LeaderboardsClient, and for the game's leaderboards on its server: scores are kept
 * per leaderboard id and player (the better one stays) and ranked on request, rank 1 the best. The friends collection
 * holds the local player and the player's friends.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

    // leaderboard id -> player id -> best score
    private static final Map<String, Map<String, Long>> sScores = new LinkedHashMap<>();

    static void reset() {
        sScores.clear();
    }

    /** Keeps a score of any player the stand-in knows. */
    public static void submitScoreFor(String playerId, String leaderboardId, long score) {
        sScores.computeIfAbsent(leaderboardId, id -> new LinkedHashMap<>()).merge(playerId, score, Math::max);
    }

    public void submitScore(String leaderboardId, long score) {
        submitScoreFor(PlayersClient.LOCAL_PLAYER.getPlayerId(), leaderboardId, score);
    }

    private static List<LeaderboardScore> ranked(String leaderboardId, int collection) {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(sScores.getOrDefault(leaderboardId, Map.of()).entrySet());
        if (collection == LeaderboardVariant.COLLECTION_FRIENDS) {
            entries.removeIf(e -> !e.getKey().equals(PlayersClient.LOCAL_PLAYER.getPlayerId())
                    && PlayersClient.sFriends.stream().noneMatch(f -> f.getPlayerId().equals(e.getKey())));
        }
        // Higher scores always rank first here, whereas Play Games Services also lets a
        // leaderboard rank the lowest score as best.
        entries.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        List<LeaderboardScore> rows = new ArrayList<>();
        for (Map.Entry<String, Long> e : entries) {
            rows.add(new LeaderboardScore(rows.size() + 1, e.getValue(), PlayersClient.sPlayers.get(e.getKey())));
        }
        return rows;
    }

    private static int localIndex(List<LeaderboardScore> rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getScoreHolder() == PlayersClient.LOCAL_PLAYER) {
                return i;
            }
        }
        return -1;
    }

    private static Task<AnnotatedData<LeaderboardScores>> window(List<LeaderboardScore> rows, int from, int maxResults) {
        int to = Math.min(rows.size(), from + maxResults);
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(rows.subList(from, to)))));
    }

    /**
     * timeSpan is ignored by every load here, so each gives the all-time ranking; Play Games
     * Services keeps daily, weekly and all-time scores apart.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int timeSpan, int collection,
            int maxResults) {
        return window(ranked(leaderboardId, collection), 0, maxResults);
    }

    // The window holds the local player's row near its middle; without one, it holds the top rows.
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int timeSpan,
            int collection, int maxResults) {
        List<LeaderboardScore> rows = ranked(leaderboardId, collection);
        int from = Math.max(0, Math.min(localIndex(rows) - maxResults / 2, rows.size() - maxResults));
        return window(rows, from, maxResults);
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan,
            int collection) {
        List<LeaderboardScore> rows = ranked(leaderboardId, collection);
        int index = localIndex(rows);
        return Tasks.forResult(new AnnotatedData<>(index < 0 ? null : rows.get(index)));
    }

    // Lists the leaderboards that hold scores.
    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        List<Leaderboard> boards = new ArrayList<>();
        for (String id : sScores.keySet()) {
            boards.add(new Leaderboard(id));
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardBuffer(boards)));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ALL_LEADERBOARDS));
    }

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer mScores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            mScores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return mScores;
        }

        public void release() {
            mScores.release();
        }
    }
}
