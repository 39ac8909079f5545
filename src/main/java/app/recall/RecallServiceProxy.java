/*
 * Client-side binder proxy for the recall service. requestAccess writes the callback interface
 * into a parcel, then a string, and sends the parcel as transaction 2 on the remote binder.
 */
package app.recall;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class RecallServiceProxy extends ServiceProxyBase implements RecallService {

    RecallServiceProxy(IBinder remote) {
        super(remote, "com.google.android.gms.games.internal.recall.IRecallService");
    }

    @Override
    public final void requestAccess(RecallCallback callback, String serverClientId) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelHelper.writeInterface(data, callback);
        // The passed id is ignored; a fixed placeholder is always sent.
        data.writeString("unusedServerClientId");
        transact(2, data);
    }
}
