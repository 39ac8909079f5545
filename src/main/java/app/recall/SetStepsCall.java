/*
 * Write request for an id and a count. execute wraps an IncrementRemoteCall carrying both values
 * in a TaskApiCall keyed 6729, submits it through doWrite and returns that Task.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class SetStepsCall implements ClientOperation2 {

        public final String id;
        public final int steps;

        public SetStepsCall(String id, int steps) {
            this.id = id;
            this.steps = steps;
        }

        @Override
        public final Task execute(GoogleApi client) {
            return client.doWrite(TaskApiCall.builder()
                    .run(new IncrementRemoteCall(id, steps))
                    .setMethodKey(6729)
                    .build());
        }
    }
