/*
 * Stand-in for Google Play services' RemoteCall: the step of a TaskApiCall that runs against the
 * connected client and completes the given TaskCompletionSource.
 */
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

public interface RemoteCall {

    void accept(Object client, Object taskSource) throws RemoteException;
}
