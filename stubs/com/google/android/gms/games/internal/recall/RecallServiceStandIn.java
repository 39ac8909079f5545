/*
 * Stand-in for the device's recall service: a Binder that answers the recall service's
 * transaction 2 by calling back, through the callback binder it was sent, with a new access
 * session id (callback transaction 2, carrying the id as a string).
 */
package com.google.android.gms.games.internal.recall;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public final class RecallServiceStandIn extends Binder {

    public static final String DESCRIPTOR = "com.google.android.gms.games.internal.recall.IRecallService";
    static final String CALLBACK_DESCRIPTOR = "com.google.android.gms.games.internal.recall.IRecallCallback";

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 2) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        IBinder callback = data.readStrongBinder();
        data.readString();
        Parcel access = Parcel.obtain();
        try {
            access.writeInterfaceToken(CALLBACK_DESCRIPTOR);
            access.writeString(UUID.randomUUID().toString());
            callback.transact(2, access, null, IBinder.FLAG_ONEWAY);
        } finally {
            access.recycle();
        }
        if (reply != null) reply.writeNoException();
        return true;
    }
}
