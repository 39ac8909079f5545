/*
 * Implements the achievements client by turning each call into an operation object and passing it
 * to the shared RecallTaskRunner. Each plain method and its Immediate twin build the same
 * operation. The plain form drops the returned Task, so its caller sees neither a result nor a
 * failure. The Immediate form, load and getAchievementsIntent return the runner's Task.
 */
package app.recall;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.tasks.Task;

public final class AchievementsClientImpl implements AchievementsClient {

    private final RecallTaskRunner runner;

    public AchievementsClientImpl(RecallTaskRunner runner) {
        this.runner = runner;
    }

    @Override
    public final Task getAchievementsIntent() {
        return runner.run(new GetAchievementsIntentCall());
    }

    @Override
    public final void increment(String achievementId, int steps) {
        // The Task is discarded here, so a failure of this increment never reaches the caller.
        runner.run(new IncrementAchievementCall(achievementId, steps));
    }

    @Override
    public final Task incrementImmediate(String achievementId, int steps) {
        return runner.run(new IncrementAchievementCall(achievementId, steps));
    }

    @Override
    public final Task load(boolean forceReload) {
        // forceReload is passed into LoadAchievementsCall unchanged.
        return runner.run(new LoadAchievementsCall(forceReload));
    }

    @Override
    public final void reveal(String achievementId) {
        // Same as revealImmediate, except that the Task is not returned.
        runner.run(new RevealAchievementCall(achievementId));
    }

    @Override
    public final Task revealImmediate(String achievementId) {
        return runner.run(new RevealAchievementCall(achievementId));
    }

    @Override
    public final void setSteps(String achievementId, int steps) {
        // setSteps and setStepsImmediate differ only in whether the Task reaches the caller.
        runner.run(new SetStepsAchievementCall(achievementId, steps));
    }

    @Override
    public final Task setStepsImmediate(String achievementId, int steps) {
        return runner.run(new SetStepsAchievementCall(achievementId, steps));
    }

    @Override
    public final void unlock(String achievementId) {
        runner.run(new UnlockAchievementCall(achievementId));
    }

    @Override
    public final Task unlockImmediate(String achievementId) {
        return runner.run(new UnlockAchievementCall(achievementId));
    }
}
