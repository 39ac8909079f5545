/*
 * Write request that sets an achievement's steps. execute wraps a SetStepsAchievementRemoteCall
 * holding the id and step count in a TaskApiCall keyed 6694 and returns the Task from doWrite.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class SetStepsAchievementCall implements ClientOperation2 {

        public final String achievementId;
        public final int steps;

        public SetStepsAchievementCall(String achievementId, int steps) {
            this.achievementId = achievementId;
            this.steps = steps;
        }

        @Override
        public final Task execute(GoogleApi client) {
            return client.doWrite(TaskApiCall.builder()
                    .run(new SetStepsAchievementRemoteCall(achievementId, steps))
                    .setMethodKey(6694)
                    .build());
        }
    }
