/* Stand-in for Play Games Services' GamesSignInClient: signs in one local player, unless a test has it refuse. */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    static boolean sSignedIn = false;
    private static boolean sRefuse = false;

    static void reset() {
        sSignedIn = false;
        sRefuse = false;
    }

    /** Makes sign-in refuse (the player cancels it) or go through again. */
    public static void refuseSignIn(boolean refuse) {
        sRefuse = refuse;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(sSignedIn));
    }

    public Task<AuthenticationResult> signIn() {
        sSignedIn = sSignedIn || !sRefuse;
        return Tasks.forResult(new AuthenticationResult(sSignedIn));
    }
}
