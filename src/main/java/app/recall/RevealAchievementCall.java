/*
 * Write request that reveals an achievement. execute wraps a RevealAchievementRemoteCall holding
 * the id in a TaskApiCall keyed 6693 and returns the Task from doWrite.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class RevealAchievementCall implements ClientOperation2 {

        public final String achievementId;

        public RevealAchievementCall(String achievementId) {
            this.achievementId = achievementId;
        }

        @Override
        public final Task execute(GoogleApi client) {
            return client.doWrite(TaskApiCall.builder()
                    .run(new RevealAchievementRemoteCall(achievementId))
                    .setMethodKey(6693)
                    .build());
        }
    }
