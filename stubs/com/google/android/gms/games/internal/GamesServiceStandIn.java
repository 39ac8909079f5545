/*
 * Stand-in for the device's games service: holds the signed-in player's events (id to count) and
 * achievements (id to revealed, unlocked, steps) in memory for the process. Increments add,
 * setSteps never lowers the steps, reveal and unlock set their flag; loads return what is stored.
 */
package com.google.android.gms.games.internal;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.gms.games.AuthenticationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class GamesServiceStandIn extends Binder implements p_2 {

    public static final GamesServiceStandIn INSTANCE = new GamesServiceStandIn();

    private final Map<String, Integer> events = new TreeMap<>();
    private final Map<String, Achievement> achievements = new TreeMap<>();
    private final Map<String, Boolean> flags = new TreeMap<>();

    private GamesServiceStandIn() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * The player is always signed in here, while the real games service can report the player as
     * not authenticated.
     */
    synchronized AuthenticationResult signIn() {
        return new AuthenticationResult(true);
    }

    synchronized void incrementEvent(String id, int count) {
        events.merge(id, count, Integer::sum);
    }

    synchronized Map<String, Integer> loadEvents(String... ids) {
        Map<String, Integer> loaded = new LinkedHashMap<>();
        for (String id : ids == null ? events.keySet() : Arrays.asList(ids)) {
            if (events.containsKey(id)) loaded.put(id, events.get(id));
        }
        return loaded;
    }

    /**
     * Steps grow with no cap and never set unlocked, unlike Play Games, where an incremental
     * achievement unlocks once its steps reach its total.
     */
    synchronized int incrementAchievement(String id, int steps) {
        Achievement achievement = achievement(id);
        achievement.steps += steps;
        return achievement.steps;
    }

    synchronized int setAchievementSteps(String id, int steps) {
        Achievement achievement = achievement(id);
        achievement.steps = Math.max(achievement.steps, steps);
        return achievement.steps;
    }

    synchronized void revealAchievement(String id) {
        achievement(id).revealed = true;
    }

    synchronized void unlockAchievement(String id) {
        achievement(id).unlocked = true;
    }

    /**
     * Gives only achievements touched in this process, each as a copy, while Play Games lists
     * every achievement the game defines.
     */
    synchronized List<Achievement> loadAchievements() {
        List<Achievement> loaded = new ArrayList<>();
        for (Achievement achievement : achievements.values()) loaded.add(achievement.copy());
        return loaded;
    }

    synchronized boolean setFlag(String id, boolean flag) {
        Boolean previous = flags.put(id, flag);
        return previous != null && previous;
    }

    synchronized boolean readFlag(String id, boolean defaultValue) {
        return flags.getOrDefault(id, defaultValue);
    }

    synchronized Map<String, Boolean> readFlags(String... ids) {
        Map<String, Boolean> read = new LinkedHashMap<>();
        for (String id : ids) read.put(id, flags.getOrDefault(id, false));
        return read;
    }

    @Override
    public synchronized Object zzo() {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                .putExtra("achievementCount", achievements.size());
    }

    @Override
    public synchronized Object a4(String id, boolean forceReload, boolean skipCache, int pageSize) {
        List<String> fetched = new ArrayList<>();
        for (Map.Entry<String, Integer> event : events.entrySet()) {
            if (fetched.size() < pageSize && event.getKey().startsWith(id)) {
                fetched.add(event.getKey() + "=" + event.getValue());
            }
        }
        return fetched;
    }

    private Achievement achievement(String id) {
        return achievements.computeIfAbsent(id, Achievement::new);
    }

    /** One achievement as stored for the player. */
    public static final class Achievement {
        public final String id;
        public boolean revealed;
        public boolean unlocked;
        public int steps;

        Achievement(String id) {
            this.id = id;
        }

        Achievement copy() {
            Achievement copy = new Achievement(id);
            copy.revealed = revealed;
            copy.unlocked = unlocked;
            copy.steps = steps;
            return copy;
        }

        @Override
        public String toString() {
            return id + "{revealed=" + revealed + ", unlocked=" + unlocked + ", steps=" + steps + "}";
        }
    }
}
