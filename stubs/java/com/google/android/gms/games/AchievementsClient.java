/* Stand-in for Play Games Services' AchievementsClient: keeps each achievement's steps and unlock. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final Map<String, Integer> sSteps = new HashMap<>();
    private static final Set<String> sUnlocked = new HashSet<>();

    static void reset() {
        sSteps.clear();
        sUnlocked.clear();
    }

    public static int getSteps(String id) {
        return sSteps.getOrDefault(id, 0);
    }

    public static boolean isUnlocked(String id) {
        return sUnlocked.contains(id);
    }

    // Steps never go down.
    public void setSteps(String id, int numSteps) {
        // Here, reaching an achievement's total steps never unlocks it, unlike Play Games
        // Services; only unlock() does.
        sSteps.merge(id, numSteps, Math::max);
    }

    public void unlock(String id) {
        sUnlocked.add(id);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
