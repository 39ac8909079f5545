/*
 * Stand-in for the games service's EventsClient: the player's event counts.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface EventsClient {

    void increment(String eventId, int count);

    Task load(boolean forceReload);

    Task loadByIds(boolean forceReload, String... eventIds);
}
