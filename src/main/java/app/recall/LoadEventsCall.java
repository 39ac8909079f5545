/*
 * Read request carrying one boolean. execute wraps it in a RemoteBooleanCall inside a TaskApiCall
 * keyed 6727 and returns the Task from doRead.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class LoadEventsCall implements ClientOperation2 {

        public final boolean flag;

        public LoadEventsCall(boolean flag) {
            this.flag = flag;
        }

        @Override
        public final Task execute(GoogleApi client) {
            return client.doRead(TaskApiCall.builder()
                    .run(new RemoteBooleanCall(flag))
                    .setMethodKey(6727)
                    .build());
        }
    }
