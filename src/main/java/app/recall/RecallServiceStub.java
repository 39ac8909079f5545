/*
 * Base for recall service implementations, with a factory that turns an IBinder into a
 * RecallService.
 */
package app.recall;

import android.os.IBinder;
import android.os.IInterface;

public abstract class RecallServiceStub extends ServiceStubBase implements RecallService {

    public static RecallService asInterface(IBinder binder) {
        // A null binder yields null. A binder that returns a local RecallService is used as is,
        // and any other binder is wrapped in a RecallServiceProxy.
        if (binder == null) {
            return null;
        }
        IInterface iface = binder.queryLocalInterface("com.google.android.gms.games.internal.recall.IRecallService");
        if (iface instanceof RecallService) {
            return (RecallService) iface;
        }
        return new RecallServiceProxy(binder);
    }

    protected RecallServiceStub() {
        super(null);
    }
}
