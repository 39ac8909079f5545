/*
 * Remote step that casts the client to k_2 and passes the task source, the forceReload flag and the
 * id array, in that order, to its b method. accept sets no result itself.
 */
package app.recall;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.k_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class LoadEventsByIdRemoteCall implements RemoteCall {

    public final boolean forceReload;
    public final String[] ids;

    public LoadEventsByIdRemoteCall(boolean forceReload, String[] ids) {
        this.forceReload = forceReload;
        this.ids = ids;
    }

    @Override
    public final void accept(Object client, Object taskSource) throws RemoteException {
        ((k_2) client).b((TaskCompletionSource) taskSource, this.forceReload, this.ids);
    }
}
