/*
 * Write request for an id and a boolean. execute wraps a SetFlagRemoteCall holding both values in
 * a TaskApiCall keyed 6699 and returns the Task from doWrite.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class SetFlagCall implements ClientOperation2 {

        public final String id;
        public final boolean flag;

        public SetFlagCall(String id, boolean flag) {
            this.id = id;
            this.flag = flag;
        }

        @Override
        public final Task execute(GoogleApi client) {
            return client.doWrite(TaskApiCall.builder()
                    .run(new SetFlagRemoteCall(id, flag))
                    .setMethodKey(6699)
                    .build());
        }
    }
