/*
 * Read request with no inputs for the achievements screen's Intent. execute wraps a
 * RemoteGetServiceCall in a TaskApiCall keyed 6691 and returns the Task from doRead.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class GetAchievementsIntentCall implements ClientOperation2 {

        public GetAchievementsIntentCall() {}

        @Override
        public final Task execute(GoogleApi client) {
            return client.doRead(TaskApiCall.builder()
                    .run(new RemoteGetServiceCall())
                    .setMethodKey(6691)
                    .build());
        }
    }
