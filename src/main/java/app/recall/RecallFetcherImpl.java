/*
 * Fetcher over the games API with the RecallOptions as its options. fetch submits a read whose
 * remote step is a RemoteFetchCall carrying the request's id, force-reload flag and page size and
 * the skipCache flag, and returns that read's Task.
 */
package app.recall;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.games_v2.zzq;
import com.google.android.gms.tasks.Task;

final class RecallFetcherImpl extends GoogleApi implements RecallFetcher {

    RecallFetcherImpl(Context context, RecallOptions options) {
        super(context, TaskDispatcherFactory.api, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task fetch(zzq request, boolean skipCache) {
        return doRead(TaskApiCall.builder()
                .run(new RemoteFetchCall(request.id, request.forceReload, skipCache, request.pageSize))
                .setMethodKey(6743)
                .build());
    }
}
