/*
 * Remote step that passes the task source and the forceReload flag to the client's
 * loadAchievements method, which sets the loaded achievements as the result.
 */
package app.recall;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.k_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class LoadAchievementsRemoteCall implements RemoteCall {

    public final boolean forceReload;

    public LoadAchievementsRemoteCall(boolean forceReload) {
        this.forceReload = forceReload;
    }

    @Override
    public final void accept(Object client, Object taskSource) {
        ((k_2) client).loadAchievements((TaskCompletionSource) taskSource, this.forceReload);
    }
}
