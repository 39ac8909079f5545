/*
 * Read request for a boolean and an id array. execute passes both into a LoadEventsByIdRemoteCall,
 * keeping the same array reference with no copy, inside a TaskApiCall keyed 6728, and returns the
 * Task from doRead.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class LoadEventsByIdCall implements ClientOperation2 {

        public final boolean flag;
        public final String[] ids;

        public LoadEventsByIdCall(boolean flag, String[] ids) {
            this.flag = flag;
            this.ids = ids;
        }

        @Override
        public final Task execute(GoogleApi client) {
            return client.doRead(TaskApiCall.builder()
                    .run(new LoadEventsByIdRemoteCall(flag, ids))
                    .setMethodKey(6728)
                    .build());
        }
    }
