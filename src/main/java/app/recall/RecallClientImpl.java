/*
 * Recall API client. The static fields define one shared Api from a ClientKey and a
 * RecallClientBuilder. requestRecallAccess builds a TaskApiCall around RequestAccessRemoteCall and
 * submits it through doRead only after the dispatcher's task succeeds. If that task fails, the
 * returned Task fails too and the access call is never sent.
 */
package app.recall;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.games.RecallClient;
import com.google.android.gms.games.zzd;
import com.google.android.gms.tasks.Task;

public final class RecallClientImpl extends GoogleApi implements RecallClient {

    /**
     * The key and builder are declared before api because static fields initialize in textual
     * order; declared after it, they would still be null when api is built.
     */
    private static final Api.ClientKey clientKey = new Api.ClientKey();

    private static final Api.AbstractClientBuilder clientBuilder = new RecallClientBuilder();

    private static final Api api = new Api("Recall.API", clientBuilder, clientKey);

    private final TaskDispatcher dispatcher;

    public RecallClientImpl(Context context, TaskDispatcher dispatcher) {
        super(context, api, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
        this.dispatcher = dispatcher;
    }

    @Override
    public final Task requestRecallAccess() {
        TaskApiCall call = TaskApiCall.builder()
                .setMethodKey(6742)
                .setAutoResolveMissingFeatures(false)
                .setFeatures(zzd.zze)
                .run(new RequestAccessRemoteCall(this))
                .build();

        // Run the call once authentication has succeeded
        return dispatcher.getSignInTask().onSuccessTask(new AuthSuccessContinuation(this, call));
    }
}
