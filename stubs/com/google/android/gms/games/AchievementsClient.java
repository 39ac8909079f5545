/*
 * Stand-in for the games service's AchievementsClient: the player's achievements.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

/**
 * Every Task here is raw, unlike Play Games Services, whose methods return typed Tasks.
 */
public interface AchievementsClient {

    Task getAchievementsIntent();

    void increment(String achievementId, int steps);

    Task incrementImmediate(String achievementId, int steps);

    Task load(boolean forceReload);

    void reveal(String achievementId);

    Task revealImmediate(String achievementId);

    void setSteps(String achievementId, int steps);

    Task setStepsImmediate(String achievementId, int steps);

    void unlock(String achievementId);

    Task unlockImmediate(String achievementId);
}
