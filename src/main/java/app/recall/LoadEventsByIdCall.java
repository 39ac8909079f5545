/*
 * Read request for the events with the given ids, with a forceReload flag. execute passes both into
 * a LoadEventsByIdRemoteCall, keeping the same array reference with no copy, inside a TaskApiCall
 * keyed 6728, and returns the Task from doRead.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class LoadEventsByIdCall implements ClientOperation2 {

        public final boolean forceReload;
        public final String[] ids;

        public LoadEventsByIdCall(boolean forceReload, String[] ids) {
            this.forceReload = forceReload;
            this.ids = ids;
        }

        @Override
        public final Task execute(GoogleApi client) {
            return client.doRead(TaskApiCall.builder()
                    .run(new LoadEventsByIdRemoteCall(forceReload, ids))
                    .setMethodKey(6728)
                    .build());
        }
    }
