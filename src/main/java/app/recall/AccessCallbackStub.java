/*
 * Binder for a RecallCallback. An incoming transaction 2 carries the access session id and
 * becomes onRecallAccess, and transaction 3 carries a status code and message and becomes
 * onFailure; any other code goes to the Binder default.
 */
package app.recall;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.games_v2.zzam;

public abstract class AccessCallbackStub extends ServiceStubBase implements RecallCallback {

    static final String DESCRIPTOR = "com.google.android.gms.games.internal.recall.IRecallCallback";

    protected AccessCallbackStub() {
        super(DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 2:
                data.enforceInterface(DESCRIPTOR);
                onRecallAccess(new zzam(data.readString()));
                return true;
            case 3:
                data.enforceInterface(DESCRIPTOR);
                onFailure(new Status(data.readInt(), data.readString()));
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
