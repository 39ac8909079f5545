/*
 * Remote step that passes the task source, the achievement id and the step count to the client's
 * incrementAchievement method. The client sets the new step count as the result.
 */
package app.recall;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.k_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class IncrementAchievementRemoteCall implements RemoteCall {

    public final String achievementId;
    public final int steps;

    public IncrementAchievementRemoteCall(String achievementId, int steps) {
        this.achievementId = achievementId;
        this.steps = steps;
    }

    @Override
    public final void accept(Object client, Object taskSource) {
        ((k_2) client).incrementAchievement((TaskCompletionSource) taskSource, this.achievementId, this.steps);
    }
}
