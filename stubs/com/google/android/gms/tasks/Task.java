/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task): the result of an
 * asynchronous call. It completes once, with a result or an exception; onSuccessTask chains a
 * continuation that runs only when this Task succeeded, and a failure passes down the chain.
 */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Holds one result or exception, runs queued listeners on completion and chains success
 * continuations.
 */
public class Task {

    private final List<Runnable> completionListeners = new ArrayList<>();
    private boolean complete;
    private Object result;
    private Exception exception;

    Task() {}

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Object getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        // Failure throws IllegalStateException here; the library's Task throws
        // RuntimeExecutionException.
        if (exception != null) throw new IllegalStateException("Task failed", exception);
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task onSuccessTask(SuccessContinuation continuation) {
        // Runs the continuation on the completing thread, where the library uses the main thread.
        return onSuccessTask(Runnable::run, continuation);
    }

    public Task onSuccessTask(Executor executor, SuccessContinuation continuation) {
        TaskCompletionSource next = new TaskCompletionSource();
        whenComplete(() -> executor.execute(() -> {
            if (exception != null) {
                next.setException(exception);
                return;
            }
            try {
                Task chained = continuation.then(result);
                chained.whenComplete(() -> {
                    if (chained.exception != null) next.setException(chained.exception);
                    else next.setResult(chained.result);
                });
            } catch (Exception e) {
                next.setException(e);
            }
        }));
        return next.getTask();
    }

    void complete(Object result, Exception exception) {
        List<Runnable> listeners;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            this.result = result;
            this.exception = exception;
            listeners = new ArrayList<>(completionListeners);
            completionListeners.clear();
        }
        listeners.forEach(Runnable::run);
    }

    private void whenComplete(Runnable listener) {
        synchronized (this) {
            if (!complete) {
                completionListeners.add(listener);
                return;
            }
        }
        listener.run();
    }
}
