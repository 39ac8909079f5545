/*
 * Stand-in for Google Play services' TaskCompletionSource: the producer side of one Task, which
 * completes it once with a result or an exception.
 */
package com.google.android.gms.tasks;

public class TaskCompletionSource {

    private final Task task = new Task();

    public Task getTask() {
        return task;
    }

    public void setResult(Object result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }
}
