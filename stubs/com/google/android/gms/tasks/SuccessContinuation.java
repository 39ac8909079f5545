/*
 * Stand-in for Google Play services' SuccessContinuation: what runs after a Task succeeded, given
 * its result, and returns the next Task.
 */
package com.google.android.gms.tasks;

public interface SuccessContinuation {

    Task then(Object result) throws Exception;
}
