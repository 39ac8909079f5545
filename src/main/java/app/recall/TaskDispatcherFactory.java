/*
 * Builds a TaskDispatcher for an application: the games GoogleApi, from one shared Api of a
 * ClientKey and a GamesClientBuilder, and the sign-in Task, a read through RemoteLoadResultCall
 * whose result is the AuthenticationResult.
 */
package app.recall;

import android.app.Application;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;

public abstract class TaskDispatcherFactory {

    private static final Api.ClientKey clientKey = new Api.ClientKey();

    private static final Api.AbstractClientBuilder clientBuilder = new GamesClientBuilder();

    static final Api api = new Api("Games.API", clientBuilder, clientKey);

    public static TaskDispatcher create(Application application) {
        GoogleApi games = new GoogleApi(application, api, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
        Task signIn = games.doRead(TaskApiCall.builder()
                .run(new RemoteLoadResultCall())
                .setMethodKey(6740)
                .build());
        return new TaskDispatcher(games, signIn);
    }
}
