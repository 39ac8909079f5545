/*
 * Remote step that passes the task source, the achievement id and the step count to the client's
 * setAchievementSteps method. The client sets the resulting step count as the result.
 */
package app.recall;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.k_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class SetStepsAchievementRemoteCall implements RemoteCall {

    public final String achievementId;
    public final int steps;

    public SetStepsAchievementRemoteCall(String achievementId, int steps) {
        this.achievementId = achievementId;
        this.steps = steps;
    }

    @Override
    public final void accept(Object client, Object taskSource) {
        ((k_2) client).setAchievementSteps((TaskCompletionSource) taskSource, this.achievementId, this.steps);
    }
}
