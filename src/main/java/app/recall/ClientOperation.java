/*
 * Thin wrapper that holds one ClientOperation2 and forwards execute to it, returning the same
 * Task.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

public final class ClientOperation {

        public final ClientOperation2 operation;

        public ClientOperation(ClientOperation2 operation) {
            this.operation = operation;
        }

        public final Task execute(GoogleApi client) {
            return operation.execute(client);
        }
    }
