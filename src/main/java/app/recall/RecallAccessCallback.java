/*
 * Completes a TaskCompletionSource from the service reply. On success the zzam value becomes a
 * RecallAccess result, and on failure the Status is wrapped in an ApiException.
 */
package app.recall;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.RecallAccess;
import com.google.android.gms.internal.games_v2.zzam;
import com.google.android.gms.tasks.TaskCompletionSource;

// Bridges RecallCallback results to a TaskCompletionSource
final class RecallAccessCallback extends AccessCallbackStub {

    final TaskCompletionSource taskSource;

    RecallAccessCallback(RecallClientImpl client, TaskCompletionSource taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void onRecallAccess(zzam access) {
        taskSource.setResult(RecallAccess.zza(access));
    }

    @Override
    public final void onFailure(Status status) {
        // A task source completes only once, so a second setResult or setException on it throws
        // IllegalStateException.
        taskSource.setException(new ApiException(status));
    }
}
