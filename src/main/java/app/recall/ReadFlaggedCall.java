/*
 * Carries an id and a boolean into a read request. execute wraps them in a ReadFlaggedRemoteCall
 * inside a TaskApiCall keyed 6711 and hands it to doRead, so the caller gets that read's Task.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class ReadFlaggedCall implements ClientOperation2 {

        public final String id;
        public final boolean flag;

        public ReadFlaggedCall(String id, boolean flag) {
            this.id = id;
            this.flag = flag;
        }

        @Override
        public final Task execute(GoogleApi client) {
            return client.doRead(TaskApiCall.builder()
                    .run(new ReadFlaggedRemoteCall(id, flag))
                    .setMethodKey(6711)
                    .build());
        }
    }
