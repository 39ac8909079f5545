/*
 * Binder interface with one operation, requestAccess, which takes a reply callback and a string.
 */
package app.recall;

import android.os.IInterface;
import android.os.RemoteException;

public interface RecallService extends IInterface {

    void requestAccess(RecallCallback callback, String serverClientId) throws RemoteException;
}
