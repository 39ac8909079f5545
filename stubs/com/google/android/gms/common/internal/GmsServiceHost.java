/*
 * Stand-in for the Google Play services process on the device: binds a client to the stand-in
 * service for its descriptor. The games service keeps its player's data for the whole process; the
 * recall service is a fresh Binder for each connection.
 */
package com.google.android.gms.common.internal;

import android.os.IBinder;

import com.google.android.gms.games.internal.GamesServiceStandIn;
import com.google.android.gms.games.internal.p_2;
import com.google.android.gms.games.internal.recall.RecallServiceStandIn;

final class GmsServiceHost {

    private GmsServiceHost() {}

    static IBinder bind(String descriptor) {
        switch (descriptor) {
            case p_2.DESCRIPTOR:
                return GamesServiceStandIn.INSTANCE;
            case RecallServiceStandIn.DESCRIPTOR:
                return new RecallServiceStandIn();
            default:
                throw new IllegalStateException("No service for " + descriptor);
        }
    }
}
