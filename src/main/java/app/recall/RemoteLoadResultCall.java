/*
 * Remote step with no inputs. accept casts the client to k_2, calls v and sets the returned value
 * as the task's result. A RemoteException from v leaves the task unset.
 */
package app.recall;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.k_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class RemoteLoadResultCall implements RemoteCall {

    public RemoteLoadResultCall() {}

    @Override
    public final void accept(Object client, Object taskSource) throws RemoteException {
        k_2 service = (k_2) client;
        ((TaskCompletionSource) taskSource).setResult(service.v());
    }
}
