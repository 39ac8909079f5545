/*
 * Connection to the recall service. Its service interface is RecallServiceStub.asInterface of the
 * bound IBinder.
 */
package app.recall;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;

final class RecallGmsClient extends BaseGmsClient {

    RecallGmsClient(Context context, Looper looper, ClientSettings settings,
            ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        // Passes every argument straight to BaseGmsClient, which handles binding and connection
        // callbacks.
        super(context, looper, settings, callbacks, failedListener);
    }

    @Override
    protected final String getServiceDescriptor() {
        // The connection's binder calls use this interface descriptor. The callback direction uses
        // a separate IRecallCallback descriptor, handled by AccessCallbackStub.
        return "com.google.android.gms.games.internal.recall.IRecallService";
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // Turns the bound IBinder into the interface that BaseGmsClient hands out for service
        // calls.
        return RecallServiceStub.asInterface(binder);
    }
}
