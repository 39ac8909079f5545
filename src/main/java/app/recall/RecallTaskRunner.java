/*
 * Entry point for running operations. create builds a TaskDispatcher from the application, and run
 * wraps each operation in a ClientOperation and returns the dispatcher's Task.
 */
package app.recall;

import android.app.Application;

import com.google.android.gms.tasks.Task;

import java.util.Objects;

public final class RecallTaskRunner {

    private final TaskDispatcher dispatcher;

    private RecallTaskRunner(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public static RecallTaskRunner create(Application application) {
        return new RecallTaskRunner(TaskDispatcherFactory.create(application));
    }

    public final Task run(ClientOperation2 operation) {
        // A null operation fails here with NullPointerException before anything is wrapped or
        // dispatched.
        Objects.requireNonNull(operation);
        return dispatcher.dispatch(new ClientOperation(operation));
    }
}
