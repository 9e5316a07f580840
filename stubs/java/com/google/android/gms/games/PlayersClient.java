/*
 * Stand-in for Play Games Services' PlayersClient: the local player, the other players a test adds, and which of them
 * are the player's friends. Where a test asks for it, the next friends load needs the player's consent first.
 */
package com.google.android.gms.games;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayersClient {
    public static final Player LOCAL_PLAYER = new Player("local_player", "Castle Builder");
    public static final String ACTION_SHARE_FRIENDS = "com.google.android.gms.games.SHARE_FRIENDS";

    static final Map<String, Player> sPlayers = new LinkedHashMap<>();
    static final List<Player> sFriends = new ArrayList<>();
    private static boolean sConsentNeeded = false;

    static void reset() {
        sPlayers.clear();
        sPlayers.put(LOCAL_PLAYER.getPlayerId(), LOCAL_PLAYER);
        sFriends.clear();
        sConsentNeeded = false;
    }

    static {
        reset();
    }

    /** Adds another player, a friend of the local player or not. */
    public static void addPlayer(String playerId, String displayName, boolean friend) {
        Player player = new Player(playerId, displayName);
        sPlayers.put(playerId, player);
        if (friend) {
            sFriends.add(player);
        }
    }

    /** Makes the next friends load fail until the player has shared the friends list. */
    public static void askFriendsConsent() {
        sConsentNeeded = true;
    }

    private final Context mContext;

    PlayersClient(Context context) {
        mContext = context;
    }

    public Task<Player> getCurrentPlayer() {
        if (!GamesSignInClient.sSignedIn) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(LOCAL_PLAYER);
    }

    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        if (sConsentNeeded) {
            sConsentNeeded = false;
            PendingIntent consent = PendingIntent.getActivity(mContext, 0, new Intent(ACTION_SHARE_FRIENDS),
                    PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new FriendsResolutionRequiredException(consent));
        }
        return Tasks.forResult(new AnnotatedData<>(
                new PlayerBuffer(sFriends.subList(0, Math.min(pageSize, sFriends.size())))));
    }
}
