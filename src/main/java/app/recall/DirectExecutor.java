/*
 * Executor that runs each command at once on the calling thread.
 */
package app.recall;

import java.util.concurrent.Executor;

enum DirectExecutor implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
