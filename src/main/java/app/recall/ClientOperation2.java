/*
 * One operation that, given a GoogleApi client, submits its request and returns the resulting
 * Task.
 */
package app.recall;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

public interface ClientOperation2 {

        Task execute(GoogleApi client);
    }
