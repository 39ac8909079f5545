/*
 * Static accessor that returns the one shared DirectExecutor instance instead of creating an
 * executor per call.
 */
package app.recall;

import java.util.concurrent.Executor;

public abstract class DirectExecutors {

    public static Executor directExecutor() {
        return DirectExecutor.INSTANCE;
    }
}
