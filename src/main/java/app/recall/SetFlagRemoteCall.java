/*
 * Remote step that casts the client to k_2 and calls its m method with the task source, the stored
 * id and the flag, in that order. accept sets no result itself.
 */
package app.recall;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.k_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class SetFlagRemoteCall implements RemoteCall {

    public final String id;
    public final boolean flag;

    public SetFlagRemoteCall(String id, boolean flag) {
        this.id = id;
        this.flag = flag;
    }

    @Override
    public final void accept(Object client, Object taskSource) throws RemoteException {
        ((k_2) client).m((TaskCompletionSource) taskSource, this.id, this.flag);
    }
}
