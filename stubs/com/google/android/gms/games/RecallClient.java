/*
 * Stand-in for the games service's RecallClient: asks for a recall access session.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface RecallClient {

    Task requestRecallAccess();
}
