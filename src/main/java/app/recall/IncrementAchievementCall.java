/*
 * Wraps an achievement id and step count into a write request. execute builds a TaskApiCall around
 * an IncrementAchievementRemoteCall holding both values and submits it through doWrite, returning
 * that Task.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class IncrementAchievementCall implements ClientOperation2 {

        public final String achievementId;
        public final int steps;

        public IncrementAchievementCall(String achievementId, int steps) {
            this.achievementId = achievementId;
            this.steps = steps;
        }

        @Override
        public final Task execute(GoogleApi client) {
            // The method key is the same fixed value for every id and step count.
            return client.doWrite(TaskApiCall.builder()
                    .run(new IncrementAchievementRemoteCall(achievementId, steps))
                    .setMethodKey(6696)
                    .build());
        }
    }
