/*
 * Stand-in for the Play Games achievements client (see Games.java): achievements revealed,
 * unlocked and incremented in memory.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    private final Set<String> revealed = new HashSet<>();
    private final Set<String> unlocked = new HashSet<>();
    private final Map<String, Integer> steps = new HashMap<>();

    AchievementsClient() {
    }

    public synchronized Task<Void> revealImmediate(String id) {
        revealed.add(id);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unlockImmediate(String id) {
        revealed.add(id);
        unlocked.add(id);
        return Tasks.forResult(null);
    }

    /** The result is true when this increment unlocked the achievement (here: on reaching 100 steps). */
    public synchronized Task<Boolean> incrementImmediate(String id, int numSteps) {
        Integer before = steps.get(id);
        int total = (before == null ? 0 : before) + numSteps;
        steps.put(id, total);
        boolean newlyUnlocked = total >= 100 && unlocked.add(id);
        return Tasks.forResult(newlyUnlocked);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
