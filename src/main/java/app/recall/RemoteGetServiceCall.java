/*
 * Remote step that reads the bound service from the connected client, casts it to p_2 and sets the
 * value of its zzo call as the task's result. Either cast throws ClassCastException if the object
 * has another type.
 */
package app.recall;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.games.internal.k_2;
import com.google.android.gms.games.internal.p_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class RemoteGetServiceCall implements RemoteCall {

    public RemoteGetServiceCall() {}

    @Override
    public final void accept(Object client, Object taskSource) throws RemoteException {
        BaseGmsClient gamesClient = (k_2) client;
        ((TaskCompletionSource) taskSource).setResult(((p_2) gamesClient.getService()).zzo());
    }
}
