/*
 * Stand-in for Google Play services' BaseGmsClient: a client of one service in the Google Play
 * services process. getService() connects once, through GmsServiceHost, to the stand-in service
 * for the client's descriptor, and returns what the client's createServiceInterface makes of its
 * IBinder.
 */
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

public abstract class BaseGmsClient implements Api.Client {

    private final Context context;
    private IInterface service;

    protected BaseGmsClient(Context context, Looper looper, ClientSettings settings,
            ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }

    public final synchronized IInterface getService() {
        if (service == null) {
            service = createServiceInterface(GmsServiceHost.bind(getServiceDescriptor()));
        }
        return service;
    }

    protected abstract String getServiceDescriptor();

    protected abstract IInterface createServiceInterface(IBinder binder);
}
