/*
 * Read request for all achievements. execute wraps a LoadAchievementsRemoteCall carrying the
 * forceReload flag in a TaskApiCall keyed 6692 and returns the Task from doRead.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class LoadAchievementsCall implements ClientOperation2 {

        public final boolean forceReload;

        public LoadAchievementsCall(boolean forceReload) {
            this.forceReload = forceReload;
        }

        @Override
        public final Task execute(GoogleApi client) {
            return client.doRead(TaskApiCall.builder()
                    .run(new LoadAchievementsRemoteCall(forceReload))
                    .setMethodKey(6692)
                    .build());
        }
    }
