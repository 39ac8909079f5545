/*
 * Binder base of service-side stubs. The stub is its own binder, registered as the local
 * interface for the given descriptor when there is one.
 */
package app.recall;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class ServiceStubBase extends Binder implements IInterface {

    protected ServiceStubBase(String descriptor) {
        if (descriptor != null) {
            attachInterface(this, descriptor);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
