/*
 * Holds three strings for a read request. execute passes them, in the same order, to a
 * ReadThreeArgRemoteCall inside a TaskApiCall keyed 6712, and returns the Task from the client's
 * doRead.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public final class ReadThreeArgCall implements ClientOperation2 {

        public final String value1;
        public final String value2;
        public final String value3;

        public ReadThreeArgCall(String value1, String value2, String value3) {
            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
        }

        @Override
        public final Task execute(GoogleApi client) {
            return client.doRead(TaskApiCall.builder()
                    .run(new ReadThreeArgRemoteCall(value1, value2, value3))
                    .setMethodKey(6712)
                    .build());
        }
    }
