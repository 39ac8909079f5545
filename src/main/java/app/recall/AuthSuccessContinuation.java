/*
 * Continuation that runs a prepared TaskApiCall once the preceding Task succeeds. then casts the
 * result to AuthenticationResult, which throws ClassCastException for any other type, otherwise
 * ignores it, and returns the client's doRead Task.
 */
package app.recall;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

public final class AuthSuccessContinuation implements SuccessContinuation {

    public final RecallClientImpl client;
    public final TaskApiCall call;

    public AuthSuccessContinuation(RecallClientImpl client, TaskApiCall call) {
        this.client = client;
        this.call = call;
    }

    @Override
    public final Task then(Object result) {
        AuthenticationResult authResult = (AuthenticationResult) result;
        return client.doRead(this.call);
    }
}
