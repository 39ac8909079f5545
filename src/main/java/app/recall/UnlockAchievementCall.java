/*
 * Write request that unlocks an achievement. execute wraps an UnlockAchievementRemoteCall holding
 * the id in a TaskApiCall keyed 6697 and returns the Task from doWrite.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class UnlockAchievementCall implements ClientOperation2 {

        public final String achievementId;

        public UnlockAchievementCall(String achievementId) {
            this.achievementId = achievementId;
        }

        @Override
        public final Task execute(GoogleApi client) {
            return client.doWrite(TaskApiCall.builder()
                    .run(new UnlockAchievementRemoteCall(achievementId))
                    .setMethodKey(6697)
                    .build());
        }
    }
