/*
 * Read request for all events, carrying the forceReload flag. execute wraps it in a
 * RemoteBooleanCall inside a TaskApiCall keyed 6727 and returns the Task from doRead.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class LoadEventsCall implements ClientOperation2 {

        public final boolean forceReload;

        public LoadEventsCall(boolean forceReload) {
            this.forceReload = forceReload;
        }

        @Override
        public final Task execute(GoogleApi client) {
            return client.doRead(TaskApiCall.builder()
                    .run(new RemoteBooleanCall(forceReload))
                    .setMethodKey(6727)
                    .build());
        }
    }
