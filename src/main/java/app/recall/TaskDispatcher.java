/*
 * Runs operations on the games GoogleApi once sign-in has succeeded. getSignInTask returns the
 * sign-in Task, whose result is an AuthenticationResult. dispatch chains the operation onto that
 * Task, so the returned Task fails with the sign-in failure and the operation never runs.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

public final class TaskDispatcher {

    private final GoogleApi client;
    private final Task signInTask;

    TaskDispatcher(GoogleApi client, Task signInTask) {
        this.client = client;
        this.signInTask = signInTask;
    }

    public final Task getSignInTask() {
        return signInTask;
    }

    public final Task dispatch(ClientOperation operation) {
        return signInTask.onSuccessTask(DirectExecutors.directExecutor(), result -> operation.execute(client));
    }
}
