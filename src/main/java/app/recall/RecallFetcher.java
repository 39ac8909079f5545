/*
 * Asynchronous fetch that takes a zzq request and a boolean and returns a Task.
 */
package app.recall;

import com.google.android.gms.internal.games_v2.zzq;
import com.google.android.gms.tasks.Task;

public interface RecallFetcher {
    Task fetch(zzq request, boolean skipCache);
}
