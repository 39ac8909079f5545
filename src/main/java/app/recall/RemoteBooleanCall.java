/*
 * Remote step that casts the connected client to k_2 and calls its a method with the
 * TaskCompletionSource and the stored forceReload flag. accept itself sets no result on the task.
 */
package app.recall;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.k_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class RemoteBooleanCall implements RemoteCall {

    public final boolean forceReload;

    public RemoteBooleanCall(boolean forceReload) {
        this.forceReload = forceReload;
    }

    @Override
    public final void accept(Object client, Object taskSource) throws RemoteException {
        ((k_2) client).a((TaskCompletionSource) taskSource, this.forceReload);
    }
}
