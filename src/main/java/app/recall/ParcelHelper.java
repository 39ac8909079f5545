/*
 * Parcel helpers for binder calls. writeInterface writes an interface's binder, or null for a null
 * interface.
 */
package app.recall;

import android.os.IInterface;
import android.os.Parcel;

public final class ParcelHelper {

    private ParcelHelper() {}

    public static void writeInterface(Parcel parcel, IInterface iface) {
        parcel.writeStrongBinder(iface == null ? null : iface.asBinder());
    }
}
