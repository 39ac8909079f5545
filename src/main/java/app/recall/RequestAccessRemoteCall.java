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

    public final RecallClientImpl client;

    public RequestAccessRemoteCall(RecallClientImpl client) {
        this.client = client;
    }

    @Override
    public final void accept(Object connection, Object taskSource) throws RemoteException {
        BaseGmsClient gmsClient = (RecallGmsClient) connection;
        ((RecallService) gmsClient.getService()).requestAccess(new RecallAccessCallback(client, (TaskCompletionSource) taskSource), "unusedServerClientId");
    }
}
