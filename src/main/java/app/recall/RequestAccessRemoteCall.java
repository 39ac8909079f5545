/*
 * Remote step for the access request. accept casts the connection to RecallGmsClient, gets its
 * RecallService and calls requestAccess. The call passes a RecallAccessCallback built around the
 * stored client and the task source, and that callback later sets the task's result or exception.
 */
package app.recall;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class RequestAccessRemoteCall implements RemoteCall {

    public final RecallClientImpl serverClientId;

    public RequestAccessRemoteCall(RecallClientImpl serverClientId) {
        this.serverClientId = serverClientId;
    }

    @Override
    public final void accept(Object svc, Object taskSource) throws RemoteException {
        BaseGmsClient client = (RecallGmsClient) svc;
        TaskCompletionSource source = (TaskCompletionSource) taskSource;
        ((RecallService) client.getService()).requestAccess(new RecallAccessCallback(serverClientId, source), "unusedServerClientId");
    }
}
