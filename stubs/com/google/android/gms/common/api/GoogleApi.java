/*
 * Stand-in for Google Play services' GoogleApi: one client API for a context. doRead and doWrite
 * run a TaskApiCall against the API's client, which is built once, through the Api's client
 * builder, on first use. The call's remote step gets that client and a new TaskCompletionSource,
 * whose Task is returned; a RemoteException from the step fails that Task.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleApi {

    private final Context context;
    private final Api api;
    private final Api.ApiOptions options;
    private Api.Client client;

    public GoogleApi(Context context, Api api, Api.ApiOptions options, Settings settings) {
        this.context = context;
        this.api = api;
        this.options = options;
    }

    public Task doRead(TaskApiCall call) {
        return execute(call);
    }

    public Task doWrite(TaskApiCall call) {
        return execute(call);
    }

    private Task execute(TaskApiCall call) {
        TaskCompletionSource source = new TaskCompletionSource();
        try {
            call.doExecute(getClient(), source);
        } catch (RemoteException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private synchronized Api.Client getClient() {
        if (client == null) {
            client = api.getClientBuilder().buildClient(context, Looper.getMainLooper(), new ClientSettings(),
                    options, null, null);
        }
        return client;
    }

    public static final class Settings {

        public static final Settings DEFAULT_SETTINGS = new Settings();

        private Settings() {}
    }
}
