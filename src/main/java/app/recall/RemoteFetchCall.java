/*
 * Remote step that takes the bound service from the connected client, casts it to p_2 and calls a4
 * with the id, both flags and n. The return value becomes the task's result. A RemoteException
 * from a4 propagates out of accept, leaving the result unset.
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
    public final boolean f1;
    public final boolean f2;
    public final int n;

    public RemoteFetchCall(String id, boolean f1, boolean f2, int n) {
        this.id = id;
        this.f1 = f1;
        this.f2 = f2;
        this.n = n;
    }

    @Override
    public final void accept(Object svc, Object taskSource) throws RemoteException {
        BaseGmsClient service = (k_2) svc;
        ((TaskCompletionSource) taskSource)
                .setResult(((p_2) service.getService()).a4(this.id, this.f1, this.f2, this.n));
    }
}
