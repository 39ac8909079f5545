/*
 * Remote step that takes the bound service from the connected client, casts it to p_2 and calls a4
 * with the id, both flags and the page size. The return value becomes the task's result. A
 * RemoteException from a4 propagates out of accept, leaving the result unset.
 */
package app.recall;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.games.internal.k_2;
import com.google.android.gms.games.internal.p_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class RemoteFetchCall implements RemoteCall {

    public final String id;
    public final boolean forceReload;
    public final boolean skipCache;
    public final int pageSize;

    public RemoteFetchCall(String id, boolean forceReload, boolean skipCache, int pageSize) {
        this.id = id;
        this.forceReload = forceReload;
        this.skipCache = skipCache;
        this.pageSize = pageSize;
    }

    @Override
    public final void accept(Object client, Object taskSource) throws RemoteException {
        BaseGmsClient gamesClient = (k_2) client;
        ((TaskCompletionSource) taskSource)
                .setResult(((p_2) gamesClient.getService()).a4(this.id, this.forceReload, this.skipCache, this.pageSize));
    }
}
